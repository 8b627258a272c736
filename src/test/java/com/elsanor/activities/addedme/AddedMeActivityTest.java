/*
 * Checks the list of people who added me. Bea follows Cal through the API, and Dan signs up
 * without following anyone. Cal then logs in and opens Add friends, where the activity dot on the
 * added-me row must become visible. The list must show Bea but not Dan. Tapping add on Bea's row
 * must lead the backend to report that Cal follows her.
 */
package com.elsanor.activities.addedme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Who added me (a dot on Add friends tells of them), and following one of them back. */
@RunWith(RobolectricTestRunner.class)
public class AddedMeActivityTest extends BackendTest {

    @Test
    public void listsWhoFollowsMeAndFollowsBack() throws Exception {
        String cal = PeopleSteps.signUp("Cal Cole", "cal@example.com");
        String bea = PeopleSteps.signUp("Bea Bright", "bea@example.com");
        PeopleSteps.login("bea@example.com");
        PeopleSteps.api().followUser(cal);
        PeopleSteps.api().logout(null);
        PeopleSteps.signUp("Dan Dale", "dan@example.com");
        PeopleSteps.login("cal@example.com");

        Activity addFriends = PeopleSteps.click(PeopleSteps.myProfile(), R.id.add_friends_button);
        View dot = addFriends.findViewById(R.id.added_me).findViewById(R.id.connectTypeRow_activityIndicator);
        // The dot may only appear after data loads, so its visibility is polled for up to 5000 ms
        // instead of read once.
        assertTrue(AppHost.waitFor(() -> dot.getVisibility() == View.VISIBLE, 5000));
        Activity addedMe = PeopleSteps.click(addFriends, R.id.added_me);

        assertTrue(AppHost.describe(addedMe), PeopleSteps.shows(addedMe, "Bea Bright"));
        // Dan never followed Cal, so his name showing would mean the list holds more than
        // followers.
        assertFalse(AppHost.describe(addedMe).contains("Dan Dale"));
        PeopleSteps.row(addedMe, "Bea Bright").findViewById(R.id.add).performClick();
        // The follow-back completes in the background. The check passes once the backend reports
        // that the current user, Cal, follows Bea.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return PeopleSteps.api().fetchUserWithID(bea).isFollowedByCurrentUser();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
    }
}
