/*
 * A plain Preference row whose title and summary are styled from custom XML attributes. Each
 * constructor that is given attributes reads them once. onBindView lets the platform bind the row,
 * lets the title wrap across lines, and then sets the title typeface, title size, summary typeface
 * and summary size where each was given.
 */
package com.elsanor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.elsanor.R;

public class StorehousePreference extends Preference {
    /**
     * Null means the attribute was not given. When it is set, it is used as a font name, not as
     * the displayed title.
     */
    protected String titleText = null;
    protected float titleTextSize = -1;

    protected String summaryText = null;
    protected float summaryTextSize = -1;

    public StorehousePreference(Context context) {
        super(context);
    }

    public StorehousePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public StorehousePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.StorehousePreference);
        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attributeId = array.getIndex(i);
            // indices into the StorehousePreference styleable
            switch (attributeId) {
                case 2:
                    titleText = array.getString(attributeId);
                    break;
                case 3:
                    titleTextSize = array.getDimension(attributeId, -1);
                    break;
                case 0:
                    summaryText = array.getString(attributeId);
                    break;
                case 1:
                    summaryTextSize = array.getDimension(attributeId, -1);
                    break;
                default:
                    break;
            }
        }
        array.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // This runs on every bind, so the title wraps even when no custom attribute was set.
        PreferenceStyles.enableMultiLineTitle(view);

        if (titleText != null) {
            PreferenceStyles.setTitleText(view, titleText);
        }

        if (titleTextSize > 0) {
            PreferenceStyles.setTitleTextSize(view, titleTextSize);
        }

        // summaryText is used as a font name for the summary view. The summary's words still come
        // from the platform binding.
        if (summaryText != null) {
            PreferenceStyles.setSummaryText(view, summaryText);
        }

        if (summaryTextSize > 0) {
            PreferenceStyles.setSummaryTextSize(view, summaryTextSize);
        }
    }
}
