/*
 * Keeps the current StorehouseSession and StorehousePersistence in memory and mirrors them into a
 * MutableCache under "user.session" and "user.store". The constructor restores both from the cache
 * and falls back to a new PersistenceSimplex store. assignSession, updateStore and dismissSession
 * change the in-memory values under the lock and write the cache on one background thread. When no
 * session exists, the bound HomeNavigation is told to navigate home.
 */
package com.elsanor.activities;

import com.elsanor.core.api.AuthenticatedStoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.persistence.PersistenceSimplex;
import com.elsanor.core.persistence.StorehousePersistence;

import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.BindingExecutor;
import llc.ufwa.data.exception.ConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStore extends llc.ufwa.binding.Binding<HomeNavigation> implements AuthenticatedStoreHouseAPI.SessionPersistance {

    private final static Logger logger = LoggerFactory.getLogger(SessionStore.class);
    private final BindingExecutor scheduler;
    private final llc.ufwa.data.resource.cache.MutableCache<String, Serializable> cache;
    /**
     * A null value means no signed-in session; onUpdated and dismissSession redirect home in that
     * state.
     */
    private StorehouseSession session;
    private StorehousePersistence persistence;
    /**
     * A single thread runs the cache writes in the order they were submitted, so later assign,
     * update or dismiss writes follow earlier ones.
     */
    private final Executor persistExecutor;

    @Override
    protected void onRemoving(HomeNavigation display) {
    }

    @Override
    protected void onAdded(HomeNavigation display) {
    }

    @Override
    protected void onUpdated(HomeNavigation display) {
        // Any time the binding updates while no session is held, the display is sent to the home
        // screen.
        scheduler.execute(new Runnable() {

            @Override
            public void run() {
                StorehouseSession session = getSessionFromPersistance();

                if (session == null) {
                    getDisplay().navigateHome();
                }
            }
        });
    }

    private SessionStore(Class<HomeNavigation> type, BindingExecutor scheduler, llc.ufwa.data.resource.cache.MutableCache<String, Serializable> cache) {
        super(type, scheduler);
        persistExecutor = Executors.newSingleThreadExecutor();
        this.cache = cache;
        this.scheduler = scheduler;
        StorehouseSession session = null;
        StorehousePersistence store = null;

        try {
            session = (StorehouseSession) cache.get("user.session");
            store = (StorehousePersistence) cache.get("user.store");

            // A missing cached store is replaced by a new PersistenceSimplex, but a missing
            // session stays null.
            if (store == null) {
                store = new PersistenceSimplex("storehouse-factory");
            }

            logger.debug("session loaded from cache " + session);
        } catch (ConversionException e) {
            // A conversion failure while reading drops both cache keys, starts with a fresh store
            // and schedules a redirect home. The session stays null in that case.
            logger.error("ERRor:", e);

            try {
                cache.remove("user.session");
                cache.remove("user.store");
                store = new PersistenceSimplex("storehouse-factory");
            } catch (ConversionException e1) {
                logger.error("ERRor:", e1);
            }

            this.scheduler.execute(new Runnable() {

                @Override
                public void run() {
                    getDisplay().navigateHome();
                }
            });
        }

        // Both fields are assigned here at the end, so they get whatever the try or catch paths
        // left, including a null session.
        this.session = session;
        persistence = store;
    }

    public SessionStore(Executor executor, llc.ufwa.data.resource.cache.MutableCache<String, Serializable> cache) {
        this(HomeNavigation.class, new BindingExecutor(executor), cache);
    }

    @Override
    public synchronized void assignSession(final StorehouseSession session, final StorehousePersistence persistence) {
        logger.debug("session assigned " + session);
        this.session = session;
        this.persistence = persistence;
        persistExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    cache.put("user.session", session);
                    cache.put("user.store", persistence);
                } catch (ConversionException e) {
                    logger.error("ERRor:", e);
                }
            }
        });
    }

    @Override
    public synchronized void dismissSession() {
        logger.debug("session dismissed");
        session = null;
        // After dismissal the store is reset to a new PersistenceSimplex rather than null, while
        // the session becomes null.
        persistence = new PersistenceSimplex("storehouse-factory");
        persistExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    cache.remove("user.session");
                    cache.remove("user.store");
                } catch (ConversionException e) {
                    logger.error("ERRor:", e);
                }
            }
        });
        // Dismissing always redirects the bound display home, after the cache removal has been
        // queued.
        scheduler.execute(new Runnable() {

            @Override
            public void run() {
                getDisplay().navigateHome();
            }
        });
    }

    @Override
    public synchronized void updateStore(final StorehousePersistence persistence) {
        logger.debug("store updated " + persistence);
        this.persistence = persistence;
        persistExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    cache.remove("user.store");
                    cache.put("user.store", persistence);
                } catch (OutOfMemoryError | ConversionException | ConcurrentModificationException e) {
                    logger.error("error trying to update user store:", e);
                }
            }
        });
    }

    @Override
    public synchronized StorehouseSession getSessionFromPersistance() {
        logger.debug("getting sesison " + session);
        return session;
    }

    @Override
    public synchronized StorehousePersistence getStoreFromPersistance() {
        return persistence;
    }

}
