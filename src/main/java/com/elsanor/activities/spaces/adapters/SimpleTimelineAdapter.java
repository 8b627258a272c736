/*
 * Timeline adapter variant with no header row and inline-header mode off; the new-story button
 * always shows, whatever posting permission the bound space reports.
 */
package com.elsanor.activities.spaces.adapters;

import android.app.Activity;
import android.view.View;

public class SimpleTimelineAdapter extends TimelineAdapter {
    public SimpleTimelineAdapter(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasInlineHeader() {
        return false;
    }

    @Override
    protected boolean canPost() {
        return true;
    }
}
