package com.elsanor.activities;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.h;
import llc.ufwa.d.a;
import llc.ufwa.data.a.g;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs ResultCallbacks against a T built over a DeferredProxy. Calls made on that proxy are held
 * while the task provider yields null, and replayed by flushPending().
 */
public class ProviderTaskRunner<T extends Exitable> extends llc.ufwa.a.b.b<T> {

    private final static Logger logger = LoggerFactory.getLogger(ProviderTaskRunner.class);
    private final Class<T> taskType;
    private final h scheduler;
    private final DeferredProxy<T> provider;
    private final Executor executor3;

    @Override
    protected void a(T display) {
    }

    @Override
    protected void b(T display) {
    }

    @Override
    protected void c(T display) {
        // Replays proxy calls that were held while no T was available.
        provider.flushPending();
    }

    /**
     * The base class and the proxy share the single h instance built here from executor3.
     */
    public ProviderTaskRunner(Executor executor3, Class<T> taskType) {
        this(taskType, new h(executor3), executor3);
    }

    private ProviderTaskRunner(Class<T> taskType, h scheduler, Executor executor3) {
        super(taskType, scheduler);

        this.taskType = taskType;
        this.scheduler = scheduler;
        this.executor3 = executor3;

        llc.ufwa.data.resource.provider.b<T> taskProvider = new llc.ufwa.data.resource.provider.b<T>() {

            public T loadDisplay() throws g {
                // Yields null unless jI() holds, and DeferredProxy then keeps the call pending
                // instead of running it.
                T task = ProviderTaskRunner.this.jI() ? ProviderTaskRunner.this.jH() : null;

                return task;
            }

            @Override
            public T eV() throws g {
                return loadDisplay();
            }
        };

        provider = new DeferredProxy<T>(taskProvider, taskType, scheduler);
    }

    public void runTask(final ResultCallback<T> callback) {
        // A null callback is ignored and nothing is scheduled.
        if (callback != null) {
            scheduler.execute(new Runnable() {

                @Override
                public void run() {
                    T taskProxy = provider.getProxy();

                    a<T> providyer = new a<T>(taskProxy, taskType, false);

                    final T data = providyer.jV();

                    logger.debug("running task");
                    callback.onResult(data);
                }
            });
        }
    }
}
