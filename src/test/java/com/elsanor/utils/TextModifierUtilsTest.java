/*
 * Checks that buildTextWithModifiers keeps the text as given and adds colour and click spans over
 * only some modifier ranges. The helpers build one-style modifiers and print span ranges as one
 * string, so each assertion compares a whole set of spans at once.
 */
package com.elsanor.utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import com.elsanor.core.data.bean.StorehouseTextModifier;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which modifier ranges of a text get a link and a colour. */
@RunWith(RobolectricTestRunner.class)
public class TextModifierUtilsTest {

    private static StorehouseTextModifier modifier(String style, int start, int end, Map<String, String> links) {
        return new StorehouseTextModifier(List.of(style), start, end, links);
    }

    /**
     * Gives each span of the type as start-end, space-separated in the order getSpans returns
     * them; trim drops the last space, and no spans give an empty string.
     */
    private static String ranges(SpannableString text, Class<?> type) {
        StringBuilder out = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), type)) {
            out.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(' ');
        }
        return out.toString().trim();
    }

    /** Usernames, story links and urls are coloured and, with a link, clickable; hashtags and ranges past the end are not. */
    @Test
    public void linksAndColoursTheirRanges() {
        String text = "@amy see story at web.site #tag";
        // The text is 31 chars long, so the last url, ending at 40, runs past it.
        SpannableString built = TextModifierUtils.buildTextWithModifiers(text, List.of(
                modifier("username", 0, 4, Map.of("ios", "/user/1")),
                modifier("link", 9, 14, Map.of("ios", "storehouse://view/story/42")),
                modifier("url", 18, 26, Map.of()),
                modifier("hashtag", 27, 31, Map.of("web", "x")),
                modifier("url", 27, 40, Map.of("web", "x"))));
        assertEquals(text, built.toString());
        assertEquals("0-4 9-14 18-26", ranges(built, ForegroundColorSpan.class));
        // The url at 18-26 has an empty link map, so it is coloured but not clickable.
        assertEquals("0-4 9-14", ranges(built, ClickableSpan.class));
    }
}
