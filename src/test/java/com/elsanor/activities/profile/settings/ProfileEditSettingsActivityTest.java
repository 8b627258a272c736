/*
 * Edits my profile through the settings screen. Text fields are changed by calling each
 * preference's change listener directly, the same call a saved dialog makes, and the results are
 * read back from the backend. The avatar goes through the photo picker: its reply is fed back
 * together with the intent that started it. A username already held by another account must end on
 * an error dialog. A second test checks the name dialog's input type, its OK button and its
 * character counter.
 */
package com.elsanor.activities.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.profile.PeopleSteps;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Edit my profile: the text fields (a refused change shown as an error), and the avatar
 * through the photo picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditSettingsActivityTest extends BackendTest {

    /**
     * Key of the full-name preference, used by both tests.
     */
    private static final String FULL_NAME = "pref_settings_userProfile_editProfile_fullName";

    @Test
    public void savesMyProfileAndShowsWhatTheServerRefuses() throws Exception {
        // This account is kept only so that its username is already taken when the later rename
        // tries it.
        PeopleSteps.signUp("Bea Bright", "bea@example.com");
        String me = PeopleSteps.signUp("Ann Ames", "ann@example.com");
        PeopleSteps.login("ann@example.com");
        Activity settings = SettingsSteps.settings();
        SettingsSteps.tap(settings, "pref_settings_userProfile_editProfile");
        Activity edit = PeopleSteps.next(settings);

        change(edit, FULL_NAME, "Ann Archer");
        change(edit, "pref_settings_userProfile_editProfile_bio", "Hikes a lot");
        change(edit, "pref_settings_userProfile_editProfile_website", "ann.example/blog");
        SettingsSteps.tap(edit, "pref_settings_userProfile_editProfile_profilePhoto");
        // The tap starts the picker. nextStarted captures its intent so that the result can be
        // routed back against it.
        Intent picker = AppHost.nextStarted(edit, 5000);
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // receiveResult matches the reply to the intent that started the picker. The extra holds a
        // list of one image URL, and andWait covers the upload's loading dialog.
        PeopleSteps.andWait(() -> shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("imagePaths.responses.extra", new ArrayList<>(Arrays.asList("https://img.example/ann.png")))));

        StorehouseUser user = PeopleSteps.api().fetchUserWithID(me);
        assertEquals("Ann Archer", user.getFullName());
        assertEquals("Hikes a lot", user.getBio());
        assertEquals("ann.example/blog", user.getWebSite());
        assertEquals("https://img.example/ann.png", user.getAvatarImage().getUrl());
        // After the saves, the edit screen has its result code set to 4499.
        assertEquals(4499, shadowOf(edit).getResultCode());

        // A refused change ends on the error dialog, not on a closed loading dialog: wait for the error.
        EditTextPreference username = (EditTextPreference) SettingsSteps.pref(edit, "pref_settings_userProfile_editProfile_username");
        // Calls the listener with the other account's username. The check scans every shown
        // dialog, not only the latest, for an AlertDialog with the refusal message.
        username.getOnPreferenceChangeListener().onPreferenceChange(username, "bea");
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "The username @bea is taken.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))), 5000));
    }

    /** The name's dialog keeps OK off while the text is empty or longer than its maxLength of 50. */
    @Test
    public void nameDialogFollowsItsAttributes() throws Exception {
        PeopleSteps.signUp("Bo Birch", "bo@example.com");
        PeopleSteps.login("bo@example.com");
        Activity settings = SettingsSteps.settings();
        SettingsSteps.tap(settings, "pref_settings_userProfile_editProfile");
        Activity edit = PeopleSteps.next(settings);
        SettingsSteps.tap(edit, FULL_NAME);
        // The dialog exists only once the tap has opened it; getDialog returns that shown dialog.
        AlertDialog dialog = (AlertDialog) ((EditTextPreference) SettingsSteps.pref(edit, FULL_NAME)).getDialog();
        EditText text = dialog.findViewById(R.id.preference_editText_dialog_editText);

        // The input type is plain text, with no variation flags added.
        assertEquals(InputType.TYPE_CLASS_TEXT, text.getInputType());
        text.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // new String(new char[51]) is 51 NUL characters, and the replace turns them into 51 'a's.
        // That is one over the limit, so OK stays off and the counter reads 51/50.
        text.setText(new String(new char[51]).replace('\0', 'a'));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("51/50", ((TextView) dialog.findViewById(R.id.preference_editText_dialog_characterCount)).getText().toString());
        // Two characters are non-empty and within 50, so OK turns back on.
        text.setText("Bo");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * Applies one field change as a saved dialog would, then waits for the save's loading dialog
     * to close so that the next change and the backend read see it.
     */
    private static void change(Activity edit, String key, String value) {
        EditTextPreference pref = (EditTextPreference) SettingsSteps.pref(edit, key);
        PeopleSteps.andWait(() -> pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
    }
}
