/*
 * Checks both invite buttons on Add friends for a logged-in Cal. Each click must start an Intent
 * that wraps, in EXTRA_INTENT, an invite whose text holds the username "cal".
 */
package com.elsanor.activities.addfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.profile.PeopleSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invite friends to the app by e-mail and by SMS, with my username in the text. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsActivityTest extends BackendTest {

    @Test
    public void invitesByEmailAndTextCarryMyUsername() throws Exception {
        PeopleSteps.signUp("Cal Cole", "cal@example.com");
        PeopleSteps.login("cal@example.com");
        Activity addFriends = PeopleSteps.click(PeopleSteps.myProfile(), R.id.add_friends_button);

        addFriends.findViewById(R.id.invite_via_email).performClick();
        Intent email = AppHost.nextStarted(addFriends, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
        // The e-mail invite must be an ACTION_SENDTO with a mailto URI, checked before its body.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("cal"));

        // The second nextStarted call is expected to return the start caused by this click, not
        // the e-mail one.
        addFriends.findViewById(R.id.invite_via_text).performClick();
        Intent sms = AppHost.nextStarted(addFriends, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto", sms.getData().getScheme());
        // The SMS text is read from the "sms_body" extra, not from EXTRA_TEXT as for e-mail.
        assertTrue(sms.getStringExtra("sms_body").contains("cal"));
    }
}
