package com.elsanor.activities.searchusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SearchView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search by username as I type; the row's button follows, and again unfollows. */
@RunWith(RobolectricTestRunner.class)
public class SearchUsersActivityTest extends BackendTest {

    @Test
    public void typingFindsPeopleAndTheButtonFollowsAndUnfollows() throws Exception {
        PeopleSteps.signUp("Dan Dale", "dan@example.com");
        PeopleSteps.signUp("Bea Bright", "bea@example.com");
        // Only this id is kept, because the follow count is read for the logged-in account.
        String cal = PeopleSteps.signUp("Cal Cole", "cal@example.com");
        PeopleSteps.login("cal@example.com");
        Activity addFriends = PeopleSteps.click(PeopleSteps.myProfile(), R.id.add_friends_button);
        Activity search = PeopleSteps.click(addFriends, R.id.search_by_username);

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("da", false);
        assertTrue(AppHost.describe(search), PeopleSteps.shows(search, "Dan Dale"));

        // The row is looked up again before each tap, so the tap always goes to the row that the
        // list shows at that moment.
        PeopleSteps.andWait(PeopleSteps.row(search, "Dan Dale").findViewById(R.id.add)::performClick);
        assertEquals(1, following(cal));
        PeopleSteps.andWait(PeopleSteps.row(search, "Dan Dale").findViewById(R.id.add)::performClick);
        assertEquals(0, following(cal));
    }

    /**
     * Turns checked exceptions into AssertionError so the call can sit inside assertEquals; 0 asks
     * for the first page.
     */
    private static int following(String id) {
        try {
            return PeopleSteps.api().fetchUsersFollowedByUser(id, 0).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
