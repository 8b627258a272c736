/*
 * Executor that lets a burst of submissions collapse into a single run of the last one. Each
 * execute replaces the one-slot pending list and queues a wrapper on a single worker thread; the
 * wrapper takes whatever is pending at the moment it runs.
 */
package com.elsanor.activities.storycreation;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs only the most recently submitted task; pending older ones are dropped.
 */
public class LatestOnlyExecutor implements Executor {
    private static final Logger logger = LoggerFactory.getLogger(LatestOnlyExecutor.class);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();

    @Override
    public void execute(Runnable r) {
        // Clearing and adding under the same lock keeps at most one pending task. For example, if
        // A, B and C arrive before the worker starts, the list ends as [C] and three wrappers are
        // queued. The first wrapper runs C and the other two find the list empty and return.
        synchronized (pendingTasks) {
            pendingTasks.clear();
            pendingTasks.add(r);

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Runnable toDo;
                    synchronized (pendingTasks) {
                        if (pendingTasks.size() <= 0) {
                            return;
                        }
                        toDo = pendingTasks.remove(0);
                    }

                    // Runs outside the lock so execute calls are not blocked while a long task is
                    // running.
                    toDo.run();
                }
            });
        }
    }
}
