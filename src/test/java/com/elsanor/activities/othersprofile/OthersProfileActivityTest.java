/*
 * Drives another user's profile from end to end against the backend. Two accounts are signed up,
 * and the second logs in and follows the first through the API. The profile is then reached from
 * my friends list, as a user would reach it. Each tap goes through PeopleSteps.andWait so that the
 * loading dialog closes before user() reads the server back. The follow, block and invite steps
 * all run on the same profile screen, which stays open for the whole test.
 */
package com.elsanor.activities.othersprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.profile.PeopleSteps;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.SpaceTemplate;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another person's profile: unfollow, follow, block, unblock, add them to my space. */
@RunWith(RobolectricTestRunner.class)
public class OthersProfileActivityTest extends BackendTest {

    @Test
    public void followBlockAndAddToASpaceFromTheirProfile() throws Exception {
        // PeopleSteps.signUp logs out after each account, so the login two lines down is the only
        // open session.
        String bea = PeopleSteps.signUp("Bea Bright", "bea@example.com");
        PeopleSteps.signUp("Cal Cole", "cal@example.com");
        PeopleSteps.login("cal@example.com");
        // Following before the screen opens puts the first account in my friends list and makes
        // its profile start with the unfollow button.
        PeopleSteps.api().followUser(bea);
        Activity friends = PeopleSteps.click(PeopleSteps.myProfile(), R.id.my_friends_button);
        Activity other = PeopleSteps.openRow(friends, "Bea Bright");

        // shown polls, because the button's visibility is set only after the profile's follow
        // state has loaded.
        assertTrue(shown(other, R.id.profile_unfollowButton));
        PeopleSteps.andWait(other.findViewById(R.id.profile_unfollowButton)::performClick);
        // The check reads the server's flag, not the button, so it proves that the unfollow
        // reached the backend.
        assertFalse(user(bea).isFollowedByCurrentUser());
        assertTrue(shown(other, R.id.profile_followButton));
        PeopleSteps.andWait(other.findViewById(R.id.profile_followButton)::performClick);
        assertTrue(user(bea).isFollowedByCurrentUser());

        // Block and unblock are menu items, not views, so they are clicked through the activity's
        // shadow.
        PeopleSteps.andWait(() -> shadowOf(other).clickMenuItem(R.id.block_this_person));
        assertTrue(user(bea).isBlocked());
        assertTrue(AppHost.describe(other), PeopleSteps.shows(other, "You blocked this person."));
        PeopleSteps.andWait(() -> shadowOf(other).clickMenuItem(R.id.unblock_this_person));
        assertFalse(user(bea).isBlocked());

        SpaceTemplate space = new SpaceTemplate();
        space.setTitle("Hiking club");
        // The space is created as the logged-in user, so it is offered in the add-to-a-space list.
        PeopleSteps.api().createSpace(space.toMap());
        Activity invite = PeopleSteps.menu(other, R.id.add_to_a_space);
        View row = PeopleSteps.row(invite, "Hiking club");
        PeopleSteps.andWait(row::performClick);
        // The invite is checked from the invitee's side: log out, log in as the invited account,
        // and expect that its first invite is for the created space.
        PeopleSteps.api().logout(null);
        PeopleSteps.login("bea@example.com");
        assertEquals("Hiking club", PeopleSteps.api().fetchSpaceInvites().get(0).getSpace().getTitle());
    }

    /**
     * Polls for up to 5000 ms until the view is VISIBLE, and returns false on timeout instead of
     * throwing, so callers wrap it in assertTrue.
     */
    private static boolean shown(Activity screen, int id) {
        BooleanSupplier visible = () -> screen.findViewById(id).getVisibility() == View.VISIBLE;
        return AppHost.waitFor(visible, 5000);
    }

    /**
     * Fetches from the API on every call, so each assertion sees the server's current flags and
     * not a stale object.
     */
    private static StorehouseUser user(String id) throws Exception {
        return PeopleSteps.api().fetchUserWithID(id);
    }
}
