/*
 * Adds a typed bind step that fills the holder's views from one item.
 */
package com.elsanor.recycler;

import android.view.View;

public abstract class BindableViewHolder<T> extends BaseViewHolder {
    public BindableViewHolder(View view) {
        super(view);
    }

    public abstract void bind(T item);
}
