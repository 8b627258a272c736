/*
 * Puts one check in front of every call into the Mixpanel library, so code holding this wrapper
 * never touches a null instance. The constructor either gets the shared library instance or, when
 * there is no Context, leaves it null. Each method then logs and forwards only when isEnabled
 * holds.
 */
package com.elsanor.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

final class MixpanelWrapper {

    private static final String TAG = MixpanelWrapper.class.getSimpleName();
    private final MixpanelAPI mixpanel;
    private boolean enabled = true;

    MixpanelWrapper(Context context) {

        if (context != null) {
            Log.d(TAG, "Initializing Mixpanel");
            // The application context is passed so that the long-lived library instance does not
            // keep an Activity or other short-lived context reachable.
            mixpanel =
                    MixpanelAPI.getInstance(context.getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
        } else {
            Log.d(TAG, "Disabling Mixpanel");
            mixpanel = null;
        }
    }

    void track(String eventName) {

        if (isEnabled()) {
            Log.d(TAG, String.format("Tracking Analytics Event: %s", eventName));
            mixpanel.track(eventName);
        }
    }

    void flush() {

        if (isEnabled()) {
            Log.d(TAG, "Flushing Analytics Tracker");
            mixpanel.flush();
        }
    }

    void identify(String userId) {

        // Null or empty ids are dropped, so the library's identify is never given a blank id.
        if (isEnabled() && !TextUtils.isEmpty(userId)) {
            Log.d(TAG, String.format("Calling Mixpanel identify with userId %s", userId));
            mixpanel.identify(userId);
        }
    }

    void alias(String userId) {

        if (isEnabled() && !TextUtils.isEmpty(userId)) {
            Log.d(TAG, String.format("Calling Mixpanel alias with userId %s", userId));
            mixpanel.alias(userId, null);
        }
    }

    void logout() {
        if (isEnabled()) {
            Log.d(TAG, "User logged out, flushing and resetting Mixpanel");
            // Flushing comes first, so events queued for the signed-out user are sent before reset
            // clears the stored identity.
            mixpanel.flush();
            mixpanel.reset();
        }
    }

    private boolean isEnabled() {
        // This is false only when construction had no Context. enabled starts true, and the code
        // shown never changes it.
        return enabled && mixpanel != null;
    }
}
