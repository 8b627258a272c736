/*
 * Robolectric tests of the home timeline and of one space's timeline, each run against the backend
 * replacement that BackendTest provides. Each test signs up a fresh user and seeds stories, or a
 * space and its stories, through the Seed helpers. It then opens a screen through AppHost and
 * waits up to 10000 ms for the RecyclerView's item count to reach an exact value. The count
 * decides whether paging, the header and the new-story tile behaved. Finally a row tap or a menu
 * click is checked by reading the intent AppHost.nextStarted reports within 2000 ms.
 */
package com.elsanor.activities.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.LaunchActivity;
import com.elsanor.R;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.core.data.bean.StorehouseSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My home timeline and one space's timeline, and the paging rule under both. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTimelineActivityTest extends BackendTest {

    @Test
    public void homeTimelineLoadsEveryPageOfMyStories() throws Exception {
        Seed.signUp("Ann");
        // Twenty-three stories make the expected count 1 + 23 = 24, so reaching it means the
        // stories past the first page were fetched too.
        for (int i = 1; i <= 23; i++) {
            Seed.story("Story " + i);
        }
        // The launch activity is opened by class name and followed to the screen it leads to,
        // which for a signed-up user must be the home timeline.
        Activity home = AppHost.follow(AppHost.open(new Intent().setClassName("com.elsanor", LaunchActivity.class.getName())));
        assertEquals(SpacesHomeTimelineActivity.class, home.getClass());
        RecyclerView list = home.findViewById(R.id.spaces_timeline_recyclerView);
        // The new-story tile, then all 23 stories (two pages), and no loading tile at the end.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 24, 10000));

        // Position 23 is the last row, since index 0 is the new-story tile; only the "Story "
        // prefix is checked because the order of stories isn't asserted.
        TextView title = Seed.row(list, 23).findViewById(R.id.viewHolder_story_storyTitle);
        assertTrue(title.getText().toString().startsWith("Story "));
        Seed.row(list, 23).performClick();
        assertEquals(StoryActivity.class.getName(), AppHost.nextStarted(home, 2000).getComponent().getClassName());

        // The spaces menu item must hand over to the list of spaces.
        shadowOf(home).clickMenuItem(R.id.menu_spacesStories_spaces);
        assertEquals(SpacesListActivity.class.getName(), AppHost.nextStarted(home, 2000).getComponent().getClassName());
    }

    @Test
    public void aSpaceTimelineFetchesItsSpaceAndShowsItsStories() throws Exception {
        Seed.signUp("Sam");
        // The space's id both files the two stories under it and is the only extra the timeline is
        // opened with.
        StorehouseSpace space = Seed.space("Hiking");
        Seed.story("Summit", space.getID());
        Seed.story("Trail", space.getID());
        // Opened with the id only, as a notification opens it.
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SpacesTimelineActivity.class)
                .putExtra("intent-extra-spaceId", space.getID()));
        RecyclerView list = screen.findViewById(R.id.spaces_timeline_recyclerView);
        // The header, the new-story tile (the owner may post) and the two stories.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 4, 10000));
        // Row 0 is the header, and its title can only come from fetching the space, because the
        // intent carried no space data.
        TextView title = Seed.row(list, 0).findViewById(R.id.viewHolder_spaces_timelineHeader_spaceTitle);
        assertEquals("Hiking", title.getText().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_spacesStories_addPeople);
        // The add-people screen gets the same space id, under the extra key it reads.
        assertEquals(space.getID(), AppHost.nextStarted(screen, 2000).getStringExtra("intent-extra_spaceId"));
    }
}
