package com.elsanor.activities.profile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My profile, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends BackendTest {

    @Test
    public void showsMyNameUsernameAndHowManyIFollow() throws Exception {
        String bea = PeopleSteps.signUp("Bea Bright", "bea@example.com");
        String dan = PeopleSteps.signUp("Dan Dale", "dan@example.com");
        PeopleSteps.signUp("Cal Cole", "cal@example.com");
        PeopleSteps.login("cal@example.com");
        // Two follows made before the screen opens, so the expected count is exactly 2.
        PeopleSteps.api().followUser(bea);
        PeopleSteps.api().followUser(dan);

        // myProfile walks from the launcher through the home screen, so the menu route is covered
        // too.
        Activity profile = PeopleSteps.myProfile();

        // The expected text is matched against AppHost.describe's text of the whole screen, in
        // which the username view comes right after the name view.
        assertTrue(AppHost.describe(profile), PeopleSteps.shows(profile, "Cal Cole\nAppCompatTextView: @cal"));
        assertTrue(AppHost.describe(profile), PeopleSteps.shows(profile, "2 friends"));
    }
}
