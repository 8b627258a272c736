/*
 * A binding for the screen controller T that lets tasks be submitted before a controller display
 * is attached. It owns a DeferredProxy whose provider returns the bound display only while
 * hasDisplay() holds. runTask hands each callback that proxy, wrapped in the library's
 * InterfaceProxy, on the scheduler. Controller calls made before a display exists are held, and
 * onUpdated flushes them when the binding updates.
 */
package com.elsanor.activities;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.BindingExecutor;
import llc.ufwa.display.InterfaceProxy;
import llc.ufwa.data.exception.ConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderTaskRunner<T extends Exitable> extends llc.ufwa.binding.Binding<T> {

    private final static Logger logger = LoggerFactory.getLogger(ProviderTaskRunner.class);
    private final Class<T> taskType;
    private final BindingExecutor scheduler;
    /**
     * A deferred proxy over the bound display; controller calls made through it wait until a
     * display is bound.
     */
    private final DeferredProxy<T> provider;
    private final Executor executor;

    @Override
    protected void onRemoving(T display) {
    }

    @Override
    protected void onAdded(T display) {
    }

    @Override
    protected void onUpdated(T display) {
        // A binding update flushes the calls that found no display earlier, so they are delivered
        // to the display now bound.
        provider.flushPending();
    }

    /**
     * The base class and the proxy share the single BindingExecutor built here from executor.
     */
    public ProviderTaskRunner(Executor executor, Class<T> taskType) {
        this(taskType, new BindingExecutor(executor), executor);
    }

    /**
     * The scheduler is passed both to the base Binding and to the DeferredProxy, so display
     * callbacks and deferred calls go to the same executor.
     */
    private ProviderTaskRunner(Class<T> taskType, BindingExecutor scheduler, Executor executor) {
        super(taskType, scheduler);

        this.taskType = taskType;
        this.scheduler = scheduler;
        this.executor = executor;

        llc.ufwa.data.resource.provider.ResourceProvider<T> taskProvider = new llc.ufwa.data.resource.provider.ResourceProvider<T>() {

            public T loadDisplay() throws ConversionException {
                // Yields null unless hasDisplay() holds, and DeferredProxy then keeps the call pending
                // instead of running it.
                T task = ProviderTaskRunner.this.hasDisplay() ? ProviderTaskRunner.this.getDisplay() : null;

                return task;
            }

            @Override
            public T provide() throws ConversionException {
                return loadDisplay();
            }
        };

        provider = new DeferredProxy<T>(taskProvider, taskType, scheduler);
    }

    /**
     * A null callback is ignored. Otherwise the callback runs on the scheduler, never on the
     * calling thread.
     */
    public void runTask(final ResultCallback<T> callback) {
        if (callback != null) {
            scheduler.execute(new Runnable() {

                @Override
                public void run() {
                    T taskProxy = provider.getProxy();

                    InterfaceProxy<T> interfaceProxy = new InterfaceProxy<T>(taskProxy, taskType, false);

                    final T data = interfaceProxy.get();

                    logger.debug("running task");
                    // The callback receives the proxy rather than the display itself, so its calls
                    // go through the deferral in DeferredProxy.
                    callback.onResult(data);
                }
            });
        }
    }
}
