/*
 * Tests a space's settings screen. The screen is opened either directly with the space as an extra
 * or from the space timeline's menu. Preferences are tapped the way a finger taps them, through
 * the rows of the fragment's list. Each saved change sets result code 7998 with the updated space
 * in the result intent; returned() waits for that result and reads it. The tests compare the
 * returned space with what the backend holds. Seed signs users up and in, and the space belongs to
 * whoever was signed in when it was created. The last steps hand a screen's result intent to the
 * screen that started it, to check that the edited space travels back.
 */
package com.elsanor.activities.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.spaces.settings.SpaceSettingsActivity;
import com.elsanor.activities.spaces.settings.SpaceSettingsEditDetailsActivity;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.template.SpaceTemplate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A space's settings as member and as owner, and editing its details. */
@RunWith(RobolectricTestRunner.class)
public class SpaceSettingsActivityTest extends BackendTest {

    private static PreferenceFragment fragment(Activity screen) {
        // Polls until the preference fragment is attached at the content root, and fails after
        // 5000 ms if it never attaches.
        assertTrue(AppHost.waitFor(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) != null, 5000));
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the fragment's list, as a finger would. */
    private static void tap(Activity screen, String key) {
        PreferenceFragment fragment = fragment(screen);
        // The fragment's list exists only once its view is built, so this waits for getView first.
        assertTrue(AppHost.waitFor(() -> fragment.getView() != null, 5000));
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Finds the preference's row by identity in the adapter and clicks it through
        // performItemClick, so the list's item-click path runs as it does for a real tap.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A preference that is absent has no row, so the test fails here instead of doing nothing.
        throw new AssertionError("no row for " + key);
    }

