package com.elsanor.activities.shake;

import llc.ufwa.presentation.display.Display;

/**
 * Display that ShakePresenter notifies once a debounced shake is detected.
 */
public interface ShakeListener extends Display {
    void onShake();
}
