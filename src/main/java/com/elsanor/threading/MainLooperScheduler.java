/*
 * A LooperScheduler constructed with the Android main Looper taken from Looper.getMainLooper().
 */
package com.elsanor.threading;

import android.os.Looper;

public class MainLooperScheduler extends LooperScheduler {

    public MainLooperScheduler() {
        super(Looper.getMainLooper());
    }

}
