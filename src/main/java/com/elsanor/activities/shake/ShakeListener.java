/*
 * Display that is told when the device has been shaken.
 */
package com.elsanor.activities.shake;

import llc.ufwa.display.Display2;

public interface ShakeListener extends Display2 {
    void onShake();
}
