/*
 * Drives story creation end to end in Robolectric. An in-memory media library feeds
 * PhotoPickerActivity, the picker's result is passed to StoryCreationActivity, and the editor's
 * publish, discard and editing actions are checked against what the backend stores. setUpLibrary()
 * registers MediaLibrary under the media authority and must run before media(), which writes real
 * image files into a temporary folder and inserts them into that library. Most tests sign up a
 * fresh user with loggedIn(), create a space, open an editor with editorFor() and publish with
 * publish(), which returns the id of the first item in the space's timeline. Screens that one
 * activity starts are caught with AppHost.nextStarted, and their results are handed back by hand
 * with receiveResult.
 */
package com.elsanor.activities.storycreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.bean.StorehouseStory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Picking from the device, creating and publishing a story, and discarding a draft.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryCreationTest extends BackendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's media library: MediaStore's "files" table, queried with the app's own selection. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * An in-memory database (create(null)), so each provider instance starts empty and nothing
         * is kept between tests.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The columns are the MediaStore ones the picker reads, plus volume, which holds the
            // URI's volume name.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, date_added INTEGER,"
                    + " media_type INTEGER, mime_type TEXT, title TEXT, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String where = "volume = '" + uri.getPathSegments().get(0) + "' AND (" + selection + ")";
            return db.query("files", projection, where, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("volume", uri.getPathSegments().get(0));
            db.insert("files", null, values);
            // Returns the table URI unchanged rather than one for the new row; media() ignores the
            // return value.
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report 0 rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Null until setUpLibrary() runs, and media() needs it set.
     */
    private MediaLibrary library;

    /** Adds a file to the device and its media library; images are real JPEG or PNG pictures. */
    private File media(String name, String mime, int type, int durationMs, long added) throws Exception {
        return media(name, mime, type, durationMs, added, 64);
    }

    /**
     * Types 1 and 3 follow MediaStore's MEDIA_TYPE_IMAGE and MEDIA_TYPE_VIDEO. added is the
     * date_added value the picker orders by.
     */
    private File media(String name, String mime, int type, int durationMs, long added, int width) throws Exception {
        File file = folder.newFile(name);
        if (type == 1) {
            // width by 48 px with one red pixel; the width later tells pictures apart (cover.png
            // is 96, the rest 64).
            BufferedImage image = new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB);
            image.setRGB(3, 3, 0xff0000);
            // Only image/png is written as PNG. Any other image mime type, image/gif included,
            // gets JPEG bytes, so only its mime type and name mark c.gif as a GIF.
            ImageIO.write(image, mime.equals("image/png") ? "png" : "jpg", file);
        } else {
            // Non-images get a short fixed byte header rather than a playable file; the duration
            // column carries the video length.
            java.nio.file.Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("date_added", added);
        v.put("media_type", type);
        v.put("mime_type", mime);
        v.put("title", name);
        v.put("duration", durationMs);
        // The insert goes straight to the provider object, not through a ContentResolver.
        library.insert(Uri.parse("content://media/external/file"), v);
        return file;
    }

    /**
     * Waits up to 20000 ms for the application to be ready before using its API. The random
     * six-character suffix gives each sign-up a new e-mail address.
     */
    private StoreHouseAPI loggedIn() throws Exception {
        assertTrue(AppHost.waitFor(() -> ((StorehouseApplication) RuntimeEnvironment.getApplication()).isReady(), 20000));
        StoreHouseAPI api = StorehouseApplication.getServiceLocator().getApi();
        api.signUp("Erin", "secret1", "erin" + UUID.randomUUID().toString().substring(0, 6) + "@example.com", null);
        return api;
    }

    /** Opens the picker as the timeline's "new story" tile does, selects every row shown and returns the picker's result. */
    private Intent pick(int rowsExpected) throws Exception {
        return pick(rowsExpected, rowsExpected, new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("include.video", true).putExtra("cache.mode", true));
    }

    /**
     * Waits for exactly rowsExpected rows, so the row count checks which files the picker shows.
     * It then taps the selection panel of the first clicks rows, presses next and expects
     * RESULT_OK.
     */
    private Intent pick(int rowsExpected, int clicks, Intent intent) throws Exception {
        Activity picker = AppHost.open(intent);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == rowsExpected, 10000));
        for (int i = 0; i < clicks; i++) {
            grid.getChildAt(i).findViewById(R.id.topPanel).performClick();
        }
        picker.findViewById(R.id.next_button).performClick();
        assertTrue(AppHost.waitFor(picker::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private void setUpLibrary() {
        library = Robolectric.setupContentProvider(MediaLibrary.class, "media");
    }

    @Test
    public void pickPhotosAndShortVideosFromTheDevice() throws Exception {
        // The library comes first, so media() below has somewhere to insert.
        setUpLibrary();
        loggedIn();
        File first = media("a.jpg", "image/jpeg", 1, 0, 100);
        media("b.png", "image/png", 1, 0, 300);
        media("c.gif", "image/gif", 1, 0, 200);
        media("d.mp4", "video/mp4", 3, 12000, 400);
        media("e.mp4", "video/mp4", 3, 30000, 500);

        // Worked case: a (added 100), b (300) and d (400, 12000 ms) are kept, while c is a GIF and
        // e runs 30000 ms. The picker shows 3 rows in the order d, b, a, which puts video/mp4 at
        // index 0 and a.jpg at index 2.
        List<PhotoPickerActivity.PickedFile> picked = (List<PhotoPickerActivity.PickedFile>) pick(3).getSerializableExtra("file.responses.extra");
        // Newest first; GIFs and videos of 30 s or more are left out.
        assertEquals(3, picked.size());
        assertEquals("video/mp4", picked.get(0).getMimeType());
        assertEquals("image/jpeg", picked.get(2).getMimeType());
        // The picked file only has to end with a.jpg and hold the same bytes, so a copy in another
        // folder passes.
        assertTrue(picked.get(2).getFile().getName().endsWith("a.jpg"));
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(first.toPath()),
                java.nio.file.Files.readAllBytes(picked.get(2).getFile().toPath())));
    }

    /**
     * Seeds photos JPEGs added at 100, 101 and so on, picks them all, and opens the editor in
     * new-story mode for spaceId, which may be null. Returns once the story list holds more than
     * one item.
     */
    private Activity editorFor(StoreHouseAPI api, String spaceId, int photos) throws Exception {
        setUpLibrary();
        for (int i = 0; i < photos; i++) {
            media("p" + i + ".jpg", "image/jpeg", 1, 0, 100 + i);
        }
        ArrayList<?> files = (ArrayList<?>) pick(photos).getSerializableExtra("file.responses.extra");
        Intent story = new Intent(RuntimeEnvironment.getApplication(), StoryCreationActivity.class)
                .putExtra("content.array.extra", files).putExtra("new.story.mode", true).putExtra("spaceId.extra", spaceId);
        Activity editor = AppHost.open(story);
        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1, 10000));
        return editor;
    }

    @Test
    public void createAStoryFromPickedPhotosAndPublishItToASpace() throws Exception {
        StoreHouseAPI api = loggedIn();
        Map<String, Object> space = new HashMap<>();
        space.put("title", "Trips");
        StorehouseSpace trips = api.createSpace(space);
        Activity editor = editorFor(api, trips.getID(), 3);

        editor.findViewById(R.id.publish_button).performClick();
        assertTrue(AppHost.waitFor(editor::isFinishing, 20000));

        // Exactly one timeline item, so the story was posted once.
        List<StorehouseSpaceTimelineItem> items = api.fetchSpaceTimeline(trips.getID(), new ArrayList<>(), false, 20).getItems();
        assertEquals(1, items.size());
        StorehouseStory story = api.fetchStory(items.get(0).getResource().getID());
        // The first photo is the cover, the other two are elements; all were uploaded.
        assertEquals(2, story.getElements().size());
        // A URL starting with http marks media that were uploaded rather than left as local files.
        assertTrue(((StorehouseImage) story.getCoverMedia().getMedia()).getUrl().startsWith("http"));
        assertTrue(((StorehouseImage) story.getElements().get(1).getContent().getMedia()).getUrl().startsWith("http"));
    }

    @Test
    public void discardADraftAfterTheConfirm() throws Exception {
        StoreHouseAPI api = loggedIn();
        Activity editor = editorFor(api, null, 2);
        // After picking, the app's file-caches directory must hold files, and the discard has to
        // empty it.
        File cache = RuntimeEnvironment.getApplication().getDir("file-caches", 0);
        assertTrue(cache.list().length > 0);

        editor.findViewById(R.id.cancel_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cancel only asks; the editor must stay open until the positive button is pressed.
        assertFalse(editor.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> editor.isFinishing() && cache.list().length == 0, 10000));
        // The new user had no spaces, and the discard must not have created any.
        assertEquals(0, api.fetchSpaces().size());
    }

    private String publish(StoreHouseAPI api, Activity editor, String spaceId) throws Exception {
        editor.findViewById(R.id.publish_button).performClick();
        assertTrue(AppHost.waitFor(editor::isFinishing, 20000));
        List<StorehouseSpaceTimelineItem> items = api.fetchSpaceTimeline(spaceId, new ArrayList<>(), false, 20).getItems();
        // Null when the timeline comes back null or empty; otherwise the id of its first item.
        return items == null || items.isEmpty() ? null : items.get(0).getResource().getID();
    }

    private StorehouseSpace space(StoreHouseAPI api) throws Exception {
        Map<String, Object> space = new HashMap<>();
        space.put("title", "Trips");
        return api.createSpace(space);
    }

    private static int rows(Activity editor) {
        return ((RecyclerView) editor.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static com.elsanor.activities.story.StoryAdapter adapter(Activity editor) {
        return (com.elsanor.activities.story.StoryAdapter) ((RecyclerView) editor.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void editAnExistingStoryFromItsScreenAndPublishTheChange() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        String storyId = publish(api, editorFor(api, trips.getID(), 3), trips.getID());

        Activity story = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), com.elsanor.activities.story.StoryActivity.class)
                .putExtra("storehouse.story.id", storyId).putExtra("storehouse.space.id", trips.getID()));
        // Waits up to 10000 ms for the options menu to exist with its edit item visible before
        // clicking that item.
        assertTrue(AppHost.waitFor(() -> shadowOf(story).getOptionsMenu() != null
                && shadowOf(story).getOptionsMenu().findItem(R.id.menu_story_edit).isVisible(), 10000));
        shadowOf(story).clickMenuItem(R.id.menu_story_edit);
        // The editor is opened from the intent the story screen started, not from one built by
        // hand.
        Activity editor = AppHost.open(AppHost.nextStarted(story, 5000));
        assertTrue(AppHost.waitFor(() -> rows(editor) > 1, 10000));
        int before = rows(editor);

        // Add one more photo from the gallery (the gallery button).
        editor.findViewById(R.id.story_import_picture).performClick();
        // The intent to the picker is kept so that the picked result can later be delivered
        // against it.
        Intent toPicker = AppHost.nextStarted(editor, 5000);
        // q.jpg is added at 999, newer than p0 to p2, so it becomes the first row.
        media("q.jpg", "image/jpeg", 1, 0, 999);
        // The library now holds p0, p1, p2 and q, four rows that are all selected; only the first,
        // q.jpg, is kept in the result handed back to the editor.
        Intent picked = pick(4);
        List<?> all = (List<?>) picked.getSerializableExtra("file.responses.extra");
        picked.putExtra("file.responses.extra", new ArrayList<>(all.subList(0, 1)));
        shadowOf(editor).receiveResult(toPicker, Activity.RESULT_OK, picked);
        assertTrue(AppHost.waitFor(() -> rows(editor) > before, 10000));

        assertEquals(storyId, publish(api, editor, trips.getID()));
        // Worked count: 3 photos made a cover and 2 elements, and the added photo brings the
        // elements to 3.
        assertEquals(3, api.fetchStory(storyId).getElements().size());
    }

    @Test
    public void addACameraPhotoAndAHeaderText() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        Activity editor = editorFor(api, trips.getID(), 2);
        int before = rows(editor);
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent resolves
        // in the shadow package manager.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The public Pictures directory is created beforehand, so that a capture output file under
        // it can be written.
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();

        editor.findViewById(R.id.story_take_picture).performClick();
        Intent capture = AppHost.nextStarted(editor, 5000);
        Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The test writes the photo to EXTRA_OUTPUT itself and returns an empty result intent, so
        // the editor must read the photo from the output path.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(AppHost.waitFor(() -> rows(editor) > before, 10000));

        editor.findViewById(R.id.story_add_text).performClick();
        // The dialog of text types; header_text chooses a header text.
        android.app.Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(R.id.header_text).performClick();
        // before + 1: one row for the camera photo and one for the header text.
        assertTrue(AppHost.waitFor(() -> rows(editor) > before + 1, 10000));

        StorehouseStory story = api.fetchStory(publish(api, editor, trips.getID()));
        // The picked photo, the camera's photo (uploaded) and the header text.
        assertEquals(3, story.getElements().size());
        assertTrue(((StorehouseImage) story.getElements().get(1).getContent().getMedia()).getUrl().startsWith("http"));
        assertEquals("header", ((com.elsanor.core.data.bean.StorehouseText) story.getElements().get(2).getContent().getMedia()).getTextStyle());
    }

    @Test
    public void aFailedUploadPublishesNothingAndKeepsTheEditorOpen() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        Activity editor = editorFor(api, trips.getID(), 2);
        // Deleting the cached picks leaves the editor nothing to upload.
        for (File f : RuntimeEnvironment.getApplication().getDir("file-caches", 0).listFiles()) {
            f.delete();
        }
        editor.findViewById(R.id.publish_button).performClick();
        // waitFor must return false: the editor does not finish within 10000 ms.
        assertFalse(AppHost.waitFor(editor::isFinishing, 10000));
        List<StorehouseSpaceTimelineItem> items = api.fetchSpaceTimeline(trips.getID(), new ArrayList<>(), false, 20).getItems();
        // A null timeline and an empty one both count as nothing published.
        assertTrue(items == null || items.isEmpty());
    }

    @Test
    public void changeTheCover() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        Activity editor = editorFor(api, trips.getID(), 2);
        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.recycler_view);
        // Row 0 holds the cover header; tapping its background opens a picker asking for a single
        // picture.
        rows.getChildAt(0).findViewById(R.id.header_background).performClick();
        Intent toPicker = AppHost.nextStarted(editor, 5000);
        assertTrue(toPicker.getBooleanExtra("single.selection", false));
        // cover.png is 96 px wide against 64 for p0 and p1, and it is added at 999, so it is the
        // newest row.
        media("cover.png", "image/png", 1, 0, 999, 96);
        // The picker shows three rows, p0, p1 and cover.png, and the single click selects the
        // first, cover.png. The picker opens from the editor's own intent, so it sees
        // single.selection.
        shadowOf(editor).receiveResult(toPicker, Activity.RESULT_OK, pick(3, 1, toPicker));
        // A width of 96 shows that the adapter's cover is now the new picture.
        assertTrue(AppHost.waitFor(() -> ((StorehouseImage) adapter(editor).getStory().getCoverMedia().getMedia()).getSize().getWidth() == 96, 10000));

        StorehouseStory story = api.fetchStory(publish(api, editor, trips.getID()));
        assertEquals(96, (int) ((StorehouseImage) story.getCoverMedia().getMedia()).getSize().getWidth());
        // Two picked photos made a cover and one element; replacing the cover adds no element.
        assertEquals(1, story.getElements().size());
    }

    /** A new user lands in onboarding, picks photos, makes a first story and reaches sharing. */
    @Test
    public void firstRunOnboardingMakesAndSharesTheFirstStory() throws Exception {
        setUpLibrary();
        assertTrue(AppHost.waitFor(() -> ((StorehouseApplication) RuntimeEnvironment.getApplication()).isReady(), 20000));
        StoreHouseAPI api = StorehouseApplication.getServiceLocator().getApi();
        // Marks the newly signed-up user as on first run, which the next lines check makes
        // LaunchActivity start onboarding.
        com.elsanor.activities.ftue.FirstRunPrefs.refreshFirstRun(RuntimeEnvironment.getApplication(),
                api.signUp("Finn", "secret1", "finn" + UUID.randomUUID().toString().substring(0, 6) + "@example.com", null));
        media("f1.jpg", "image/jpeg", 1, 0, 1);
        media("f2.jpg", "image/jpeg", 1, 0, 2);

        Activity launch = AppHost.open(new Intent().setClassName("com.elsanor", com.elsanor.LaunchActivity.class.getName()));
        Activity ftue = AppHost.open(AppHost.nextStarted(launch, 5000));
        assertEquals(com.elsanor.activities.ftue.FirstTimeUserExperienceActivity.class, ftue.getClass());
        ftue.findViewById(R.id.ftue_choosePhotosButton).performClick();
        Intent toPicker = AppHost.nextStarted(ftue, 5000);
        // Both photos are picked, through a picker opened from onboarding's own intent.
        shadowOf(ftue).receiveResult(toPicker, Activity.RESULT_OK, pick(2, 2, toPicker));

        Intent toEditor = AppHost.nextStarted(ftue, 5000);
        Activity editor = AppHost.open(toEditor);
        assertTrue(AppHost.waitFor(() -> rows(editor) > 1, 10000));
        editor.findViewById(R.id.publish_button).performClick();
        assertTrue(AppHost.waitFor(editor::isFinishing, 20000));
        // The editor's result code and intent are handed back to onboarding by hand; onboarding
        // must then start sharing.
        shadowOf(ftue).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        Intent toSharing = AppHost.nextStarted(ftue, 5000);
        assertEquals(com.elsanor.activities.story.sharing.StorySharingActivity.class.getName(), toSharing.getComponent().getClassName());
        StorehouseStory shared = (StorehouseStory) toSharing.getSerializableExtra("intent-extra_story");
        // Two photos give a cover and one element.
        assertEquals(1, api.fetchStory(shared.getID()).getElements().size());
        // After the first story is made, the first-run flag must be off.
        assertFalse(com.elsanor.activities.ftue.FirstRunPrefs.isFirstRun(ftue));
        // No assertion follows, so this step checks only that the sharing screen opens with the
        // intent onboarding built.
        AppHost.open(toSharing);
    }

    /** The shake: the phone's accelerometer re-lays out the elements with MagicLayout. */
    @Test
    public void shakeToReLayout() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the editor opens, so it already exists when the editor
        // looks for sensors.
        shadowOf(sensors).addSensor(accelerometer);
        Activity editor = editorFor(api, trips.getID(), 3);

        // A resting gravity of 9.81 m/s² on z, then a 30 m/s² spike, then rest again.
        for (float g : new float[] {9.81f, 30f, 9.81f}) {
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, g}).build());
        }
        // Waits until every element in the adapter has the layout type grid.
        assertTrue(AppHost.waitFor(() -> adapter(editor).getElements().stream().allMatch(e -> "grid".equals(e.getLayoutType())), 10000));

        StorehouseStory story = api.fetchStory(publish(api, editor, trips.getID()));
        // Picked photos start as 3x3 blocks; the shake gives them grid cells.
        assertEquals("grid", story.getElements().get(0).getLayoutType());
        assertEquals("grid", story.getElements().get(1).getLayoutType());
    }

    /** The element views on screen, in story order. */
    private static List<View> elements(Activity editor) {
        List<View> found = new ArrayList<>();
        // Only rows the RecyclerView has laid out are its children, so elements off screen are not
        // returned; rows without an item_view_holder add nothing.
        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.ViewGroup cells = (android.view.ViewGroup) rows.getChildAt(i).findViewById(R.id.item_view_holder);
            for (int j = 0; cells != null && j < cells.getChildCount(); j++) {
                found.add(cells.getChildAt(j));
            }
        }
        return found;
    }

    /** Tap an image, crop it with the system's crop screen, tap another and delete it. */
    @Test
    public void cropOneElementAndDeleteAnother() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        String storyId = publish(api, editorFor(api, trips.getID(), 3), trips.getID());
        // The editor is opened with only the published story's id, without new-story mode.
        Activity editor = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), StoryCreationActivity.class).putExtra("storehouse.story.id", storyId));
        assertTrue(AppHost.waitFor(() -> elements(editor).size() > 0, 10000));
        View overlay = editor.findViewById(R.id.overlay_holder);

        elements(editor).get(0).performClick();
        overlay.findViewById(R.id.crop_button).performClick();
        Intent crop = AppHost.nextStarted(editor, 10000);
        // The editor must start the crop action; the test then writes a 30 by 30 picture to that
        // intent's EXTRA_OUTPUT path.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropped", true));
        assertTrue(AppHost.waitFor(() -> url(adapter(editor).getElements().get(0).getContent()).equals("file://" + output.getPath()), 10000));

        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.recycler_view);
        // Scrolls to the last row so its element view exists and can be tapped.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        assertTrue(AppHost.waitFor(() -> rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1) != null, 5000));
        List<View> shown = elements(editor);
        shown.get(shown.size() - 1).performClick();
        overlay.findViewById(R.id.delete_button).performClick();
        // 3 photos gave a cover and 2 elements, so deleting one leaves 1.
        assertTrue(AppHost.waitFor(() -> adapter(editor).getElements().size() == 1, 5000));

        assertEquals(storyId, publish(api, editor, trips.getID()));
        StorehouseStory story = api.fetchStory(storyId);
        assertEquals(1, story.getElements().size());
        // The remaining element is 30 px wide, so it is the cropped one, not the deleted one.
        assertEquals(30, (int) ((StorehouseImage) story.getElements().get(0).getContent().getMedia()).getSize().getWidth());
    }

    /**
     * The first element whose text field is visible, that is, the text being edited; null when no
     * field is visible.
     */
    private static android.widget.EditText editing(Activity editor) {
        for (View cell : elements(editor)) {
            View field = cell.findViewById(R.id.text_editable);
            if (field != null && field.getVisibility() == View.VISIBLE) {
                return (android.widget.EditText) field;
            }
        }
        return null;
    }

    /** The text added after the picked photo, as publishing would send it. */
    private static com.elsanor.core.data.bean.StorehouseText addedText(Activity editor) {
        // Index 1: with two picked photos, the first becomes the cover and the other is element 0,
        // so the added text is element 1.
        return (com.elsanor.core.data.bean.StorehouseText) adapter(editor).getElements().get(1).getContent().getMedia();
    }

    /** Editing a text: type a new text, then tap it and centre it. */
    @Test
    public void editATextAndItsAlignment() throws Exception {
        StoreHouseAPI api = loggedIn();
        StorehouseSpace trips = space(api);
        Activity editor = editorFor(api, trips.getID(), 2);
        editor.findViewById(R.id.story_add_text).performClick();
        // normal_text in the type dialog chooses an ordinary text rather than a header.
        ShadowDialog.getLatestDialog().findViewById(R.id.normal_text).performClick();
        // The editor scrolls to the new text and opens it for typing 750 ms later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(AppHost.waitFor(() -> editing(editor) != null, 5000));
        editing(editor).setText("We walked to the lake.");
        // done_button ends typing, and the typed text must then be the element's plain text.
        editor.findViewById(R.id.header_controls_holder).findViewById(R.id.done_button).performClick();
        assertTrue(AppHost.waitFor(() -> editing(editor) == null && "We walked to the lake.".equals(addedText(editor).getPlainText()), 5000));

        View text = null;
        // Keeps the last cell that holds a text field, which is the added text.
        for (View cell : elements(editor)) {
            if (cell.findViewById(R.id.text_editable) != null) {
                text = cell;
            }
        }
        text.performClick();
        editor.findViewById(R.id.overlay_holder).findViewById(R.id.text_align_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.center_text).performClick();
        assertTrue(AppHost.waitFor(() -> "center".equals(addedText(editor).getAlignment()), 5000));

        StorehouseStory story = api.fetchStory(publish(api, editor, trips.getID()));
        com.elsanor.core.data.bean.StorehouseText written = (com.elsanor.core.data.bean.StorehouseText) story.getElements().get(1).getContent().getMedia();
        assertEquals("We walked to the lake.", written.getPlainText());
        assertEquals("center", written.getAlignment());
    }

    private static android.view.MotionEvent touch(int action, int[] at) {
        return android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), action, at[0], at[1], 0);
    }

    /**
     * Screen coordinates of the view's centre; for example, a view at 0, 100 sized 360 by 200
     * gives 180, 200.
     */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * Casts the content's media to an image, so it suits only image contents.
     */
    private static String url(com.elsanor.core.data.bean.StorehouseContent content) {
        return ((StorehouseImage) content.getMedia()).getUrl();
    }

    /** The drag: hold a selected photo, drag it onto the cover, and the two swap places. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h1400dp")
    public void dragAPhotoOntoTheCover() throws Exception {
        // The tall 360 by 1400 dp screen from Config lets the cover row and the first photo rows
        // be laid out together, so all of them have screen positions for the touches below.
        StoreHouseAPI api = loggedIn();
        Activity editor = editorFor(api, null, 3);
        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.recycler_view);
        com.elsanor.activities.story.StoryAdapter adapter = (com.elsanor.activities.story.StoryAdapter) rows.getAdapter();
        // Both URLs are read before the drag, so the swap can be checked in both directions.
        String cover = url(adapter.getStory().getCoverMedia());
        String first = url(adapter.getElements().get(0).getContent());

        View photo = elements(editor).get(0);
        photo.performClick();
        // The photo is selected first, and its edit border must show before the press.
        assertTrue(AppHost.waitFor(() -> photo.findViewById(R.id.border_edit_mode).getVisibility() == View.VISIBLE, 5000));
        // Events go to the decor view, so they pass through the whole view tree, as a real touch
        // would.
        View window = editor.getWindow().getDecorView();
        int[] from = centre(photo.findViewById(R.id.over_image_drag_detector));
        window.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, from));
        // Holding for 800 ms at the same point turns the press into a drag, as in
        // LayoutGesturesTest.
        Thread.sleep(800);
        window.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, from));
        // The drop point is the centre of the cover header in row 0.
        int[] to = centre(rows.getChildAt(0).findViewById(R.id.header_background));
        window.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, to));
        window.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, to));

        assertTrue(AppHost.waitFor(() -> first.equals(url(adapter.getStory().getCoverMedia())), 5000));
        assertEquals(cover, url(adapter.getElements().get(0).getContent()));
        // The content stays on screen: the holders keep only the floating copy, and lose it on release.
        assertTrue(rows.isShown());
    }
}
