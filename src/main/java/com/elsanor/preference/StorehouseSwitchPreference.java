/*
 * A SwitchPreference row whose title and summary can be styled from XML attributes or from strings
 * passed in code. Constructors fill four fields: two strings and two pixel sizes. onBindView
 * applies the fields that are set after the platform has bound the row, including its switch, so
 * the platform's binding does not overwrite this styling.
 */
package com.elsanor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

import com.elsanor.R;

/**
 * The switch and its saved state come entirely from SwitchPreference. This class only changes how
 * the row's text views look.
 */
public class StorehouseSwitchPreference extends SwitchPreference {
    protected String titleText = null;
    protected float titleTextSize = -1;

    protected String summaryText = null;
    protected float summaryTextSize = -1;

    public StorehouseSwitchPreference(Context context) {
        super(context);
    }

    public StorehouseSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public StorehouseSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * A switch built in code gets only the two strings. Its sizes stay -1, so onBindView never
     * resizes its text.
     */
    public StorehouseSwitchPreference(Context context, String title, String summary) {
        super(context);
        titleText = title;
        summaryText = summary;
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Indices come from the StorehouseSwitchPreference styleable, so its order fixes which
        // case reads which attribute.
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.StorehouseSwitchPreference);
        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attributeId = array.getIndex(i);
            // indices into the StorehouseSwitchPreference styleable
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

        PreferenceStyles.enableMultiLineTitle(view);

        // Strings set here go to PreferenceStyles as font names, which look the views up by the
        // platform title and summary ids.
        if (titleText != null) {
            PreferenceStyles.setTitleText(view, titleText);
        }

        if (titleTextSize > 0) {
            PreferenceStyles.setTitleTextSize(view, titleTextSize);
        }

        if (summaryText != null) {
            PreferenceStyles.setSummaryText(view, summaryText);
        }

        if (summaryTextSize > 0) {
            // A positive size is passed as pixels, which getDimension has already converted from
            // the XML unit.
            PreferenceStyles.setSummaryTextSize(view, summaryTextSize);
        }
    }
}
