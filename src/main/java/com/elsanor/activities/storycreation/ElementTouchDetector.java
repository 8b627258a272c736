/*
 * Hit test from raw touch coordinates to an element target; ReorderingRelativeLayout treats null
 * as no element.
 */
package com.elsanor.activities.storycreation;

public interface ElementTouchDetector {
    public ElementTouchTarget isElementClickDown(float x, float y);
}
