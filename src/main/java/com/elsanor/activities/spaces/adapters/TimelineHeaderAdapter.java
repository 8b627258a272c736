/*
 * Timeline adapter variant that shows a space header at position 0, built as a
 * SpaceTimelineHeaderHolder with the adapter's background runner, and tells loading views it uses
 * an inline header. The new-story button still follows the space's posting permission.
 */
package com.elsanor.activities.spaces.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.R;
import com.elsanor.activities.spaces.holders.SpaceTimelineHeaderHolder;
import com.elsanor.recycler.BaseViewHolder;

public class TimelineHeaderAdapter extends TimelineAdapter {
    public TimelineHeaderAdapter(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    public BaseViewHolder createHeaderHolder(LayoutInflater inflater, ViewGroup parent) {
        // Replaces the base version, which returns null, because hasHeader is true here.
        return new SpaceTimelineHeaderHolder(backgroundRunner, inflater.inflate(R.layout.viewholder_spaces_timeline_header, parent, false));
    }

    @Override
    protected boolean hasInlineHeader() {
        return true;
    }
}
