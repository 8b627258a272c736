/*
 * Tells a listener when the first of several overlapping units of work starts and the last ends.
 * Each handle from acquire has its own id, added to a shared set by onAcquire and removed by
 * onRelease under that set's lock.
 */
package com.elsanor.services;

import java.util.HashSet;
import java.util.Set;

public class ReferenceCounter {
    public interface CounterListener {
        void onAcquire();
        void onRelease();
    }

    private final Set<Long> activeIds;
    private final CounterListener listener;

    private long id;

    public ReferenceCounter(CounterListener listener) {
        activeIds = new HashSet<>();
        id = Long.MIN_VALUE;

        this.listener = listener;
    }

    public AcquireHandle acquire() {
        final long handleId;
        synchronized (activeIds) {
            handleId = ++this.id;
        }

        return new AcquireHandle() {
            @Override
            public void onAcquire() {
                synchronized (activeIds) {
                    if (activeIds.size() == 0) {
                        listener.onAcquire();
                    }
                    activeIds.add(handleId);
                }
            }

            @Override
            public void onRelease() {
                synchronized (activeIds) {
                    // Only an id still in the set counts, so a repeated or unmatched release never
                    // fires listener.onRelease.
                    if (activeIds.remove(handleId)) {
                        if (activeIds.size() == 0) {
                            listener.onRelease();
                        }
                    }
                }
            }
        };
    }
}
