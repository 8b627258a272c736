/*
 * Opens About from my profile's settings and checks that it shows the version and build number and
 * that its support entry starts a mail intent.
 */
package com.elsanor.activities.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The About entry of the settings, with the version and a support e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAboutSettingsActivityTest extends BackendTest {

    @Test
    public void showsTheVersionAndWritesToSupport() throws Exception {
        PeopleSteps.signUp("Ann Ames", "ann@example.com");
        PeopleSteps.login("ann@example.com");
        Activity settings = SettingsSteps.settings();
        SettingsSteps.tap(settings, "pref_settings_userProfile_about");
        // Tapping the About preference starts a new activity, which next opens from the started
        // intent.
        Activity about = PeopleSteps.next(settings);

        String version = SettingsSteps.pref(about, "pref_settings_userProfile_about_version").getTitle().toString();
        // contains and not equals, so that other text in the title around the version does not
        // fail the test.
        assertTrue(version, version.contains("1.0.1 (333)"));
        SettingsSteps.tap(about, "pref_settings_userProfile_about_support");
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser intent does,
        // so the mailto address is read from the inner intent.
        Intent mail = AppHost.nextStarted(about, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@company.example", mail.getDataString());
    }
}
