/*
 * Runs two service flows against the backend. Logging in through the UI must start
 * RegistrationIntentService, which then marks the push token as sent. The upload queue must start
 * IOService when work begins and stop it only after all queued work is done. Robolectric records
 * service starts and stops instead of running them, so the helper next drains that record in
 * search of one class. The tests first empty the record so that services started earlier are not
 * mistaken for the ones under test.
 */
package com.elsanor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.LaunchActivity;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.api.StoreHouseAPI;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Push registration after login, and the IOService that runs while the upload queue works.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends BackendTest {

    /**
     * The shadow application exposes the recorded queues of started and stopped services.
     */
    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** The next started (or stopped) service of that class, waiting up to ten seconds. */
    private static Intent next(Class<?> service, boolean started) {
        // A one-slot array lets the lambda hand out the match, because a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            Intent i;
            // Each getNext call removes the intent from the record, so non-matching services are
            // discarded; found stays null if nothing matches within ten seconds.
            while ((i = started ? app().getNextStartedService() : app().getNextStoppedService()) != null) {
                if (i.getComponent().getClassName().equals(service.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    @Test
    public void loginRegistersTheDeviceForPush() throws Exception {
        Activity home = AppHost.follow(AppHost.open(new Intent().setClassName("com.elsanor", LaunchActivity.class.getName())));
        StoreHouseAPI api = StorehouseApplication.getServiceLocator().getApi();
        // A random suffix keeps the email unique across runs against the same backend.
        String email = "dora" + UUID.randomUUID().toString().substring(0, 6) + "@example.com";
        api.signUp("Dora", "secret1", email, null);
        // Logging out here means the only login is the one performed through the UI below.
        api.logout(null);
        while (app().getNextStartedService() != null) {
            // the start-up registration, before any login, sends nothing
        }

        home.findViewById(R.id.login_button).performClick();
        // The login screen is the next activity that home's button starts.
        Activity login = AppHost.open(AppHost.nextStarted(home, 5000));
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();

        Intent registration = next(RegistrationIntentService.class, true);
        assertNotNull(registration);
        // Before the service runs, the flag is absent from the cache.
        assertEquals(null, StorehouseApplication.getServiceLocator().getSerializableCache().get("sentTokenToServer"));
        // The recorded intent only logs the start, so the service is built by hand and its command
        // is run with start id 1.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Set only once register_device has returned without an error.
        assertTrue(AppHost.waitFor(() -> Boolean.TRUE.equals(sent()), 10000));
    }

    private static Object sent() {
        // Any exception from the cache read is rethrown as an AssertionError, so this helper can
        // be used inside a lambda and still fail the test.
        try {
            return StorehouseApplication.getServiceLocator().getSerializableCache().get("sentTokenToServer");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ioServiceRunsWhileTheUploadQueueIsBusy() throws Exception {
        // The app is polled until it reports ready, so that the services it starts on launch are
        // all recorded before the drain below.
        assertTrue(AppHost.waitFor(() -> ((StorehouseApplication) RuntimeEnvironment.getApplication()).isReady(), 20000));
        while (app().getNextStartedService() != null) {
            // services started while getting ready
        }
        // running reaches zero only once both tasks have begun, which requires the queue to run
        // them at the same time; first and second release each task separately.
        CountDownLatch running = new CountDownLatch(2), first = new CountDownLatch(1), second = new CountDownLatch(1);
        CountingExecutor queue = StorehouseApplication.getServiceLocator().getUploadQueue();
        queue.execute(() -> { running.countDown(); await(first); });
        queue.execute(() -> { running.countDown(); await(second); });
        running.await();
        assertNotNull(next(IOService.class, true));

        // Releasing one task leaves the other still running, so within 200 ms the record must show
        // neither a stop nor a fresh start.
        first.countDown();
        Thread.sleep(200);
        assertNull(app().getNextStoppedService());
        assertNull(app().getNextStartedService());
        second.countDown();
        // Once the last task finishes and the queue is idle, IOService must be stopped.
        assertNotNull(next(IOService.class, false));
    }

    private static void await(CountDownLatch latch) {
        try {
            // On interruption the flag is restored, and the task ends instead of waiting further.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
