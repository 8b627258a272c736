/*
 * Drag callbacks for a StorehouseElement that report raw screen coordinates while it moves and
 * when it is dropped.
 */
package com.elsanor.activities.storycreation;

import com.elsanor.core.data.bean.StorehouseElement;

public interface ElementMovedListener {
    void elementDropped(StorehouseElement element, int rawX, int rawY);

    void elementDraggedOver(StorehouseElement element, int rawX, int rawY);
}
