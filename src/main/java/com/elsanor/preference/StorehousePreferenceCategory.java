/*
 * A PreferenceCategory header whose title and summary can be styled either from XML attributes or
 * from two strings given in code. Both routes fill the same fields, and onBindView applies them
 * after the platform binds the header. Sizes can only come from XML. An unset string stays null,
 * an unset size stays -1, and either one leaves its view untouched.
 */
package com.elsanor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import com.elsanor.R;

public class StorehousePreferenceCategory extends PreferenceCategory {
    protected String titleText = null;
    /**
     * This stays -1 unless the XML sets a positive dimension, because no constructor in this class
     * takes a size.
     */
    protected float titleTextSize = -1;

    protected String summaryText = null;
    protected float summaryTextSize = -1;

    public StorehousePreferenceCategory(Context context) {
        super(context);
    }

    public StorehousePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public StorehousePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Sets the two strings directly for a category built in code. They go through the same
     * font-name path in onBindView, while both sizes stay -1 and are skipped.
     */
    public StorehousePreferenceCategory(Context context, String title, String summary) {
        super(context);
        titleText = title;
        summaryText = summary;
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.StorehousePreferenceCategory);
        // Only attributes present in the XML are counted, so an empty declaration leaves every
        // field at its default.
        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attributeId = array.getIndex(i);
            // indices into the StorehousePreferenceCategory styleable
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

        // The title is made multi-line before any custom styling, on every bind.
        PreferenceStyles.enableMultiLineTitle(view);

        if (titleText != null) {
            PreferenceStyles.setTitleText(view, titleText);
        }

        if (titleTextSize > 0) {
            PreferenceStyles.setTitleTextSize(view, titleTextSize);
        }

        // The value is applied as the summary view's font name, and a failed load leaves the view
        // unchanged.
        if (summaryText != null) {
            PreferenceStyles.setSummaryText(view, summaryText);
        }

        if (summaryTextSize > 0) {
            PreferenceStyles.setSummaryTextSize(view, summaryTextSize);
        }
    }
}
