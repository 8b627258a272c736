/*
 * Handles incoming GCM messages by reading the message and deeplink strings from the data bundle
 * and passing them to NotificationHelper to show a notification.
 */
package com.elsanor.services;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.elsanor.events.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationService extends GcmListenerService {

	private static final Logger logger = LoggerFactory.getLogger(PushNotificationService.class);

	@Override
	public void onMessageReceived(String from, Bundle data) {
		logger.debug("Received PushNotification from: " + from);
		String message = data.getString("message");
		String deepLink = data.getString("deeplink");
		// A missing or empty message is logged and dropped; nothing is shown.
		if (message == null || TextUtils.isEmpty(message)) {
			logger.error("Push Notification: Unable to create push notification - Empty message");
		} else {
			// An empty deeplink only logs a warning; the notification still goes out with it as
			// is.
			if (deepLink == null || TextUtils.isEmpty(deepLink))
				logger.warn("Push Notification: Empty deeplink");

			showPushNotification(deepLink, message);
		}
	}

	private void showPushNotification(String deepLink, String message) {
		NotificationHelper.show(getApplication(), deepLink, message);
	}
}
