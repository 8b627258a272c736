package com.elsanor.activities.profile.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.elsanor.AppHost;
import com.elsanor.R;
import com.elsanor.activities.profile.PeopleSteps;

/** Settings screens reached from my profile, and their preferences used as a user would. */
final class SettingsSteps {

    private SettingsSteps() {
    }

    static Activity settings() {
        Activity settings = PeopleSteps.menu(PeopleSteps.myProfile(), R.id.settings);
        assertTrue(AppHost.waitFor(() -> fragment(settings) != null, 5000));
        return settings;
    }

    static PreferenceFragment fragment(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The preference of the screen's current fragment (they are rebuilt on every reload). */
    static Preference pref(Activity screen, String key) {
        assertTrue(AppHost.waitFor(() -> fragment(screen) != null && fragment(screen).findPreference(key) != null, 5000));
        return fragment(screen).findPreference(key);
    }

    static void tap(Activity screen, String key) {
        pref(screen, key).performClick(fragment(screen).getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the dialog preference, types the texts into the fields and presses OK. */
    static void fillIn(Activity screen, String key, int[] fields, String... texts) {
        DialogPreference pref = (DialogPreference) pref(screen, key);
        tap(screen, key);
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        PeopleSteps.andWait(dialog.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
    }
}
