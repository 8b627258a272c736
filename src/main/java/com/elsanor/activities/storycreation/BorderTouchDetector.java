/*
 * Hit test that maps a touch point to the element target whose border it touches.
 */
package com.elsanor.activities.storycreation;

public interface BorderTouchDetector {
    ElementTouchTarget detectBorderTouch(float X, float Y);
}
