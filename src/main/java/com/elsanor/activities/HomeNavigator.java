/*
 * Implements HomeNavigation by starting HomeActivity in a fresh, cleared task and then finishing
 * the activity it was given.
 */
package com.elsanor.activities;

import android.app.Activity;
import android.content.Intent;

import com.elsanor.activities.home.HomeActivity;

public class HomeNavigator implements HomeNavigation {

    private final Activity activity;

    public HomeNavigator(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void navigateHome() {
        Intent intent = new Intent(activity, HomeActivity.class);
        // These flags make HomeActivity the root of a new task, with the previous activities of
        // the task cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Also finishes the calling activity, so it does not remain after the redirect.
        activity.finish();
    }

}
