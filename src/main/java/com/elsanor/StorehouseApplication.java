/*
 * Sets up process-wide state for the app: a default TLS socket factory and, in the DEV
 * environment, extra logging, both during class loading. onCreate registers crash reporting. It
 * then uses a 50-thread pool to build the service locator, clear caches after certain upgrades,
 * mark the application ready and start the registration service. getServiceLocator throws until
 * that background task has assigned the locator.
 */
package com.elsanor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elsanor.analytics.AnalyticsTracker;
import com.elsanor.di.DefaultMediaServices;
import com.elsanor.di.DefaultMediaServices.Environment;
import com.elsanor.di.MediaServices;
import com.elsanor.core.persistence.PersistenceSimplex;
import com.elsanor.services.RegistrationIntentService;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import llc.ufwa.ui.display.ReadyApplication;
import llc.ufwa.logging.ErrorAppender;

import org.slf4j.LoggerFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;

public class StorehouseApplication extends ReadyApplication {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(StorehouseApplication.class);
    private static final Environment environment = Environment.PROD;
    private static MediaServices serviceLocator;
    /**
     * Also passed to DefaultMediaServices when the locator is built.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(50);
    private AnalyticsTracker storageCache;

    static {
        if (environment == Environment.DEV) {
            // Constructing a log4j SocketAppender opens its network connection, so it is done on
            // its own thread rather than inside class initialization.
            new Thread() {
                @Override
                public void run() {
                    Logger.getRootLogger().addAppender(new SocketAppender("192.168.1.66", 4445));
                }
            }.start();
        }
        if (environment == Environment.DEV) {
            final Logger l = Logger.getRootLogger();
            // Silences the app core and library loggers while the root logger gains an
            // ErrorAppender.
            Logger.getLogger("com.elsanor.core").setLevel(Level.OFF);
            Logger.getLogger("llc.ufwa").setLevel(Level.OFF);
            l.addAppender(new ErrorAppender("Storehouse"));
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    logger.error("FATAL ERROR:", e);
                    // The fatal error is logged first and then handed to the previously installed
                    // handler, so its crash behavior still runs.
                    previousHandler.uncaughtException(thread, e);
                }
            });
        }
        installDefaultSslContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reports are set to upload without asking the user.
        net.hockeyapp.android.CrashManager.register(this, getString(R.string.hockeyapp_app_id), new net.hockeyapp.android.CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }

        });
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The locator is assigned before the upgrade check, which calls into it.
                serviceLocator = new DefaultMediaServices(StorehouseApplication.this, executor, environment);
                try {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("upgrade-prefs",
                            MODE_PRIVATE);
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int version = pInfo.versionCode;
                    int lastCheckedVersion = prefs.getInt("last-checked-version", 0);
                    int lastClearedVersion = prefs.getInt("last-cleared-version", 0);
                    // upgraded the app
                    if (version > lastCheckedVersion) {
                        prefs.edit().putInt("last-checked-version", version).commit();
                        // first launch since we upgraded! clean the now old
                        // cache too
                        if (lastClearedVersion < 325) {
                            prefs.edit().putInt("last-cleared-version", version).commit();
                            serviceLocator.getSessionManager().updateStore(new PersistenceSimplex("storehouse-factory"));
                            serviceLocator.recreateApi();
                            serviceLocator.clearCaches();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e1) {
                    // A missing package only logs a warning; readiness and the registration
                    // service still follow.
                    logger.warn("ERROR:", e1);
                }
                // Readiness is signaled only after the locator exists and any upgrade clearing has
                // finished.
                markReady();
                // start the registration service
                Intent intent = new Intent(StorehouseApplication.this, RegistrationIntentService.class);
                startService(intent);
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN and every higher level, including the background levels, flush the
        // analytics tracker.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            getStorageCache().flush();
        }
    }

    /**
     * Creates the tracker on first use and returns the same instance after that.
     */
    public AnalyticsTracker getStorageCache() {
        if (storageCache == null) {
            storageCache = new AnalyticsTracker(this);
        }
        return storageCache;
    }

    public static MediaServices getServiceLocator() {
        if (serviceLocator == null) {
            throw new IllegalStateException("You have not properly initialized yet");
        }
        return serviceLocator;
    }

    /**
     * Replaces the default socket factory for every HttpsURLConnection in the process. If TLS is
     * unavailable or init fails, the error is only printed and the previous default stays.
     */
    private static void installDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers select the platform's default certificate validation
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
