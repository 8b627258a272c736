/*
 * Checks that five preference widgets each apply the titleTextSize and summaryTextSize attributes
 * to the standard title and summary views of their row. All the widgets share one attribute set
 * with two different sizes, so a widget that mixed up the two attributes or ignored one would
 * fail.
 */
package com.elsanor.preference;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each preference widget reads the title and summary sizes from their own attributes. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceAttributesTest {

    @Test
    public void titleAndSummarySizesGoToTheirOwnViews() {
        // A set-up activity provides the themed Context that the preferences need to inflate their
        // rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The sizes are given in px because getTextSize returns pixels, so the comparison is exact
        // with no density scaling.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleTextSize, "30px")
                .addAttribute(R.attr.summaryTextSize, "12px")
                .build();
        Preference[] prefs = {new StorehousePreference(activity, attrs), new StorehouseSwitchPreference(activity, attrs),
                new StorehouseListPreference(activity, attrs), new StorehouseEditTextPreference(activity, attrs),
                new StorehouseDialogPreference(activity, attrs)};

        for (Preference pref : prefs) {
            pref.setTitle("Title");
            pref.setSummary("Summary");
            // Passing no convertView makes each preference inflate a new row into a throwaway
            // parent.
            View row = pref.getView(null, new FrameLayout(activity));
            String name = pref.getClass().getSimpleName();
            // The class name serves as the assertion message, so a failure names the widget; a
            // delta of 0 demands the exact pixel size.
            assertEquals(name, 30f, ((TextView) row.findViewById(android.R.id.title)).getTextSize(), 0f);
            assertEquals(name, 12f, ((TextView) row.findViewById(android.R.id.summary)).getTextSize(), 0f);
        }
    }
}
