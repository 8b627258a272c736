/*
 * Robolectric tests of the list of the user's spaces and of creating a space from that list. The
 * first test seeds two spaces and checks their rows and the intent a row tap starts. The second
 * test starts from an empty list and reaches the create form through the new-space row. It checks
 * that the button follows the title field. It then hands the form's RESULT_OK back to the list by
 * hand and waits for the new row to appear.
 */
package com.elsanor.activities.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list of my spaces, and creating a space from it. */
@RunWith(RobolectricTestRunner.class)
public class SpacesListActivityTest extends BackendTest {

    /**
     * Reads the title text of the row at a position; position 0 is the new-space row, which has no
     * such title.
     */
    private static String title(RecyclerView rows, int position) {
        return ((TextView) Seed.row(rows, position).findViewById(R.id.viewHolder_spacesList_title)).getText().toString();
    }

    @Test
    public void mySpacesAreListedAndARowOpensItsTimeline() throws Exception {
        Seed.signUp("Lea");
        Seed.space("Books");
        Seed.space("Garden");
        Activity list = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SpacesListActivity.class));
        RecyclerView rows = list.findViewById(R.id.spacesList_recyclerView);
        // The new-space row, then one row per space.
        assertTrue(AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 3, 10000));
        // The titles go into a set, so the test passes whichever order the two spaces come back
        // in.
        Set<String> titles = new HashSet<>();
        titles.add(title(rows, 1));
        titles.add(title(rows, 2));
        assertEquals(Set.of("Books", "Garden"), titles);

        // Row 1 is the first space, since row 0 is the new-space row.
        Seed.row(rows, 1).performClick();
        Intent timeline = AppHost.nextStarted(list, 2000);
        assertEquals(SpacesTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        // The timeline gets both the id and the serialized space, so it can draw at once without
        // waiting for a fetch.
        assertNotNull(timeline.getStringExtra("intent-extra-spaceId"));
        assertNotNull(timeline.getSerializableExtra("intent-extra-spaceData"));
    }

    @Test
    public void aNewSpaceNeedsATitleAndThenJoinsTheList() throws Exception {
        Seed.signUp("Max");
        Activity list = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SpacesListActivity.class));
        RecyclerView rows = list.findViewById(R.id.spacesList_recyclerView);
        // A count of 1 means only the new-space row, as this user has no spaces yet.
        assertTrue(AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 1, 10000));
        Seed.row(rows, 0).performClick();
        Intent create = AppHost.nextStarted(list, 2000);
        // Robolectric records a started activity without launching it, so the create form is
        // opened from the captured intent.
        Activity form = AppHost.open(create);

        EditText title = form.findViewById(R.id.createSpace_spaceTitle);
        View button = form.findViewById(R.id.createSpace_createSpaceButton);
        // A title of only spaces counts as empty and keeps the button disabled.
        title.setText("   ");
        assertFalse(button.isEnabled());
        title.setText("Trips");
        assertTrue(button.isEnabled());
        button.performClick();
        // Creating waits for the backend, then the form finishes with RESULT_OK.
        assertTrue(AppHost.waitFor(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The form's result is delivered to the list by hand; it must reload, giving the new-space
        // row plus "Trips".
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 2, 10000));
        assertEquals("Trips", title(rows, 1));
    }
}
