/*
 * Cal follows Bea but not Dan through the API, then opens My friends from his profile. Only Bea
 * must be listed, and opening her row must show a profile with her username, @bea.
 */
package com.elsanor.activities.myfriends;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The people I follow, from my profile; a row opens that person's profile. */
@RunWith(RobolectricTestRunner.class)
public class MyFriendsActivityTest extends BackendTest {

    @Test
    public void listsOnlyThePeopleIFollow() throws Exception {
        String bea = PeopleSteps.signUp("Bea Bright", "bea@example.com");
        PeopleSteps.signUp("Dan Dale", "dan@example.com");
        PeopleSteps.signUp("Cal Cole", "cal@example.com");
        PeopleSteps.login("cal@example.com");
        PeopleSteps.api().followUser(bea);

        Activity friends = PeopleSteps.click(PeopleSteps.myProfile(), R.id.my_friends_button);

        // describe is passed as the failure message, so a failing check prints what the screen
        // showed.
        assertTrue(AppHost.describe(friends), PeopleSteps.shows(friends, "Bea Bright"));
        // Dan exists but is not followed, so his absence shows the list is filtered to follows.
        assertFalse(AppHost.describe(friends).contains("Dan Dale"));
        // openRow is expected to return the activity that tapping Bea's row starts.
        Activity other = PeopleSteps.openRow(friends, "Bea Bright");
        assertTrue(AppHost.describe(other), PeopleSteps.shows(other, "@bea"));
    }
}
