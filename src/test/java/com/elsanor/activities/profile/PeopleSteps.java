package com.elsanor.activities.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.LaunchActivity;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.api.StoreHouseAPI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the people and settings tests share: people are signed up through the app's own API, and
 * screens are reached from the app's start as a user would reach them.
 */
public final class PeopleSteps {

    public static final String PASSWORD = "secret1";

    private PeopleSteps() {
    }

    public static StoreHouseAPI api() {
        StorehouseApplication app = (StorehouseApplication) RuntimeEnvironment.getApplication();
        assertTrue(AppHost.waitFor(app::isReady, 10000));
        return StorehouseApplication.getServiceLocator().getApi();
    }

    /** Signs a person up and logs out again; returns the new user's id. */
    public static String signUp(String fullName, String email) throws Exception {
        String id = api().signUp(fullName, PASSWORD, email, "uuid").getUser().getID();
        api().logout(null);
        return id;
    }

    public static void login(String email) throws Exception {
        api().login(email, PASSWORD, "uuid");
    }

    /** The app from its launcher to the home timeline, then the home menu's profile item. */
    public static Activity myProfile() {
        Activity home = AppHost.follow(AppHost.open(new Intent().setClassName("com.elsanor", LaunchActivity.class.getName())));
        return menu(home, R.id.menu_spacesStories_userProfile);
    }

    public static Activity menu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        return next(screen);
    }

    public static Activity click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        return next(screen);
    }

    /** Opens the screen that this one starts next. */
    public static Activity next(Activity screen) {
        Intent intent = AppHost.nextStarted(screen, 5000);
        if (intent == null) {
            throw new AssertionError("nothing started from " + AppHost.describe(screen));
        }
        return AppHost.open(intent);
    }

    /** Runs the action, then waits until the loading dialog it opens has closed again. */
    public static void andWait(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    /** Waits until the screen shows the text. */
    public static boolean shows(Activity screen, String text) {
        return AppHost.waitFor(() -> AppHost.describe(screen).contains(text), 5000);
    }

    /** The list row (of a ListView or RecyclerView) that shows the text, once it is shown. */
    public static View row(Activity screen, String text) {
        shows(screen, text);
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + AppHost.describe(screen));
        }
        while (!(view.getParent() instanceof ListView || view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row that shows the text, and opens the screen it starts. */
    public static Activity openRow(Activity screen, String text) {
        View row = row(screen, text);
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
        } else {
            row.performClick();
        }
        return next(screen);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
