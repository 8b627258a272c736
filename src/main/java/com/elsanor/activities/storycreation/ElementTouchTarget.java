/*
 * Result of a touch hit test: the item view, the group it belongs to, the element it shows and a
 * resize axis. ReorderingRelativeLayout reads the item view and group to build a dragged copy, and
 * passes the element to its moved listener.
 */
package com.elsanor.activities.storycreation;

import android.view.View;
import android.view.ViewGroup;

import com.elsanor.core.data.bean.StorehouseElement;

public class ElementTouchTarget {
    /**
     * Says which dimension a resize changes; ElementResizedListener receives it along with the new
     * width and height.
     */
    public enum ResizeAxis {
        Y, X, BOTH;
    }

    private StorehouseElement element;
    private final ViewGroup group;
    private final View itemView;
    private final ResizeAxis direction;

    public ElementTouchTarget(View itemView, ViewGroup group, StorehouseElement element, ResizeAxis direction) {
        this.direction = direction;
        this.element = element;
        this.group = group;
        this.itemView = itemView;
    }

    public ResizeAxis getDirection() {
        return direction;
    }

    public View getItemView() {
        return itemView;
    }

    public ViewGroup getGroup() {
        return group;
    }

    public StorehouseElement getElement() {
        return element;
    }
}
