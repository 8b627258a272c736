package com.elsanor.core.api;

import com.elsanor.core.Constants;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.FourOhOneAPIException;
import com.elsanor.core.api.exception.NotAuthenticatedAPIException;
import com.elsanor.core.data.bean.StorehouseAppStatus;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.persistence.StorehousePersistence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.provider.ResourceProvider;

/**
 * The Class AuthenticatedStoreHouseAPI.
 */
public class AuthenticatedStoreHouseAPI implements InvocationHandler
{
    /**
     * The user session may be persisted outside the application using this interface The user session will be retrieved using
     * getSessionFromPersistance and will be persisted using assignSession.
     * 
     */
    public static interface SessionPersistance extends SessionPersistanceRetriever
    {
        /**
         * This will dismiss the session.
         */
        public void dismissSession();

        /**
         * This will assign the session and store.
         *
         * @param session the session
         * @param store the store
         */
        public void assignSession(StorehouseSession session, StorehousePersistence store);

        /**
         * This will update the store.
         *
         * @param store the store
         */
        public void updateStore(StorehousePersistence store);
    }

    /**
     * The Interface SessionPersistanceRetriever.
     */
    public static interface SessionPersistanceRetriever
    {
        
        /**
         * Gets the session form persistance.
         *
         * @return the session
         */
        public StorehouseSession getSessionFromPersistance();

        /**
         * Gets the store form persistance.
         *
         * @return the store
         */
        public StorehousePersistence getStoreFromPersistance();
    }

    /** The default headers. */
    private final Map<String, String> defaultHeaders = new HashMap<String, String>();

    /** The build number. */
    private String buildNumber = "1077";

    /** The session. */
    private volatile StorehouseSession session;

    /** The store. */
    private volatile StorehousePersistence store;

    /** The base URL. */
    private final String baseURL;

    /** The session persistance. */
    private final SessionPersistance sessionPersistance;

    /**
     * This will create a new proxied API.
     * 
     * @param baseURL
     *            - the baseURL to the storehouse API
     * @param sessionPersistance
     *            - using this allows the user to keep the session persisted
     * @param buildNumber
     *            the build number
     */
    public static Object proxy(String baseURL, SessionPersistance sessionPersistance, int buildNumber)
    {
        // The proxy exposes only StoreHouseAPI, so every call on it, including hashCode, equals
        // and toString, passes through invoke on this handler.
        return Proxy.newProxyInstance(StoreHouseAPI.class.getClassLoader(), new Class<?>[] { StoreHouseAPI.class }, new AuthenticatedStoreHouseAPI(
                baseURL, sessionPersistance, buildNumber));
    }

    /**
     * Instantiates a new authenticated store house api.
     *
     * @param baseURL the base url
     * @param sessionPersistance the session persistance
     * @param buildNumber the build number
     */
    private AuthenticatedStoreHouseAPI(String baseURL, SessionPersistance sessionPersistance, int buildNumber)
    {
        // Fixed headers for every request; buildRequestHeaders copies this map per request, so
        // per-request entries never end up in it.
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("X-STOREHOUSE-PLATFORM", "Android");
        defaultHeaders.put("X-STOREHOUSE-VERSION", Constants.version1);

        this.session = sessionPersistance.getSessionFromPersistance();
        this.store = sessionPersistance.getStoreFromPersistance();

        this.baseURL = baseURL;
        this.sessionPersistance = sessionPersistance;
        // Replaces the field default before any request headers can be built, so the header always
        // carries the passed build number.
        this.buildNumber = Integer.toString(buildNumber);

        // Must run after store is loaded, because the implementation takes the store reference
        // when it is built; logout rebuilds it for the same reason.
        assignInternal(baseURL);
    }

    /**
     * (non-Javadoc).
     *
     * @param proxy the proxy
     * @param method the method
     * @param args the args
     * @return the object
     * @throws Throwable the throwable
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Object res = null;
        String methodName = method.getName();

        try
        {
            // Runs before the call, so a call made in the wrong login state throws
            // IllegalStateException without reaching the server.
            checkForSession(methodName);
            // Identity-based equality and hash for the proxy itself, stable across logout rebuilds.
            if (methodName.equals("equals") && args != null && args.length == 1)
            {
                return proxy == args[0];
            }
            if (methodName.equals("hashCode") && (args == null || args.length == 0))
            {
                return System.identityHashCode(proxy);
            }
            // internal is volatile, so the next call after a logout on another thread uses the
            // rebuilt implementation.
            res = method.invoke(internal, args);
            // Session and store bookkeeping run only after a normal return; an exception from the
            // call skips both.
            assignSessionIfNecessary(res, methodName);
            updatePersistenceStoreIfNecessary(methodName);
        }
        catch (InvocationTargetException ite)
        {
            // Reflection wraps what the implementation throws. Rethrowing the cause lets callers
            // see the original exception type, and a 401 clears the session first, so the next
            // call is rejected as logged out.
            Throwable cause = ite.getTargetException();
            if (cause instanceof FourOhOneAPIException)
            {
                logout();
            }
            throw cause;
        }

        return res;
    }

    /** The internal. */
    private volatile StoreHouseAPI internal;

