/*
 * A ListPreference that restyles its row's title and summary from four custom XML attributes read
 * at construction. onBindView applies them again every time the row view is bound, after the
 * platform's binding. Built without attributes, it keeps null strings and -1 sizes, and its only
 * visible change from a plain ListPreference is the wrapping title.
 */
package com.elsanor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.elsanor.R;

public class StorehouseListPreference extends ListPreference {
    protected String titleText = null;
    protected float titleTextSize = -1;

    protected String summaryText = null;
    protected float summaryTextSize = -1;

    public StorehouseListPreference(Context context) {
        // No attributes are read here, so the only styling applied is the multi-line title.
        super(context);
    }

    public StorehouseListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.StorehouseListPreference);
        final int count = array.getIndexCount();
        // getIndex turns each position into a styleable index. The case values below are those
        // indices, so they must match the order of the styleable's attributes.
        for (int i = 0; i < count; i++) {
            int attributeId = array.getIndex(i);
            // indices into the StorehouseListPreference styleable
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
        // The array is returned to the framework here and must not be read afterwards.
        array.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        PreferenceStyles.enableMultiLineTitle(view);

        if (titleText != null) {
            PreferenceStyles.setTitleText(view, titleText);
        }

        // A dimension of 0, or the -1 fallback, fails this test and the platform's size is kept.
        if (titleTextSize > 0) {
            PreferenceStyles.setTitleTextSize(view, titleTextSize);
        }

        if (summaryText != null) {
            PreferenceStyles.setSummaryText(view, summaryText);
        }

        if (summaryTextSize > 0) {
            PreferenceStyles.setSummaryTextSize(view, summaryTextSize);
        }
    }
}
