/*
 * Checks that the channel timeline screen, reached only through its Intent action, lists the
 * signed-up user's stories and opens one when a row is tapped. The test seeds a user and two
 * stories, then resolves the action to whichever activity the package declares for it and opens
 * that activity. It then waits for the list adapter to fill, clicks a row and inspects the Intent
 * that the screen starts.
 */
package com.elsanor.activities.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.spaces.Seed;
import com.elsanor.activities.story.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel timeline, opened by its Intent action. */
@RunWith(RobolectricTestRunner.class)
public class TimelineActivityTest extends BackendTest {

    @Test
    public void myFeedChannelListsItsStoriesAndOpensOne() throws Exception {
        Seed.signUp("Ivy");
        Seed.story("One");
        Seed.story("Two");
        Intent intent = new Intent("com.elsanor.action.CHANNEL_TIMELINE").setPackage("com.elsanor");
        // Resolving the action ties the test to the manifest's intent filter rather than to a
        // class name; target is null when no activity declares the action, and the next line then
        // throws.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Activity screen = AppHost.open(intent.setClassName("com.elsanor", target.activityInfo.name));
        ListView list = screen.findViewById(R.id.list_view);
        // Stories load asynchronously, so the count is polled for up to ten seconds; the two rows
        // match the two seeded stories.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals("Ivy", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.full_name)).getText().toString());

        // Position 1 is the second row, and the final assertion expects it to be story "One", so
        // the list shows the most recently created story first.
        list.performItemClick(null, 1, 1);
        Intent story = AppHost.nextStarted(screen, 2000);
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("One", Seed.api().fetchStory(story.getStringExtra("storehouse.story.id")).getTitle());
    }
}
