/*
 * Routes app launch to one of three screens based on the stored session and first-run state, then
 * finishes itself. It supplies no background tasks and one Exitable view whose exit also finishes
 * the activity.
 */
package com.elsanor;

import android.content.Intent;

import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ftue.FirstRunPrefs;
import com.elsanor.activities.ftue.FirstTimeUserExperienceActivity;
import com.elsanor.activities.home.HomeActivity;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

public class LaunchActivity extends BaseActivity<Exitable> {

    @Override
    protected void onAppNotReady() {

    }

    @Override
    protected void setUpPresenters() {
        // With no stored session the user goes to HomeActivity and nothing is tracked. With a
        // session, a first run records a first app launch and opens the first-time experience; any
        // later run records a session start and opens the spaces timeline.
        Intent intent = null;
        if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance()
            == null) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            if (FirstRunPrefs.isFirstRun(this)) {
                getApp().getStorageCache().trackFirstAppLaunch();
                intent = new Intent(this, FirstTimeUserExperienceActivity.class);
            } else {
                getApp().getStorageCache().trackBeganSession();
                intent = new Intent(this, SpacesHomeTimelineActivity.class);
            }
        }
        // Finishing takes this screen off the back stack, so back does not return to it.
        startActivity(intent);
        finish();
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        return new HashSet<>();
    }

    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<>();
        views.add(new Exitable() {
            @Override
            public void exit() {
                finish();
            }
        });
        return views;
    }

    @Override
    protected Class getControllerClass() {
        return Exitable.class;
    }
}
