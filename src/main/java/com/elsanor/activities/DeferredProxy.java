/*
 * Uses a java.lang.reflect proxy so that callers can invoke Interface methods before a real
 * implementation exists. Each call is wrapped in a Runnable and given to the scheduler. When that
 * Runnable runs, it asks the provider for the current implementation and invokes the method on it;
 * if there is none, the Runnable stores itself in pendingCalls. flushPending resubmits every
 * stored call. Every proxied call returns null to its caller straight away, and the real method's
 * return value is discarded.
 */
package com.elsanor.activities;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import llc.ufwa.concurrency.BindingExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.provider.ResourceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a dynamic proxy of Interface whose calls run later on the scheduler, against whatever
 * provider.provide() returns at that time. Calls that find no implementation are held until
 * flushPending().
 */
public class DeferredProxy<Interface extends Exitable> {
    private final static Logger logger = LoggerFactory.getLogger(DeferredProxy.class);

    private final Interface proxy;
    private final BindingExecutor scheduler;

    /**
     * Stores the waiting Runnables themselves, so a retried call that is still waiting is not
     * added twice. Access inside the invocation Runnable and in flushPending locks on this set.
     */
    private final Set<Runnable> pendingCalls = new HashSet<Runnable>();

    /**
     * The provider and type must be non-null; the scheduler is not checked here.
     */
    public DeferredProxy(final ResourceProvider<Interface> provider, Class<Interface> type, final BindingExecutor scheduler)  {
        if (provider == null || type == null) {
            throw new NullPointerException("Class cannot be null");
        }

        this.scheduler = scheduler;
        
        ClassLoader classLoader = getClass().getClassLoader();

        InvocationHandler invocationHandler = new InvocationHandler() {

            @Override
            public Object invoke(Object object, final Method method, final Object[] args) throws Throwable {

                // Captures the method and its arguments, so the call can run later, or run again
                // after a flush, against whichever implementation exists at that time.
                final Runnable invocation = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Interface implementation = provider.provide();

                            // A call that finds no implementation stays in pendingCalls, and
                            // reruns on each flushPending until an implementation is available.
                            if (implementation == null) {
                                // No implementation available yet; keep the call until flushPending().
                                synchronized (pendingCalls) { pendingCalls.add(this); }
                            } else {
                                method.invoke(implementation, args);
                                // Removing itself after success means a flushed call leaves the
                                // set once it has finally been delivered.
                                synchronized (pendingCalls) { pendingCalls.remove(this); }
                            }
                        } catch (ConversionException e) {
                            // Failed calls are logged and dropped from the pending set rather than
                            // retried. This covers provider conversion errors, exceptions thrown
                            // by the target method and access failures.
                            logger.error("ERROR:", e);

                            synchronized (pendingCalls) { pendingCalls.remove(this); }
                        } catch (InvocationTargetException e) {
                            logger.error("ERROR:", e);

                            synchronized (pendingCalls) { pendingCalls.remove(this); }
                        } catch (IllegalAccessException e) {
                            logger.error("ERROR:", e);

                            synchronized (pendingCalls) { pendingCalls.remove(this); }
                        }
                    }
                };

                Interface implementation = provider.provide(); 

                if (provider == null) {
                    pendingCalls.add(invocation);
                } else {
                    scheduler.execute(invocation);
                }

                return null;
            }
        };

        // The proxy implements only the single interface passed as type.
        proxy = (Interface) Proxy.newProxyInstance(classLoader, new Class<?>[] { type }, invocationHandler);
    }

    public Interface getProxy() {
        return proxy;
    }

    /**
     * Copies the set under its lock and executes outside it. The copied Runnables add themselves
     * to or remove themselves from pendingCalls without changing the set being iterated, and a
     * call that still finds no implementation simply stays pending.
     */
    public void flushPending() {
        Set<Runnable> copy;
        synchronized (pendingCalls) {
            copy = new HashSet<Runnable>(pendingCalls);
        }

        for (Runnable call : copy) {
            scheduler.execute(call);
        }
    }

}
