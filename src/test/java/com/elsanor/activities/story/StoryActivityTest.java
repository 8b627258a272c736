package com.elsanor.activities.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.spaces.SpacesTimelineActivity;
import com.elsanor.activities.storehousezoom.StorehouseImageZoomActivity;
import com.elsanor.activities.video.VideoRenderingActivity;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.HashUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Reading a story that the backend replacement holds, as its author, inside a space. */
@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest extends BackendTest {

    private String spaceId;
    private StorehouseStory story;

    @Before
    public void seed() throws Exception {
        // Robolectric's player plays only what it is told about: here, every video, for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StorySeed.signUp("Author");
        spaceId = StorySeed.createSpace("Beach");
        story = StorySeed.createStory(Set.of(spaceId));
        StorySeed.api().postComment("first", story.getID(), spaceId);
        StorySeed.api().postComment("second", story.getID(), spaceId);
    }

    private StoryActivity open(String storyId) {
        return open(storyId, 6);
    }

    private StoryActivity open(String storyId, int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryActivity.class)
                .putExtra("storehouse.story.id", storyId).putExtra("storehouse.space.id", spaceId);
        StoryActivity screen = (StoryActivity) AppHost.open(intent);
        // the seeded story: the header and five rows: two block images, the text, the image/video grid, the block video
        assertTrue(AppHost.waitFor(() -> recycler(screen).getAdapter().getItemCount() == rows, 60000));
        return screen;
    }

    /** Where a video row caches its video, by the element's index. */
    private File cached(int element) {
        StorehouseVideo video = (StorehouseVideo) story.getElements().get(element).getContent().getMedia();
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), HashUtil.sha1(video.getPreferredRepresentation().getUrl()) + ".mp4");
    }

    private static RecyclerView recycler(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler_view);
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = recycler(screen);
        list.scrollToPosition(position);
        assertTrue(AppHost.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(position) != null;
        }, 5000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Menu bottomMenu(Activity screen) {
        return new Menu(((Toolbar) screen.findViewById(R.id.story_bottomToolbar)).getMenu());
    }

    /** Cover, title, the text with its styles, the media rows and the comment count. */
    @Test
    public void readsStory() {
        StoryActivity screen = open(story.getID());
        assertEquals("A walk", ((TextView) row(screen, 0).findViewById(R.id.title)).getText().toString());
        ImageView cover = (ImageView) row(screen, 0).findViewById(R.id.header_background);
        assertTrue(AppHost.waitFor(() -> cover.getDrawable() != null, 5000));
        TextView text = (TextView) row(screen, 3).findViewById(R.id.text_uneditable);
        Spanned styled = (Spanned) text.getText();
        assertEquals("Hello bold world", styled.toString());
        StyleSpan[] bold = styled.getSpans(6, 10, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(6, styled.getSpanStart(bold[0]));
        assertEquals(Typeface.ITALIC, styled.getSpans(11, 16, StyleSpan.class)[0].getStyle());
        assertNotNull(row(screen, 4).findViewById(R.id.item_video));
        assertNotNull(row(screen, 5).findViewById(R.id.item_video));
        // the comment count, once fetched, is drawn onto a copy of the comments icon
        assertTrue(AppHost.waitFor(() -> ((BitmapDrawable) bottomMenu(screen).item(R.id.menu_story_comments).getIcon()).getBitmap().isMutable(), 5000));
    }

    /** The bottom toolbar favourites and unfavourites, then shows what the server says. */
    @Test
    public void favouritesAndUnfavourites() throws Exception {
        StoryActivity screen = open(story.getID());
        Menu menu = bottomMenu(screen);
        menu.click(R.id.menu_story_favorite);
        assertTrue(AppHost.waitFor(() -> menu.item(R.id.menu_story_unfavorite).isVisible(), 5000));
        assertTrue(StorySeed.api().fetchStory(story.getID()).isFavoritedByCurrentUser());
        menu.click(R.id.menu_story_unfavorite);
        assertTrue(AppHost.waitFor(() -> menu.item(R.id.menu_story_favorite).isVisible(), 5000));
        assertFalse(StorySeed.api().fetchStory(story.getID()).isFavoritedByCurrentUser());
    }

    /** "Delete" asks first, and only the confirm deletes and closes the screen. */
    @Test
    public void deletesMyStoryAfterConfirm() throws Exception {
        StoryActivity screen = open(story.getID());
        shadowOf(screen).clickMenuItem(R.id.menu_story_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(screen.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        try {
            StorySeed.api().fetchStory(story.getID());
            fail("the story is still there");
        } catch (APIException expected) {
        }
    }

    /** "Remove from space" takes the story out of the space and closes the screen. */
    @Test
    public void removesStoryFromSpace() throws Exception {
        StoryActivity screen = open(story.getID());
        assertTrue(AppHost.waitFor(() -> shadowOf(screen).getOptionsMenu() != null
                && shadowOf(screen).getOptionsMenu().findItem(R.id.menu_story_removeFromSpace).isVisible(), 5000));
        shadowOf(screen).clickMenuItem(R.id.menu_story_removeFromSpace);
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        try {
            StorySeed.api().fetchStoryInSpace(story.getID(), spaceId);
            fail("the story is still in the space");
        } catch (APIException expected) {
        }
        assertNotNull(StorySeed.api().fetchStory(story.getID()));
    }

    /** An image opens the zoom pager at itself; a video's page there opens the player. */
    @Test
    public void opensImagesAndVideosFullScreen() {
        StoryActivity screen = open(story.getID());
        row(screen, 2).findViewById(R.id.item_image).performClick();
        Intent zoom = AppHost.nextStarted(screen, 2000);
        assertEquals(StorehouseImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        List<?> items = (List<?>) zoom.getSerializableExtra("storehouse.images.list.extra");
        // the cover and both block images, up to the text
        assertEquals(3, items.size());
        Activity pager = AppHost.open(zoom);
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.imageZoom_viewPager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(2, viewPager.getCurrentItem());
        // the pages show the images themselves, fetched at screen size
        assertTrue(AppHost.waitFor(() -> ((ImageView) viewPager.getChildAt(0).findViewById(R.id.zoom)).getDrawable() != null, 5000));

        row(screen, 5).findViewById(R.id.item_video).performClick();
        Activity videoPager = AppHost.open(AppHost.nextStarted(screen, 2000));
        ViewPager videoPages = (ViewPager) videoPager.findViewById(R.id.imageZoom_viewPager);
        // the list runs from the grid after the text: image three, video one, video two (tapped)
        assertEquals(2, videoPages.getCurrentItem());
        View poster = videoPages.getChildAt(0).findViewById(R.id.zoom);
        for (int i = 0; !poster.hasOnClickListeners(); i++) {
            poster = videoPages.getChildAt(i).findViewById(R.id.zoom);
        }
        poster.performClick();
        Intent player = AppHost.nextStarted(videoPager, 2000);
        assertEquals(VideoRenderingActivity.class.getName(), player.getComponent().getClassName());
        assertNotNull(player.getSerializableExtra("video.url.extra"));
    }

    /** A video row shown on screen fetches its video into the cache to play it in place. */
    @Test
    public void playsVideosInline() throws Exception {
        StoryActivity screen = open(story.getID());
        File cached = cached(5);
        row(screen, 5);
        assertTrue(AppHost.waitFor(() -> cached.length() == StorySeed.VIDEO.length, 10000));
        assertArrayEquals(StorySeed.VIDEO, Files.readAllBytes(cached.toPath()));
    }

    /**
     * In a space's timeline, a tile whose story has a video cover plays that video in place;
     * its holder starts a player when the screen comes back after a pause, as the timeline asks.
     */
    @Test
    public void playsCoverVideosInlineInTimeline() throws Exception {
        StorehouseStory videoStory = StorySeed.createStory(Set.of(spaceId), StorySeed.video(StorySeed.mediaHost() + "cover.mp4", StorySeed.mediaHost() + "cover.jpg"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<SpacesTimelineActivity> timeline = Robolectric.buildActivity(SpacesTimelineActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpacesTimelineActivity.class).putExtra("intent-extra-spaceId", spaceId)).setup();
        RecyclerView tiles = (RecyclerView) timeline.get().findViewById(R.id.spaces_timeline_recyclerView);
        assertTrue(AppHost.waitFor(() -> tiles.getAdapter().getItemCount() > 1 && tiles.getChildCount() > 1, 10000));
        timeline.pause().resume();
        DataSource cover = DataSource.toDataSource(((StorehouseVideo) videoStory.getCoverMedia().getMedia()).getUrl());
        assertTrue(AppHost.waitFor(() -> players.stream().anyMatch(p -> cover.equals(p.getDataSource())), 10000));
    }

    /** A link to a story in another story's text opens that story. */
    @Test
    public void followsStoryLinkInText() throws Exception {
        Map<String, Object> linking = new HashMap<>(Map.of("cover_media", Map.of("type", "image", "id", story.getCoverMedia().getID()),
                "elements", List.of(Map.of("content", Map.of("type", "text", "text", Map.of("plain_text", "see " + story.getUrl(),
                        "text_style", "body", "alignment", "left")), "grid_size", Map.of("width", 6, "height", 2), "layout_type", "block"))));
        StoryActivity screen = open(StorySeed.api().createStory(linking, Set.of(spaceId)).getID(), 2);
        TextView text = (TextView) row(screen, 1).findViewById(R.id.text_uneditable);
        ((Spanned) text.getText()).getSpans(4, 5, ClickableSpan.class)[0].onClick(text);
        Intent next = AppHost.nextStarted(screen, 2000);
        assertEquals(story.getID(), next.getStringExtra("storehouse.story.id"));
        StoryActivity linked = (StoryActivity) AppHost.open(next);
        assertTrue(AppHost.waitFor(() -> recycler(linked).getAdapter().getItemCount() == 6, 60000));
    }

    /** A Toolbar menu, clicked as the toolbar dispatches a tap. */
    private static final class Menu {
        private final android.view.Menu menu;

        Menu(android.view.Menu menu) {
            this.menu = menu;
        }

        android.view.MenuItem item(int id) {
            return menu.findItem(id);
        }

        void click(int id) {
            menu.performIdentifierAction(id, 0);
        }
    }
}
