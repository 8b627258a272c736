/*
 * Seeds Bo, Cy and Al, creates a space titled Trip through Seed, and follows Bo and Cy from the
 * current account. It then opens the invite screen for that space. The list must hold exactly the
 * two followed people. The test invites Bo, waits for the success toast, and checks through the
 * API that Bo has one invite to Trip and Cy has none.
 */
package com.elsanor.activities.invitetospace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.spaces.Seed;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Inviting people I follow to a space. */
@RunWith(RobolectricTestRunner.class)
public class InviteToSpaceActivityTest extends BackendTest {

    @Test
    public void theOwnerInvitesOneOfTheFriendsListed() throws Exception {
        String bo = Seed.signUp("Bo");
        String cy = Seed.signUp("Cy");
        Seed.signUp("Al");
        StorehouseSpace space = Seed.space("Trip");
        Seed.api().followUser(bo);
        Seed.api().followUser(cy);

        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), InviteToSpaceActivity.class)
                .putExtra("intent-extra_spaceId", space.getID()));
        RecyclerView rows = screen.findViewById(R.id.inviteToSpace_recyclerView);
        // Rows load in the background, so the count is polled. A count of 2 rather than 3 shows
        // that Al, who is not followed, is left out.
        assertTrue(AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 2, 10000));
        View row = Seed.row(rows, 0);
        // Row order is not assumed. If the first row is not Bo, the second must be, since exactly
        // two rows exist.
        if (!"Bo".equals(((TextView) row.findViewById(R.id.viewholder_inviteToSpace_contactName)).getText().toString())) {
            row = Seed.row(rows, 1);
        }
        row.findViewById(R.id.viewholder_inviteToSpace_inviteButton).performClick();
        // The toast text is compared whole, brackets included.
        assertTrue(AppHost.waitFor(() -> "[Invitation Successful]".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Logging in as Bo and then as Cy shows the invite reached only the person clicked.
        Seed.logIn("Bo");
        List<StorehouseSpaceInvite> invites = Seed.api().fetchSpaceInvites();
        assertEquals(1, invites.size());
        assertEquals(space.getID(), invites.get(0).getSpace().getID());
        Seed.logIn("Cy");
        assertTrue(Seed.api().fetchSpaceInvites().isEmpty());
    }
}