    private static Activity settingsOf(StorehouseSpace space) {
        // Only the data extra is given here. The timeline route adds a space id as well.
        return AppHost.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SpaceSettingsActivity.class)
                .putExtra("intent-extra-spaceData", space));
    }

    private static StorehouseSpace returned(Activity screen) {
        // Polls for up to 10 s for result code 7998, then returns the serialized space from
        // result-data-space. The code stays 7998 after the first change, so a later call can still
        // return the earlier space; callers poll for the value they changed.
        assertTrue(AppHost.waitFor(() -> shadowOf(screen).getResultCode() == 7998, 10000));
        return (StorehouseSpace) shadowOf(screen).getResultIntent().getSerializableExtra("result-data-space");
    }

    @Test
    public void aMemberSeesOnlyTheCommonSettingsAndTurnsNotificationsOff() throws Exception {
        // The first account is invited. The second account, signed in last, creates the space.
        String member = Seed.signUp("Mia");
        Seed.signUp("Ned");
        StorehouseSpace space = Seed.space("Band");
        Seed.api().inviteUsers(List.of(member), space.getID());
        // The invited account logs in and joins, so the settings below are opened as a member.
        Seed.logIn("Mia");
        Seed.api().joinSpace(space.getID());

        // The space is fetched as the member, so it carries the member's flags.
        Activity settings = settingsOf(Seed.api().fetchSpaceByID(space.getID()));
        // An owner-only key has no preference for a member.
        assertNull(fragment(settings).findPreference("pref_settings_space_owner_allowComments"));
        tap(settings, "pref_settings_space_common_receiveNotifications");
        // Both the space that the screen returned and the backend must show notifications off.
        assertFalse(returned(settings).isCurrentUserWantsNotifications());
        assertFalse(Seed.api().fetchSpaceByID(space.getID()).isCurrentUserWantsNotifications());
    }

    @Test
    public void theOwnerChangesTwoPermissionsAndTheTimelineGetsTheSpaceBack() throws Exception {
        Seed.signUp("Ola");
        StorehouseSpace space = Seed.space("Choir");
        // Opened with both the id and the data extras, so the timeline's space field starts
        // filled.
        Activity timeline = AppHost.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SpacesTimelineActivity.class)
                .putExtra("intent-extra-spaceId", space.getID()).putExtra("intent-extra-spaceData", space));
        shadowOf(timeline).clickMenuItem(com.elsanor.R.id.menu_spacesStories_spaceSettings);
        Intent open = AppHost.nextStarted(timeline, 2000);
        Activity settings = AppHost.open(open);

        tap(settings, "pref_settings_space_owner_allowComments");
        assertFalse(returned(settings).isMembersCanComment());
        // The second change starts from the space the first one returned, so both hold.
        tap(settings, "pref_settings_space_owner_membersCanInvite");
        // returned passes as soon as the code is 7998, which the first change already set. The
        // outer waitFor therefore repeats until the returned space also carries the second change.
        assertTrue(AppHost.waitFor(() -> returned(settings).isMembersCanInvite(), 10000));
        StorehouseSpace saved = Seed.api().fetchSpaceByID(space.getID());
        assertFalse(saved.isMembersCanComment());
        assertTrue(saved.isMembersCanInvite());

        // The timeline gets the settings screen's result intent as if that screen had finished,
        // and its space field must then show the saved permission.
        shadowOf(timeline).receiveResult(open, 7998, shadowOf(settings).getResultIntent());
        assertTrue(((SpacesTimelineActivity) timeline).space.isMembersCanInvite());
    }

    @Test
    public void theOwnerEditsTitleDescriptionAndCover() throws Exception {
        Seed.signUp("Eve");
        // members may invite and nothing else: each switch the other way from a new space's
        SpaceTemplate permissions = new SpaceTemplate(Seed.space("Old title"));
        permissions.setMembersCanInvite(true);
        permissions.setMembersCanPost(false);
        permissions.setMembersCanComment(false);
        permissions.setMembersCanAccessMembersList(false);
        // updateSpace returns a list; its first entry is taken as the updated space that the
        // settings screen opens with.
        StorehouseSpace space = Seed.api().updateSpace(permissions.toMap()).get(0);
        Activity settings = settingsOf(space);
        tap(settings, "pref_settings_space_owner_spaceDetails");
        // The details preference starts the edit-details activity instead of opening a dialog.
        Intent open = AppHost.nextStarted(settings, 2000);
        assertEquals(SpaceSettingsEditDetailsActivity.class.getName(), open.getComponent().getClassName());
        Activity details = AppHost.open(open);

        type(details, "pref_settings_space_owner_edit_title", "Choir 2027");
        // Each saved field refreshes the details screen's result, so returned gives the space
        // after the latest save.
        assertTrue(AppHost.waitFor(() -> "Choir 2027".equals(returned(details).getTitle()), 10000));
        type(details, "pref_settings_space_owner_edit_description", "We sing");
        // The description is saved as the space's summary.
        assertTrue(AppHost.waitFor(() -> "We sing".equals(returned(details).getSummary()), 10000));

        tap(details, "pref_settings_space_owner_edit_coverPhoto");
        Intent picker = AppHost.nextStarted(details, 2000);
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // This extra tells the picker what the image is for.
        assertEquals("select.for.space", picker.getStringExtra("select.image.for.settings.extra"));
        ArrayList<String> paths = new ArrayList<>(List.of("/uploads/cover.jpg"));
        // The reply carries a list with one path under the extra that the details screen reads.
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("imagePaths.responses.extra", paths));
        // endsWith, because the saved URL is checked only by its ending path.
        assertTrue(AppHost.waitFor(() -> returned(details).getCoverImageURL().endsWith("/uploads/cover.jpg"), 10000));

        StorehouseSpace saved = Seed.api().fetchSpaceByID(space.getID());
        assertEquals("Choir 2027", saved.getTitle());
        assertEquals("We sing", saved.getSummary());
        assertTrue(saved.getCoverImageURL().endsWith("/uploads/cover.jpg"));
        // the cover change keeps the permissions
        assertTrue(saved.isMembersCanInvite());
        assertFalse(saved.isMembersCanPost() || saved.isMembersCanComment() || saved.isMembersCanAccessMembersList());
        // The owner's settings screen passes the edited space on to the timeline.
        shadowOf(settings).receiveResult(open, 7998, shadowOf(details).getResultIntent());
        // Once it has received the details result, the settings screen's own result must hold the
        // edited title.
        assertEquals("Choir 2027", returned(settings).getTitle());
    }

    /** Opens the preference's text dialog, types the text and presses OK. */
    private static void type(Activity screen, String key, String text) {
        tap(screen, key);
        // tap has opened the dialog, so getDialog returns the dialog that is showing.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) fragment(screen).findPreference(key)).getDialog();
        ((EditText) dialog.findViewById(R.id.preference_editText_dialog_editText)).setText(text);
        // OK is pressed without andWait; callers poll returned for the saved value instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
