/*
 * Static helpers that find the title or summary TextView inside a bound preference row, by the
 * platform ids, and change it. A row without that view is skipped silently, and a failed font load
 * is printed and ignored, so styling never throws into the binding code.
 */
package com.elsanor.preference;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class PreferenceStyles {
    public static void enableMultiLineTitle(View view) {

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

    /**
     * The string goes to applyTextFont, which uses it as a font name and sets the loaded typeface.
     * The text the view displays is not changed here.
     */
    public static void setTitleText(View view, String text) {

        applyTextFont((TextView) view.findViewById(android.R.id.title), text);
    }

    public static void setTitleTextSize(View view, float textSizePx) {

        applyTextSize((TextView) view.findViewById(android.R.id.title), textSizePx);
    }

    public static void setSummaryText(View view, String text) {

        applyTextFont((TextView) view.findViewById(android.R.id.summary), text);
    }

    public static void setSummaryTextSize(View view, float textSizePx) {

        applyTextSize((TextView) view.findViewById(android.R.id.summary), textSizePx);
    }

    public static void applyTextFont(TextView titleView, String fontName) {
        if (titleView != null) {
            try {
                // If FontLoader throws anything, the view keeps its current typeface.
                titleView.setTypeface(com.elsanor.view.FontLoader.loadTypeface(titleView.getContext(), fontName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void applyTextSize(TextView titleView, float textSizePx) {
        if (titleView != null) {
            // The size is in raw pixels, so callers pass values already converted, such as those
            // from TypedArray.getDimension.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }
}
