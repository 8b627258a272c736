/*
 * Registers this device for push messages on a worker thread: once a persisted session exists, it
 * fetches a GCM token and sends it with the cached uuid through the API, recording success in the
 * serializable cache under sentTokenToServer. A local registrationComplete broadcast follows,
 * whether or not registration succeeded.
 */
package com.elsanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.di.MediaServices;

import java.io.IOException;

import llc.ufwa.data.exception.ConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationIntentService extends IntentService {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationIntentService.class);

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
        // Without a persisted session it returns early, and no broadcast is sent.
        if (serviceLocator.getSessionRetriever().getSessionFromPersistance() == null) {
            logger.debug("Invalid session.  Cannot register for push notifications until logged in");
            return;
        }

        try {
            // Cleared first so any failure below leaves the flag false; it turns true only after
            // the API call returns.
            serviceLocator.getSerializableCache().put("sentTokenToServer", false);
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            String uuid = (String) serviceLocator.getSerializableCache().get("uuid-cache-key");

            // Once you have the token, you can register it on your server.
            serviceLocator.getApi().registerForAPNSToken(token, "android", uuid);

            serviceLocator.getSerializableCache().put("sentTokenToServer", true);
        } catch (IOException | ConversionException | APIException e) {
            // Listed exceptions are only logged, and flow continues to the broadcast.
            logger.error("Error:", e);
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
