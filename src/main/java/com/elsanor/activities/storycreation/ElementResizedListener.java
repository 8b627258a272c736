/*
 * Resize callbacks fired during and at the end of an element resize, each with the new width,
 * height and affected axis.
 */
package com.elsanor.activities.storycreation;

import com.elsanor.core.data.bean.StorehouseElement;

public interface ElementResizedListener {
    void elementResizing(StorehouseElement element, float newWidth, float newHeight, ElementTouchTarget.ResizeAxis resizeAxis);

    void elementResized(StorehouseElement element, float newWidth, float newHeight, ElementTouchTarget.ResizeAxis resizeAxis);
}
