/*
 * Covers the notifications screen, push handling and deep-link parsing against the backend. Each
 * screen or push test builds a World: Alice and Bob sign up under random e-mails, and Bob creates
 * Hiking and Choir. Bob invites Alice to both and follows her, and Alice is left logged in. The
 * screen tests read the invite and activity lists through their RecyclerViews. The push tests run
 * PushNotificationService on a message and inspect the back stack of the posted notification's
 * PendingIntent. linksParseToTheirTypes calls NotificationHelper.parseLink directly.
 */
package com.elsanor.activities.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.activities.spaces.SpacesListActivity;
import com.elsanor.activities.spaces.SpacesTimelineActivity;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.events.LinkType;
import com.elsanor.events.NotificationHelper;
import com.elsanor.services.PushNotificationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push messages opened to their screens, the activity feed and space invites.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends BackendTest {

    /** The app once ready, with the backend holding bob's two spaces, alice invited to both and followed by bob; alice logged in. */
    static class World {
        final StoreHouseAPI api;
        /**
         * A six-character random suffix keeps addresses unique, since the backend runs for the
         * whole class and each test builds a new World.
         */
        final String alice = "alice" + UUID.randomUUID().toString().substring(0, 6) + "@example.com";
        final String bob = "bob" + UUID.randomUUID().toString().substring(0, 6) + "@example.com";
        StorehouseSpace hiking, choir;
        String aliceId, bobId, storyId;

        World() throws Exception {
            // Waits up to 20000 ms for the application to be ready before using the service
            // locator.
            assertTrue(AppHost.waitFor(() -> ((StorehouseApplication) RuntimeEnvironment.getApplication()).isReady(), 20000));
            api = StorehouseApplication.getServiceLocator().getApi();
            aliceId = api.signUp("Alice", "secret1", alice, null).getUser().getID();
            // Alice is logged out so that the calls that follow run as Bob.
            api.logout(null);
            bobId = api.signUp("Bob", "secret1", bob, null).getUser().getID();
            hiking = space("Hiking");
            choir = space("Choir");
            // The two invites and the follow below give Alice three activity items, which the
            // first test checks.
            api.inviteUsers(List.of(aliceId), hiking.getID());
            api.inviteUsers(List.of(aliceId), choir.getID());
            api.followUser(aliceId);
            api.logout(null);
            api.login(alice, "secret1", null);
        }

        /**
         * Builds the field map createSpace takes, letting members post and invite.
         */
        StorehouseSpace space(String title) throws Exception {
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("members_can_post", true);
            map.put("members_can_invite", true);
            return api.createSpace(map);
        }
    }

    private static RecyclerView list(Activity screen, int id) {
        return (RecyclerView) screen.findViewById(id);
    }

    @Test
    public void feedAndInvitesShowAndTheFeedIsMarkedRead() throws Exception {
        World w = new World();
        // 3 is two invites plus Bob's follow, counted before the screen marks anything read.
        assertEquals(3, w.api.fetchAppCounts().getActivity());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class);
        // Built through a controller so that a later newIntent reaches this same instance.
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class, open).setup();
        Activity screen = controller.get();
        RecyclerView invites = list(screen, R.id.notifications_inviteRecyclerView);
        RecyclerView feed = list(screen, R.id.notifications_activityRecyclerView);
        // Two invites must show, and at least the three World items in the feed.
        assertTrue(AppHost.waitFor(() -> invites.getAdapter().getItemCount() == 2 && feed.getAdapter().getItemCount() >= 3, 10000));
        String shown = AppHost.describe(screen);
        assertTrue(shown, shown.contains("Hiking") && shown.contains("Choir") && shown.contains("started following you"));

        // Reused for an intent that asks for the activity tab, the screen shows that tab.
        controller.newIntent(new Intent(open).putExtra("intentExtra-toActivities", true));
        // Index 1 is the activity tab and must be current at once. The read mark reaches the
        // backend later, so the count is then polled down to 0.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.notifications_viewPager)).getCurrentItem());
        assertTrue(AppHost.waitFor(() -> count(w.api) == 0, 10000));
    }

    /** A feed longer than a page loads the rest when its loading row shows, and the new rows show at its end. */
    @Test
    public void aLongFeedLoadsItsNextPage() throws Exception {
        World w = new World();
        w.api.logout(null);
        w.api.login(w.bob, "secret1", null);
        // Each unfollow and follow round adds to Alice's feed. 32 rounds on top of World's three
        // items make the feed longer than its first page.
        for (int i = 0; i < 32; i++) {
            w.api.unfollowUser(w.aliceId);
            w.api.followUser(w.aliceId);
        }
        w.api.logout(null);
        w.api.login(w.alice, "secret1", null);
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class));
        ((ViewPager) screen.findViewById(R.id.notifications_viewPager)).setCurrentItem(1);
        RecyclerView feed = list(screen, R.id.notifications_activityRecyclerView);
        // 31 rows means 30 items plus the loading row. After the next page, 30 plus the 5 older
        // items gives 35, with no loading row left.
        assertTrue(AppHost.waitFor(() -> feed.getAdapter().getItemCount() == 31, 10000));
        List<Integer> inserted = new java.util.ArrayList<>();
        // Records each insertion as start then count, so a single insert of 4 rows at 31 gives
        // [31, 4].
        feed.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
                inserted.add(count);
            }
        });
        // Position 30 is the loading row. Bringing it on screen triggers loading of the next page.
        feed.scrollToPosition(30);
        assertTrue(AppHost.waitFor(() -> feed.getAdapter().getItemCount() == 35, 10000));
        // The first of the five older items takes the loading row's place; the other four are inserted after it.
        assertEquals(List.of(31, 4), inserted);
        feed.scrollToPosition(34);
        // Row 34 is the last of 35 and must be laid out before its text is read. The oldest item,
        // Bob's invite to Hiking from World, is expected there.
        assertTrue(AppHost.waitFor(() -> feed.findViewHolderForAdapterPosition(34) != null, 10000));
        android.widget.TextView last = (android.widget.TextView) feed.findViewHolderForAdapterPosition(34).itemView.findViewById(R.id.viewholder_activity_description);
        assertTrue(last.getText().toString(), last.getText().toString().contains("invited you to Hiking"));
    }

    private static int count(StoreHouseAPI api) {
        try {
            // Rethrows any failure as AssertionError so count can serve as a waitFor condition.
            return api.fetchAppCounts().getActivity();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void acceptOneInviteAndDeclineTheOther() throws Exception {
        World w = new World();
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class));
        RecyclerView invites = list(screen, R.id.notifications_inviteRecyclerView);
        // The child count is used so the rows are laid out before row 0 is read and clicked.
        assertTrue(AppHost.waitFor(() -> invites.getChildCount() == 2, 10000));
        String first = ((android.widget.TextView) invites.getChildAt(0).findViewById(R.id.viewholder_notificationsInvite_spaceTitle)).getText().toString();
        invites.getChildAt(0).findViewById(R.id.viewholder_notificationsInvite_joinSpaceButton).performClick();
        // Joining removes that invite. The wait makes both the adapter and the laid-out rows drop
        // to 1, so the next click declines the other invite.
        assertTrue(AppHost.waitFor(() -> invites.getAdapter().getItemCount() == 1 && invites.getChildCount() == 1, 10000));
        invites.getChildAt(0).findViewById(R.id.viewholder_notificationsInvite_deleteInviteButton).performClick();
        // One row remains: the empty-list row.
        assertTrue(AppHost.waitFor(() -> invites.getChildCount() == 1
                && invites.getChildAt(0).findViewById(R.id.viewholder_notificationsInvite_joinSpaceButton) == null, 10000));

        // Only the joined space is Alice's, with the title of the row she joined, and the backend
        // holds no invites for her.
        List<StorehouseSpace> mine = w.api.fetchSpaces();
        assertEquals(1, mine.size());
        assertEquals(first, mine.get(0).getTitle());
        assertEquals(0, w.api.fetchSpaceInvites().size());
    }

    /** Each link type's push message posts a notification whose stack ends at the right screen. */
    @Test
    public void pushMessagesOpenTheirScreens() throws Exception {
        World w = new World();
        String space = w.hiking.getID();
        // The pushes below put Hiking's id into their space links.
        w.api.joinSpace(space);
        // "/invites" opens NotificationsActivity with toActivities false. An empty link opens it
        // with toActivities true, checked below.
        assertLeadsTo(push("/invites", "Bob invited you"), NotificationsActivity.class, "intentExtra-toActivities", false);
        Intent comments = push("/spaces/" + space + "/stories/S1/comments", "Bob commented");
        // A "/comments" suffix opens StoryActivity with the comments flag set, and the story id S1
        // is taken from the path. A bare "/stories/S2" opens StoryActivity without it.
        assertLeadsTo(comments, StoryActivity.class, "intentExtra-storyCommentsNotifications", true);
        assertEquals("S1", comments.getStringExtra("storehouse.story.id"));
        // A user link passes the id from its path in "other.profile.id". Its target class is
        // checked at the end by opening one.
        assertEquals(w.bobId, push("/user/" + w.bobId, "Bob follows you").getStringExtra("other.profile.id"));
        assertLeadsTo(push("/stories/S2", "New story"), StoryActivity.class, "intentExtra-storyCommentsNotifications", false);
        assertLeadsTo(push("/spaces/" + space + "/stories/S3", "New story in a space"), StoryActivity.class, "intentExtra-isFromNotification", true);
        assertLeadsTo(push("/spaces", "Spaces changed"), SpacesListActivity.class, "intentExtra-isFromNotification", true);
        Intent spaceIntent = push("/spaces/" + space, "Space changed");
        assertLeadsTo(spaceIntent, SpacesTimelineActivity.class, "intentExtra-isFromNotification", true);
        assertEquals(space, spaceIntent.getStringExtra("intent-extra-spaceId"));
        assertLeadsTo(push("", "Hello"), NotificationsActivity.class, "intentExtra-toActivities", true);

        // Opening a notification's screen clears the notification.
        Activity opened = AppHost.open(push("/user/" + w.bobId, "Bob follows you"));
        assertEquals(OthersProfileActivity.class, opened.getClass());
        assertNull(notifications().getNotification(8334));
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a push message as the stand-in GcmListenerService does; returns the Intent of the screen on top of the notification's stack. */
    private static Intent push(String deeplink, String message) {
        // Cancels any earlier notification first, so the wait below can only see this message's
        // notification.
        NotificationHelper.cancelNotification(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra("from", "sender").putExtra("message", message).putExtra("deeplink", deeplink);
        // Delivers the intent with sender, text and deep link as one service start, with flags 0
        // and start id 1.
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
        assertTrue(deeplink, AppHost.waitFor(() -> notifications().getNotification(8334) != null, 10000));
        Notification n = notifications().getNotification(8334);
        assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntents gives the intents the PendingIntent was made from, in stack order. The
        // last one is the screen that opens.
        List<Intent> stack = List.of(shadowOf(n.contentIntent).getSavedIntents());
        // Every stack starts at the home timeline, so Back from the opened screen leads home.
        assertEquals(deeplink, SpacesHomeTimelineActivity.class.getName(), stack.get(0).getComponent().getClassName());
        return stack.get(stack.size() - 1);
    }

    /**
     * getBooleanExtra defaults to false, so a missing extra passes only when false is expected.
     */
    private static void assertLeadsTo(Intent top, Class<? extends Activity> screen, String extra, boolean value) {
        assertNotNull(top.getComponent());
        assertEquals(screen.getName(), top.getComponent().getClassName());
        assertEquals(value, top.getBooleanExtra(extra, false));
    }

    @Test
    public void linksParseToTheirTypes() {
        // Only the exact path "/spaces/invites" parses as INVITES. A trailing-slash "/spaces/", a
        // bare "/comments" and a null link all give DEFAULT without throwing.
        assertEquals(LinkType.INVITES, NotificationHelper.parseLink("/spaces/invites", "m").getLinkType());
        assertEquals(LinkType.DEFAULT, NotificationHelper.parseLink("/spaces/", "m").getLinkType());
        assertEquals(LinkType.DEFAULT, NotificationHelper.parseLink("/comments", "m").getLinkType());
        assertEquals(LinkType.DEFAULT, NotificationHelper.parseLink(null, "m").getLinkType());
    }
}
