/*
 * Drives the story sharing screen and the comments screen through their views, then checks both
 * the intents those screens start and what the backend holds afterwards. Before each test, seed()
 * creates a user, two spaces and one story placed only in the first space, so Garden always starts
 * with the story and Kitchen without it. The sharing tests open StorySharingActivity through
 * share(). The comment tests post comments through the API first and then open
 * ViewCommentsActivity through comments(), which waits for the list to reach an exact size. row()
 * and contains() find a list row by the exact text it shows, and serverComments() reads the
 * comments back in the order the server returns them. The last test calls TextModifierUtils
 * directly, with no screen.
 */
package com.elsanor.activities.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.R;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.activities.story.comments.ViewCommentsActivity;
import com.elsanor.activities.story.sharing.StorySharingActivity;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.utils.TextModifierUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a story, and its comments, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StorySharingAndCommentsTest extends BackendTest {

    private String username;
    /**
     * The only space the story is created in, and the space whose comments the comment screen
     * shows.
     */
    private String spaceId;
    /**
     * Starts without the story; the sharing test posts the story here and then withdraws it.
     */
    private String otherSpaceId;
    private StorehouseStory story;

    @Before
    public void seed() throws Exception {
        username = StorySeed.signUp("Writer").getUsername();
        spaceId = StorySeed.createSpace("Garden");
        otherSpaceId = StorySeed.createSpace("Kitchen");
        story = StorySeed.createStory(Set.of(spaceId));
    }

    /**
     * false opens the buttons for sharing outside the app, true opens the list of the user's
     * spaces; the story itself travels as an extra.
     */
    private Activity share(boolean toSpace) {
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), StorySharingActivity.class)
                .putExtra("intent-extra_story", story).putExtra("intent-extra_shareToSpace", toSpace));
    }

    /**
     * Clicks a share button and expects the screen to start a chooser within 2000 ms. Returns the
     * intent wrapped in the chooser's EXTRA_INTENT, which is what the tests check.
     */
    private static Intent chosen(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Intent chooser = AppHost.nextStarted(screen, 2000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Copy the short URL, open it, and send it by SMS, e-mail or any app. */
    @Test
    public void sharesOutsideTheApp() {
        Activity screen = share(false);
        String url = story.getShortURL();
        // The icon copies the link, checked through the clipboard; the link text opens it, checked
        // through the data of the next started intent.
        screen.findViewById(R.id.storySharing_traditional_webLinkIcon).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.findViewById(R.id.storySharing_traditional_webLink).performClick();
        assertEquals(url, AppHost.nextStarted(screen, 2000).getDataString());
        Intent sms = chosen(screen, R.id.storySharing_traditional_messageButton);
        assertEquals("smsto", sms.getData().getScheme());
        // Each channel puts its own marker on the URL: ?s=m for messages, ?s=e for e-mail and none
        // for the generic share. With a URL U, the SMS body is "A walk U?s=m".
        assertEquals("A walk " + url + "?s=m", sms.getStringExtra("sms_body"));
        Intent mail = chosen(screen, R.id.storySharing_traditional_emailButton);
        // startsWith leaves the rest of the mailto string unchecked. The space in the subject
        // becomes %20, and the body is the URL plus its marker, run through Uri.encode.
        assertTrue(mail.getDataString().startsWith("mailto:?subject=A%20walk&body=" + android.net.Uri.encode(url + "?s=e")));
        Intent any = chosen(screen, R.id.storySharing_traditional_shareButton);
        assertEquals(Intent.ACTION_SEND, any.getAction());
        assertEquals("A walk " + url, any.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A space's row posts the story there, and a second tap withdraws it; a space that holds the story starts switched on. */
    @Test
    public void postsToMySpacesAndWithdraws() throws Exception {
        Activity screen = share(true);
        RecyclerView spaces = (RecyclerView) screen.findViewById(R.id.storySharing_shareToSpace_recyclerView);
        // Rows are matched on their whole text, so the Garden and Kitchen rows cannot be confused.
        View kitchen = row(spaces, "Kitchen");
        kitchen.performClick();
        // The tap is checked on the backend, not on the row's switch; waitFor is given 5000 ms for
        // the story to show up in Kitchen.
        assertTrue(AppHost.waitFor(() -> inSpace(otherSpaceId), 5000));
        // Looked up again instead of reusing kitchen, since a RecyclerView may rebind or replace
        // its row views after the data changes.
        row(spaces, "Kitchen").performClick();
        assertTrue(AppHost.waitFor(() -> !inSpace(otherSpaceId), 5000));
        // Withdrawing from Kitchen must leave Garden untouched.
        assertTrue(inSpace(spaceId));
        // Garden already held the story, so its row starts switched on and a tap withdraws it.
        row(spaces, "Garden").performClick();
        assertTrue(AppHost.waitFor(() -> !inSpace(spaceId), 5000));
    }

    /**
     * Any APIException from the fetch counts as the story being absent, so a backend failure also
     * reads as not in the space.
     */
    private boolean inSpace(String space) {
        try {
            StorySeed.api().fetchStoryInSpace(story.getID(), space);
            return true;
        } catch (APIException e) {
            return false;
        }
    }

    /** The row of the list whose text view shows the text, once the list shows it. */
    private static View row(RecyclerView list, String text) {
        // A one-element array, because the lambda can only assign into a variable that is
        // effectively final.
        View[] found = new View[1];
        assertTrue(AppHost.waitFor(() -> {
            // Measuring and laying out at exactly 480 by 2000 px on every poll makes the
            // RecyclerView create and bind its rows, which it does only in a layout pass; without
            // this the list may have no children to search.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            // There is no break, so if several rows match, the last one in child order is
            // returned.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (contains(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 5000));
        // This is the row's own root view, a direct child of the list, so callers can look up the
        // row's buttons by id.
        return found[0];
    }

    /**
     * Depth-first search for a TextView, or a subclass such as EditText, whose whole text equals
     * the string; partial matches do not count.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (contains(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the comments of the story in Garden and waits up to 60000 ms until the adapter holds
     * exactly expected items, so a count that overshoots also fails.
     */
    private ViewCommentsActivity comments(int expected) {
        ViewCommentsActivity screen = (ViewCommentsActivity) AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ViewCommentsActivity.class)
                .putExtra("intent-extra_storyId", story.getID()).putExtra("intent-extra_spaceId", spaceId));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.viewComments_recyclerView);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == expected, 60000));
        return screen;
    }

    private List<StorehouseStoryComment> serverComments() throws Exception {
        // Each timeline item's resource is cast to a comment and kept in the server's order; the
        // tests index into that order.
        StorehouseSpaceTimeline timeline = StorySeed.api().fetchSpaceComments(spaceId, story.getID(), new ArrayList<>(), false, 100);
        List<StorehouseStoryComment> out = new ArrayList<>();
        timeline.getItems().forEach(item -> out.add((StorehouseStoryComment) item.getResource()));
        return out;
    }

    /** Every comment shows, though the server sends them 30 at a time. */
    @Test
    public void readsCommentsPaged() throws Exception {
        // 32 comments is two more than one page of 30, so the list can only reach 32 if more than
        // one page is loaded.
        for (int i = 1; i <= 32; i++) {
            StorySeed.api().postComment("comment " + i, story.getID(), spaceId);
        }
        ViewCommentsActivity screen = comments(32);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.viewComments_recyclerView);
        // row() matches whole text, so "comment 10" to "comment 19" cannot pass for "comment 1".
        assertTrue(contains(row(list, "comment 1"), "comment 1"));
    }

    /** Blank text cannot be posted; a reply starts with the @mention and posts with it. */
    @Test
    public void commentsAndRepliesWithMention() throws Exception {
        StorySeed.api().postComment("hello", story.getID(), spaceId);
        ViewCommentsActivity screen = comments(1);
        EditText input = (EditText) screen.findViewById(R.id.viewComments_newComment_commentEditText);
        View post = screen.findViewById(R.id.viewComments_newComment_postCommentButton);
        // Three spaces have a length of 3, so a disabled button shows that blank text counts as
        // empty, not only text of length zero.
        input.setText("   ");
        assertFalse(post.isEnabled());
        View hello = row((RecyclerView) screen.findViewById(R.id.viewComments_recyclerView), "hello");
        // "hello" was posted through the API as the seeded user, so the reply mentions that same
        // user.
        hello.findViewById(R.id.viewholder_viewComments_replyTo).performClick();
        assertEquals("@" + username + " ", input.getText().toString());
        input.append("thanks");
        assertTrue(post.isEnabled());
        post.performClick();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.viewComments_recyclerView);
        // Waits for the reply to join the list; the backend is then read to check what was
        // actually posted.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Index 1 relies on the backend returning the older "hello" first and the reply second.
        StorehouseStoryComment reply = serverComments().get(1);
        assertEquals("@" + username + " thanks", reply.getContent());
        // The reply's first text modifier marks the mention with the single style "username".
        assertEquals(List.of("username"), reply.getModifiers().get(0).getStyleList());

        // the @mention opens that person's profile
        TextView text = (TextView) row(list, reply.getContent()).findViewById(R.id.viewholder_viewComments_comment);
        ((Spanned) text.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(text);
        // Span range 0 to 1 covers the leading "@", and calling its ClickableSpan's onClick with
        // the TextView must start an intent within 2000 ms.
        Intent view = AppHost.nextStarted(screen, 2000);
        // The intent is resolved through the package manager and then given that class explicitly,
        // so the test opens whatever activity the app registers for it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        Activity profile = AppHost.open(view.setClassName("com.elsanor", target.activityInfo.name));
        assertTrue(profile instanceof OthersProfileActivity);
        // The profile screen's content must come to include the mentioned name within 10000 ms.
        assertTrue(AppHost.waitFor(() -> AppHost.describe(profile).contains("@" + username), 10000));
    }

    /** The heart favourites a comment, and the list shows it as favourited. */
    @Test
    public void favouritesComment() throws Exception {
        StorySeed.api().postComment("nice", story.getID(), spaceId);
        ViewCommentsActivity screen = comments(1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.viewComments_recyclerView);
        // The heart is tapped on one row, and the favourite marker is then checked on a freshly
        // looked-up row, since the list may rebind after the change.
        row(list, "nice").findViewById(R.id.viewholder_viewComments_favoriteIcon).performClick();
        assertTrue(AppHost.waitFor(() -> row(list, "nice").findViewById(R.id.viewholder_viewComments_favorite).getVisibility() == View.VISIBLE, 5000));
        // Index 0 is the only comment, and the backend must report it as favourited by this user.
        assertTrue(serverComments().get(0).isFavoritedByCurrentUser());
    }

    /** Delete asks first; the confirm deletes the comment. */
    @Test
    public void deletesMyCommentAfterConfirm() throws Exception {
        StorySeed.api().postComment("oops", story.getID(), spaceId);
        StorySeed.api().postComment("keep", story.getID(), spaceId);
        ViewCommentsActivity screen = comments(2);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.viewComments_recyclerView);
        row(list, "oops").findViewById(R.id.viewholder_viewComments_deleteButton).performClick();
        // Checked right after the tap and before confirming: the tap alone must not delete
        // anything.
        assertEquals(2, serverComments().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm, the list must drop to one item, and the comment left on the backend
        // must be the other one.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertEquals("keep", serverComments().get(0).getContent());
    }

    /** The mention rule of comment text: an @name on its own is highlighted, one inside a word is not. */
    @Test
    public void highlightsMentionsOnlyOnTheirOwn() {
        SpannableString text = new SpannableString("hi @ann, mail bob@example.com");
        TextModifierUtils.highlightMentions(text);
        TextModifierUtils.AtMentionHighlightForegroundSpan[] spans = text.getSpans(0, text.length(), TextModifierUtils.AtMentionHighlightForegroundSpan.class);
        assertEquals(1, spans.length);
        assertEquals("@ann", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }
}
