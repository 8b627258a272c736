/*
 * Tracks outstanding loading requests by random UUID strings and drives a LoadingView from them.
 * beginLoading records an id and shows the view, and endLoading removes the id and hides the view
 * once none remain. onUpdated resynchronizes a newly bound display with the current set. All
 * updates to the set and the display are submitted to the BindingExecutor.
 */
package com.elsanor.activities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.BindingExecutor;

public class LoadingIndicatorController extends llc.ufwa.binding.Binding<LoadingView> {
    /**
     * Holds the ids of requests that have begun and not yet ended; the indicator stays visible
     * while this set is non-empty.
     */
    private final Set<String> activeRequests = new HashSet<String>();

    private final BindingExecutor scheduler;

    @Override
    protected void onUpdated(LoadingView display) {
        syncIndicator();
    }

    @Override
    protected void onAdded(LoadingView display) {}

    @Override
    protected void onRemoving(LoadingView display) {
        // Hides the indicator on the outgoing display, so a dialog is not left showing when it is
        // unbound.
        display.hide();
    }

    private LoadingIndicatorController(Class<LoadingView> type, BindingExecutor scheduler) {
        super(type, scheduler);

        this.scheduler = scheduler;
    }

    public LoadingIndicatorController(Executor executor) {
        this(LoadingView.class, new BindingExecutor(executor));
    }

    /**
     * Copies the set under this controller's lock and then decides show or hide from the copy's
     * size.
     */
    private void syncIndicator() {
        scheduler.execute(new Runnable() {

            @Override
            public void run() {
                Set<String> activeRequestsCopy;
                synchronized (LoadingIndicatorController.this) {
                    activeRequestsCopy = new HashSet<String>(activeRequests);
                }

                if (activeRequestsCopy.size() > 0) {
                    getDisplay().show();
                } else {
                    getDisplay().hide();
                }
            }
        });
    }

    /**
     * The id is returned before the scheduled add runs, and the caller must pass the same string
     * to endLoading. For example, two beginLoading calls followed by one endLoading leave one id,
     * so the view stays shown.
     */
    public synchronized String beginLoading() {
        final UUID requestId = UUID.randomUUID();

        scheduler.execute(new Runnable() {

            @Override
            public void run() {
                activeRequests.add(requestId.toString());
                getDisplay().show();
            }
        });

        return requestId.toString();
    }

    /**
     * An id that was never issued removes nothing, but the view is still hidden if the set turns
     * out to be empty.
     */
    public synchronized void endLoading(final String requestId) {
        scheduler.execute(new Runnable() {

            @Override
            public void run() {
                activeRequests.remove(requestId);

                if (activeRequests.size() == 0) {
                    getDisplay().hide();
                }
            }
        });
    }
}
