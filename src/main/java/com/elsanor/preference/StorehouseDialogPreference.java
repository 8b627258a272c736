/*
 * A DialogPreference whose row title and summary can be styled from XML attributes. The
 * constructors read the custom attributes once into the fields below. onBindView applies them on
 * each bind, after the platform has bound the row, so the platform's own binding does not
 * overwrite them. Unset strings stay null and unset sizes stay -1, and onBindView leaves the
 * matching view as it is.
 */
package com.elsanor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.elsanor.R;

public class StorehouseDialogPreference extends DialogPreference {
    protected String titleText = null;
    /**
     * A value of -1, which is also getDimension's fallback here, means no size was given. Only
     * positive sizes are applied.
     */
    protected float titleTextSize = -1;

    protected String summaryText = null;
    protected float summaryTextSize = -1;

    public StorehouseDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public StorehouseDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Only attributes actually set in the XML appear among the indices. Fields for attributes
        // that were not set keep their defaults.
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.StorehouseDialogPreference);
        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attributeId = array.getIndex(i);
            // indices into the StorehouseDialogPreference styleable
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
        // The TypedArray must be handed back once reading ends, and must not be read afterwards.
        array.recycle();
    }

    @Override
    protected void onBindView(View view) {
        // The platform binds first, so the styling below lands on top of its title and summary.
        super.onBindView(view);

        PreferenceStyles.enableMultiLineTitle(view);

        // titleText is passed on as a font name for the title view (see
        // PreferenceStyles.setTitleText).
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
            PreferenceStyles.setSummaryTextSize(view, summaryTextSize);
        }
    }
}
