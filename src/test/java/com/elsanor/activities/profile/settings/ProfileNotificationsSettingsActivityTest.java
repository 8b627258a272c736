/*
 * Opens the notification settings, taps the new-follower switch once, and checks both the saved
 * backend setting and the screen's result code.
 */
package com.elsanor.activities.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elsanor.BackendTest;
import com.elsanor.activities.profile.PeopleSteps;
import com.elsanor.core.data.bean.StorehouseNotificationSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choose my notifications: a switch per server setting, each toggle saved at once. */
@RunWith(RobolectricTestRunner.class)
public class ProfileNotificationsSettingsActivityTest extends BackendTest {

    @Test
    public void turningASwitchOffIsSaved() throws Exception {
        PeopleSteps.signUp("Ann Ames", "ann@example.com");
        PeopleSteps.login("ann@example.com");
        Activity settings = SettingsSteps.settings();
        SettingsSteps.tap(settings, "pref_settings_userProfile_notifications");
        Activity notifications = PeopleSteps.next(settings);

        // The test expects the switch to be off after a single tap. andWait holds until the save's
        // loading dialog has closed.
        PeopleSteps.andWait(() -> SettingsSteps.tap(notifications, "new_follower"));

        // enabled stays true unless the new_follower entry in the Activity group is off. If that
        // group has no such key, enabled also stays true and the assertion fails.
        boolean enabled = true;
        for (StorehouseNotificationSetting setting : PeopleSteps.api().fetchSettings().getNotificationSettings().get("Activity")) {
            enabled &= !setting.getKey().equals("new_follower") || setting.isEnable();
        }
        assertFalse(enabled);
        // A saved toggle leaves result code 1935 set on the screen.
        assertEquals(1935, shadowOf(notifications).getResultCode());
    }
}
