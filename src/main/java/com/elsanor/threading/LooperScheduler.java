package com.elsanor.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An Executor that runs its work on the thread of a Looper.
 */
public class LooperScheduler implements Executor {

    private final Handler handler;

    public LooperScheduler(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
