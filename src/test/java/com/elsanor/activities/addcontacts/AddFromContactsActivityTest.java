/*
 * Drives the add-from-contacts screen end to end against the backend. Three accounts are made, Cal
 * logs in, and a fake address book is installed before the test walks from the profile to Add
 * friends and then Search contacts. It checks which contacts show as members and which stay invite
 * rows. It then follows one member, waiting until the backend reports the follow, and taps invite
 * to check the SMS it prepares. A second test checks ContactEntry's ordering directly.
 */
package com.elsanor.activities.addcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.addcontacts.model.ContactEntry;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Friends from the phone's contacts. Members are matched by the hashes of a contact's
 * first number and first e-mail
 * only; the rest are offered an invite.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFromContactsActivityTest extends BackendTest {

    @Test
    public void membersCanBeFollowedAndTheRestInvited() throws Exception {
        String bea = PeopleSteps.signUp("Bea Bright", "bea@example.com");
        PeopleSteps.signUp("Dan Dale", "dan@example.com");
        PeopleSteps.signUp("Cal Cole", "cal@example.com");
        PeopleSteps.login("cal@example.com");
        FakeContacts.install(
                new String[] {"Beatrice", "", "bea@example.com"},
                new String[] {"Danny", "", "danny@home.example,dan@example.com"},
                new String[] {"Zoe", "+1 555 0100", ""});
        Activity addFriends = PeopleSteps.click(PeopleSteps.myProfile(), R.id.add_friends_button);
        Activity contacts = PeopleSteps.click(addFriends, R.id.search_contacts);

        assertTrue(AppHost.describe(contacts), PeopleSteps.shows(contacts, "@bea"));
        assertTrue(PeopleSteps.shows(contacts, "Danny"));
        String shown = AppHost.describe(contacts);
        // Danny's second address belongs to Dan, so "@dan" on screen would mean more than the
        // first e-mail was matched.
        assertFalse(shown, shown.contains("@dan"));

        PeopleSteps.row(contacts, "@bea").findViewById(R.id.viewholder_addFromContacts_username_addFriend).performClick();
        // The follow is sent in the background, so the backend is polled for up to 5000 ms. Any
        // fetch failure is rethrown as AssertionError so the test fails on it.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return PeopleSteps.api().fetchUserWithID(bea).isFollowedByCurrentUser();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));

        PeopleSteps.row(contacts, "Zoe").findViewById(R.id.viewholder_addFromContacts_invite).performClick();
        // The started Intent carries the SMS Intent in its EXTRA_INTENT extra. Zoe's "+1 555 0100"
        // is percent-encoded in the URI: '+' becomes %2B and each space %20.
        Intent sms = AppHost.nextStarted(contacts, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:%2B1%20555%200100", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("cal"));
    }

    /** Contacts are sorted before the lookup; two without a name rank equal either way round. */
    @Test
    public void namelessContactsRankEqual() {
        // Only the ids and last arguments differ. With both names null, compareTo must give 0 in
        // both directions.
        ContactEntry first = new ContactEntry("1", null, 0);
        ContactEntry second = new ContactEntry("2", null, 1);
        assertEquals(0, first.compareTo(second));
        assertEquals(0, second.compareTo(first));
    }
}
