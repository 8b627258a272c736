/*
 * A display that can show or hide a loading indicator, driven by LoadingIndicatorController.
 */
package com.elsanor.activities;

public interface LoadingView extends llc.ufwa.display.Display2 {
    void show();
    void hide();
}
