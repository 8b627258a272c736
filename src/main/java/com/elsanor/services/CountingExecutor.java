/*
 * Wraps each command for a delegate executor so a ReferenceCounter counts it as active while
 * running.
 */
package com.elsanor.services;

import java.util.concurrent.Executor;

public class CountingExecutor implements Executor {
    private final ReferenceCounter counter;
    private final Executor delegate;

    public CountingExecutor(Executor delegate, ReferenceCounter counter) {
        this.counter = counter;
        this.delegate = delegate;
    }

    @Override
    public void execute(final Runnable command) {
        delegate.execute(new Runnable() {
            @Override
            public void run() {
                // Acquired when the task starts on the delegate's thread, not at submit; finally
                // releases even if the command throws.
                AcquireHandle handle = counter.acquire();
                handle.onAcquire();
                
                try {
                    command.run();
                } finally {
                    handle.onRelease();
                }
            }
        });
    }
}
