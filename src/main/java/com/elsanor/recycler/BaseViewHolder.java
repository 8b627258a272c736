/*
 * A RecyclerView view holder with empty lifecycle hooks for recycling, attaching and detaching.
 * Subclasses may override them, and nothing in this class calls them.
 */
package com.elsanor.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    public void onViewRecycled() {
        // no-op
    }

    public void onViewAttached() {
        // no-op
    }

    public void onViewDetached() {
        // no-op
    }
}
