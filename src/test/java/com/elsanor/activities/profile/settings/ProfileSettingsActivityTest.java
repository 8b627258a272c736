/*
 * Covers the account settings. The password is changed first with a wrong current password and
 * then with the right one, and the email is changed next using the new password. The second test
 * chooses who may invite me to spaces and then logs out. SettingsSteps.fillIn fills each dialog
 * preference: it types the texts into the listed field ids in order and presses OK. The logout
 * test ends by checking that no session is stored any more.
 */
package com.elsanor.activities.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.home.HomeActivity;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My account settings, from the profile menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest extends BackendTest {

    /**
     * Field ids in the order in which fillIn types the texts: current password, new password,
     * confirmation.
     */
    private static final int[] PASSWORD_FIELDS = {R.id.changePassword_currentPassword,
            R.id.changePassword_newPassword, R.id.changePassword_confirmNewPassword};
    private static final int[] EMAIL_FIELDS = {R.id.changeEmail_emailAddress, R.id.changeEmail_currentPassword};

    @Test
    public void changesPasswordThenEmailAndAWrongPasswordIsAnError() throws Exception {
        PeopleSteps.signUp("Ann Ames", "ann@example.com");
        PeopleSteps.login("ann@example.com");
        Activity settings = SettingsSteps.settings();

        // A wrong current password is refused, and the refusal shows as a toast that the next line
        // waits for.
        SettingsSteps.fillIn(settings, "pref_settings_userProfile_password", PASSWORD_FIELDS, "wrong1", "newpass1", "newpass1");
        assertTrue(AppHost.waitFor(() -> "Your current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        SettingsSteps.fillIn(settings, "pref_settings_userProfile_password", PASSWORD_FIELDS, PeopleSteps.PASSWORD, "newpass1", "newpass1");
        // The email change has to use newpass1, because the line before it changed the password to
        // that value.
        SettingsSteps.fillIn(settings, "pref_settings_userProfile_email", EMAIL_FIELDS, "ann@work.example", "newpass1");
        // The preference summary shows the new address once the change is saved, so the test polls
        // it.
        assertTrue(AppHost.waitFor(() -> "ann@work.example".equals(
                SettingsSteps.pref(settings, "pref_settings_userProfile_email").getSummary()), 5000));
    }

    @Test
    public void choosesWhoMayInviteMeAndLogsOut() throws Exception {
        PeopleSteps.signUp("Bo Birch", "bo@example.com");
        PeopleSteps.login("bo@example.com");
        Activity settings = SettingsSteps.settings();

        ListPreference invites = (ListPreference) SettingsSteps.pref(settings, "pref_settings_userProfile_inviteMeToSpaces");
        // A new account starts with the value Anyone.
        assertEquals("Anyone", invites.getSummary());
        // "false" is the list value whose saved result the backend check below reads as not
        // allowing invites from strangers.
        PeopleSteps.andWait(() -> invites.getOnPreferenceChangeListener().onPreferenceChange(invites, "false"));
        assertFalse(PeopleSteps.api().fetchSettings().getUser().isAllowInvitesFromStrangers());

        SettingsSteps.tap(settings, "pref_settings_userProfile_logout");
        // Logging out starts the home activity, and the line after checks that the stored session
        // is gone.
        Intent home = AppHost.nextStarted(settings, 5000);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertNull(StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance());
    }
}