    /**
     * This sets the api.
     *
     * @param baseURL the base url
     */
    private void assignInternal(String baseURL)
    {
        internal = new StoreHouseAPIImpl(new ResourceProvider()
        {
            /**
             * This will return the request headers.
             * 
             * @return the object
             * @throws ConversionException
             *             the exception that will be thrown in errors of conversion
             */
            @Override
            public Object provide() throws ConversionException
            {
                return buildRequestHeaders();
            }

            /**
             * This will build the request headers.
             * 
             * @return the request headers
             */
            public Map<String, String> buildRequestHeaders() throws ConversionException
            {
                // Headers are rebuilt for each request, so a token change after login or logout
                // takes effect without rebuilding the implementation.
                Map<String, String> requestHeaders = new HashMap<String, String>(defaultHeaders);
                requestHeaders.put("X-STOREHOUSE-LOCALE", "en_us");
                requestHeaders.put("X-STOREHOUSE-BUILD", buildNumber);
                // Holding the outer lock keeps the null check and the token read on the same
                // session while another thread logs in or out.
                synchronized (AuthenticatedStoreHouseAPI.this)
                {
                    // Before login, no auth token header is sent.
                    if (session != null)
                    {
                        requestHeaders.put("X-STOREHOUSE-AUTH-TOKEN", session.getAuthToken());
                    }
                }

                return requestHeaders;
            }
        }, new ResourceProvider()
        {
            /**
             * This will return the current user ID.
             *
             * @return the object
             * @throws ConversionException
             *             the conversion exception
             */
            @Override
            public Object provide() throws ConversionException
            {
                return currentUserID();
            }

            /**
             * Current user id.
             *
             * @return the string
             * @throws ConversionException
             *             the conversion exception
             */
            public String currentUserID() throws ConversionException
            {
                synchronized (AuthenticatedStoreHouseAPI.this)
                {
                    // Reads the user of the session current at call time, not at construction.
                    return session.getUser().getID();
                }
            }
        }, store, baseURL);
    }

    /**
     * This checks to see if a method is whitelisted.
     *
     * @param methodName the method name
     * @return true, if successful
     */
    private boolean whitelisted(String methodName)
    {
        // These Object methods skip session checks and bookkeeping, so the proxy can be hashed,
        // compared and printed in any state.
        return methodName.equals("hashCode") || methodName.equals("equals") || methodName.equals("toString");
    }

    /**
     * This will check for a session to see if it is nil.
     *
     * @param methodName the method name
     * @throws APIException the api exception
     */
    private void checkForSession(String methodName) throws APIException
    {
        if (whitelisted(methodName))
        {
            return;
        }
        // Only these three methods run without a session, and all three are rejected once logged
        // in, including requestPasswordReset, which never creates a session.
        boolean authentication = methodName.equals("login") || methodName.equals("signUp") || methodName.equals("requestPasswordReset");

        synchronized (this)
        {
            if (authentication)
            {
                if (session != null)
                {
                    throw new IllegalStateException("You must logout to log back in");
                }
            }
            else
            {
                if (session == null)
                {
                    throw new IllegalStateException("You must be logged in");
                }
            }
        }
    }

    /**
     * This will assign a session if the user did successfully log in.
     *
     * @param obj the obj
     * @param methodName the method name
     * @throws APIException the api exception
     */
    private void assignSessionIfNecessary(Object obj, String methodName) throws APIException
    {
        if (whitelisted(methodName))
        {
            return;
        }
        synchronized (this)
        {
            // login and signUp must return a StorehouseSession; null or any other type throws
            // NotAuthenticatedAPIException and leaves session unchanged.
            if (methodName.equals("login") || methodName.equals("signUp"))
            {
                if (obj == null)
                {
                    throw new NotAuthenticatedAPIException("Could not authenticate");
                }
                else if (obj instanceof StorehouseSession)
                {
                    session = (StorehouseSession) obj;
                    sessionPersistance.assignSession(session, store);
                }
                else
                {
                    throw new NotAuthenticatedAPIException("Could not authenticate");
                }
            }
            else if (methodName.equals("logout"))
            {
                // Clears the local session whatever boolean the server call returned.
                logout();
            }
            else if (methodName.equals("fetchUpdatedSession"))
            {
                // Only the user is replaced; the auth token and unseen info modals carry over from
                // the old session. A status without a user leaves the session as it was.
                if (session != null && obj != null && obj instanceof StorehouseAppStatus)
                {
                    StorehouseAppStatus status = (StorehouseAppStatus) obj;
                    if (status.getUser() != null)
                    {
                        session = new StorehouseSession(session.getAuthToken(), status.getUser(), session.getUnseenInfoModals());
                        sessionPersistance.assignSession(session, store);
                    }
                }
            }
        }
    }

    /**
     * This will check to see whether a method is greylisted, that is does not require the update of store.
     *
     * @param methodName the method name
     * @return true, if successful
     */
    private boolean greylisted(String methodName)
    {
        // Only fetchAuthoredSpaceTimeline returns false; every other method, fetchAppCounts
        // included, skips the store update.
        if (whitelisted(methodName))
        {
            return true;
        }
        if (methodName.equals("fetchAppCounts"))
        {
            return true;
        }
        else if (methodName.equals("fetchAuthoredSpaceTimeline"))
        {
            return false;
        }
        return true;
    }

    /**
     * This will update the persistence store if a method is not greylisted.
     *
     * @param methodName the method name
     */
    private void updatePersistenceStoreIfNecessary(String methodName)
    {
        if (greylisted(methodName))
        {
            return;
        }

        synchronized (this)
        {
            sessionPersistance.updateStore(store);
        }
    }

    /**
     * This logs a user out by dismissing the session and bouncing the api.
     */
    private void logout()
    {
        synchronized (this)
        {
            // Dismiss first, then reload: whatever persistence returns after dismissal becomes the
            // new session and store, and the implementation is rebuilt to hold that store.
            sessionPersistance.dismissSession();
            session = sessionPersistance.getSessionFromPersistance();
            store = sessionPersistance.getStoreFromPersistance();
            assignInternal(baseURL);
        }
    }
}
