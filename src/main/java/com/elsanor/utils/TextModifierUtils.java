/*
 * Turns text plus server-supplied modifiers (character ranges with style lists and link maps) into
 * a SpannableString whose username, story and URL ranges are colored and clickable. Separately, it
 * marks @mentions in editable text with its own background and foreground span types;
 * MentionHighlightWatcher reruns that after every edit by first removing those types and then
 * rescanning. Classification helpers read the style list and the "ios" or "web" entry of the link
 * map, and tolerate null modifiers, lists and maps.
 */
package com.elsanor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.elsanor.activities.story.StoryActivity;
import com.elsanor.core.data.bean.StorehouseTextModifier;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextModifierUtils {

    /**
     * Shared color for all modifier ranges; equal to the color of
     * AtMentionHighlightForegroundSpan.
     */
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#00C4FF");
    private static final Pattern AT_MENTION_PATTERN = Pattern.compile("(?<=\\s|[^\\w@]|^)@\\b(\\w)+\\b(?=\\s|[^\\w@]|$)");

    /**
     * Null text yields an empty spannable; text is returned unstyled when it is empty or the
     * modifier list is null or empty.
     */
    public static final SpannableString buildTextWithModifiers(String text, List<StorehouseTextModifier> textModifiers) {
        SpannableString spannable;
        if (text == null)
            spannable = new SpannableString("");
        else {
            spannable = new SpannableString(text);

            if (!TextUtils.isEmpty(spannable) && textModifiers != null && !textModifiers.isEmpty()) {
                for (StorehouseTextModifier modifier : textModifiers) {
                    int start = modifier.getRangeStart();
                    // Hashtags, modifiers without styles, and ranges starting below 0 or ending
                    // past the text are skipped; with 10 characters, a range 4 to 12 gets no span.
                    if (!isHashtag(modifier) && modifier.getStyleList() != null && !modifier.getStyleList().isEmpty()
                            && start >= 0 && modifier.getRangeEnd() <= spannable.length()) {
                        int end = modifier.getRangeEnd();

                        // Style checks run in order username, story link, URL, so a modifier
                        // carrying several styles gets only the first matching treatment; one
                        // matching none gets no span.
                        if (isUsername(modifier)) {
                            // Add click listener for username
                            String link = getIosLink(modifier);
                            // Without an ios link the username is still colored but not clickable.
                            if (link != null) {
                                final Uri uri = Uri.parse(link);
                                // SPAN_EXCLUSIVE_INCLUSIVE lets text typed at a range's end join
                                // the span, but not text typed at its start.
                                spannable.setSpan(new NoUnderlineClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        Context context = widget.getContext();
                                        try {
                                            // A missing activity for the URI is ignored, so the
                                            // tap simply does nothing.
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        } catch (ActivityNotFoundException e) {
                                            // Nothing to do
                                        }
                                    }
                                }, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }

                            // Colorize the text
                            spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        } else if (isStoryLink(modifier)) {
                            // Add click listener for story link
                            String link = getIosLink(modifier);
                            if (link != null || !TextUtils.isEmpty(link)) {
                                // isStoryLink already required the link to be the prefix followed
                                // by something that parses as an int, so stripping the prefix
                                // leaves just that id, e.g. "42".
                                final String storyId = link.replace("storehouse://view/story/", "");

                                if (storyId != null && !TextUtils.isEmpty(storyId)) {
                                    spannable.setSpan(new NoUnderlineClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            Context context = widget.getContext();
                                            try {
                                                // Opens StoryActivity directly with the id as a
                                                // string extra and the from-notification flag set.
                                                Intent intent = new Intent(context, StoryActivity.class);
                                                intent.putExtra("storehouse.story.id", storyId);
                                                intent.putExtra("intentExtra-isFromNotification", true);
                                                context.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                // Nothing to do
                                            }
                                        }
                                    }, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            }

                            // Colorize the text
                            spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        } else if (isUrl(modifier)) {
                            // Add click listener for url
                            String link = getWebLink(modifier);
                            if (link != null) {
                                final Uri uri = Uri.parse(link);
                                spannable.setSpan(new NoUnderlineClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        Context context = widget.getContext();
                                        try {
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        } catch (ActivityNotFoundException e) {
                                            // Nothing to do
                                        }
                                    }
                                }, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }

                            // Colorize the text
                            spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        }

        return spannable;
    }

    /**
     * True only when the ios link, with every copy of the story prefix removed, parses as an int;
     * any other text, or no link, makes this false.
     */
    private static final boolean isStoryLink(StorehouseTextModifier modifier) {
        if (modifier != null){
            String link = getIosLink(modifier);
            if (link != null && !TextUtils.isEmpty(link)){
                try {
                    Integer.parseInt(link.replace("storehouse://view/story/", ""));
                    return true;
                } catch (NumberFormatException e) {
                    // Nothing to do
                }
            }
        }

        return false;
    }

    /**
     * Like isUsername and isUrl, tests the style list for one exact tag, returning false for a
     * null modifier or list.
     */
    private static final boolean isHashtag(StorehouseTextModifier modifier) {
        if (modifier != null) {
            List<String> styleList = modifier.getStyleList();
            if (styleList != null)
                return styleList.contains("hashtag");
        }

        return false;
    }

    private static final boolean isUsername(StorehouseTextModifier modifier) {
        if (modifier != null) {
            List<String> styleList = modifier.getStyleList();
            if (styleList != null)
                return styleList.contains("username");
        }

        return false;
    }

    private static final boolean isUrl(StorehouseTextModifier modifier) {
        if (modifier != null) {
            List<String> styleList = modifier.getStyleList();
            if (styleList != null)
                return styleList.contains("url");
        }

        return false;
    }

    /**
     * Returns null when the modifier, its link map or the ios entry is missing.
     */
    private static final String getIosLink(StorehouseTextModifier modifier) {
        if (modifier != null) {
            Map<String, String> links = modifier.getLinks();
            if (links != null) {
                return links.get("ios");
            }
        }

        return null;
    }

    private static final String getWebLink(StorehouseTextModifier modifier) {
        if (modifier != null) {
            Map<String, String> links = modifier.getLinks();
            if (links != null) {
                return links.get("web");
            }
        }

        return null;
    }

    /**
     * Removes only the two mention span types, so clickable and colored spans from
     * buildTextWithModifiers stay in place.
     */
    public static final void clearMentionHighlights(Spannable spannable) {
        AtMentionHighlightBackgroundSpan[] backgroundSpans = spannable.getSpans(0, spannable.length(), AtMentionHighlightBackgroundSpan.class);
        AtMentionHighlightForegroundSpan[] foregroundSpans = spannable.getSpans(0, spannable.length(), AtMentionHighlightForegroundSpan.class);

        for (AtMentionHighlightBackgroundSpan span : backgroundSpans)
            spannable.removeSpan(span);

        for (AtMentionHighlightForegroundSpan span : foregroundSpans)
            spannable.removeSpan(span);
    }

    /**
     * Adds spans without removing old ones, so call clearMentionHighlights first to avoid stacking
     * duplicates, as the watcher does.
     */
    public static final void highlightMentions(Spannable spannable) {
        // Match and colorize @ mentions
        // Mid-word @ is not considered a mention in this case ;)
        Matcher matcher = AT_MENTION_PATTERN.matcher(spannable.toString());
        // Each match gets both a background and a foreground span over the same range, e.g. 3 to 7
        // for "@bob" in "hi @bob!".
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            // Set background
            spannable.setSpan(new AtMentionHighlightBackgroundSpan(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Set foreground
            spannable.setSpan(new AtMentionHighlightForegroundSpan(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Attach to an editable text field so mention highlights follow every edit; only
     * afterTextChanged does work.
     */
    public static final class MentionHighlightWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Clearing before rescanning drops highlights on text that no longer forms a mention,
            // such as "@bob" edited to "a@bob".
            clearMentionHighlights(editable);
            highlightMentions(editable);
        }
    }

    /**
     * Base for every clickable span here: keeps ClickableSpan's default drawing, then turns the
     * underline off.
     */
    private static abstract class NoUnderlineClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Distinct subclass so clearMentionHighlights can find and remove these spans by type without
     * touching other background spans.
     */
    public static final class AtMentionHighlightBackgroundSpan extends BackgroundColorSpan {

        private static final int BACKGROUND_COLOR = Color.parseColor("#1600C4FF");

        public AtMentionHighlightBackgroundSpan() {
            super(BACKGROUND_COLOR);
        }
    }

    /**
     * Separate from plain ForegroundColorSpan for the same reason, letting the highlight color
     * used by modifiers survive clearing.
     */
    public static final class AtMentionHighlightForegroundSpan extends ForegroundColorSpan {

        private static final int FOREGROUND_COLOR = Color.parseColor("#00C4FF");

        public AtMentionHighlightForegroundSpan() {
            super(FOREGROUND_COLOR);
        }
    }
}
