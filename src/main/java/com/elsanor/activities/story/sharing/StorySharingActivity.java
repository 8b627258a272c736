/*
 * Screen for sharing one story passed in the intent. An intent flag picks one of two modes:
 * sharing to the user's spaces, or a traditional screen with copy-link, web, message, email and
 * system share actions. Both modes show a toolbar with the story's title and cover. In space mode
 * a SpaceShareAdapter lists the spaces; LoadSpacesTask fills it at start, and each toggle queues a
 * ShareToSpaceTask that changes the story on the server and then reloads the list. Both tasks run
 * on the upload queue, bracket their work with beginLoading and endLoading, and report back only
 * through showSpaces and showError.
 */
package com.elsanor.activities.story.sharing;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.activities.story.comments.CommentDividerDecoration;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.BadRequestAPIException;
import com.elsanor.core.api.exception.DetailedAPIException;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseMedia;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.utils.ErrorMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorySharingActivity extends BaseActivity<SharingView> implements SharingView {

    private static final Logger logger = LoggerFactory.getLogger(StorySharingActivity.class);

    /**
     * Shared by every cover-image load this activity starts.
     */
    private Executor executor = new MainLooperScheduler();
    private ExecutorProvider concurrencyManager = new ImageLoadExecutor();

    private StorehouseStory story = null;
    /**
     * Set from the intent in onCreate and fixed for the screen's lifetime. It decides which
     * container setUpPresenters shows and which toolbar text showThumbnail uses.
     */
    private boolean shareToSpace = false;
    /**
     * When true, Back and Done open spaces home instead of just finishing, and the traditional
     * screen shows an instruction dialog.
     */
    private boolean firstTimeUserExperience = false;

    private View shareToSpaceContainer = null;
    private RecyclerView spacesRecyclerView = null;
    /**
     * Created only in share-to-space mode and null in traditional mode.
     */
    private SpaceShareAdapter spacesAdapter = null;
    private RecyclerView.LayoutManager spacesLayoutManager = null;
    private View spacesEmptyView = null;

    private View traditionalShareContainer = null;
    private View webLinkIcon = null;
    private View webLinkLabel = null;
    private TextView webLinkText = null;
    private View messageButton = null;
    private View emailButton = null;
    private View shareButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate so the fields are already set when base-class
        // setup runs. Missing flags default to false.
        Intent intent = getIntent();
        story = (StorehouseStory) intent.getSerializableExtra("intent-extra_story");
        shareToSpace = intent.getBooleanExtra("intent-extra_shareToSpace", false);
        firstTimeUserExperience = intent.getBooleanExtra("intent-extra-firstTimeUserExperience", false);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAppNotReady() {
        // Shown in place of the real layout while the app is not ready.
        setContentView(R.layout.flash_screen);
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        // No bindings are registered here; work is queued through enqueueTask instead.
        return new HashSet<>();
    }

    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<>();
        // This activity is the only display registered.
        views.add(this);
        return views;
    }

    @Override
    protected Class<SharingView> getControllerClass() {
        // Each task's onResult casts the view it receives to this type.
        return SharingView.class;
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    protected void setUpPresenters() {
        // Both containers live in one layout, and the chosen mode hides the other one.
        setContentView(R.layout.activity_story_sharing);

        shareToSpaceContainer = findViewById(R.id.storySharing_shareToSpaceContainer);
        traditionalShareContainer = findViewById(R.id.storySharing_traditionalShareContainer);
        webLinkIcon = findViewById(R.id.storySharing_traditional_webLinkIcon);
        webLinkLabel = findViewById(R.id.storySharing_traditional_webLinkLabel);
        webLinkText = (TextView) findViewById(R.id.storySharing_traditional_webLink);
        messageButton = findViewById(R.id.storySharing_traditional_messageButton);
        emailButton = findViewById(R.id.storySharing_traditional_emailButton);
        shareButton = findViewById(R.id.storySharing_traditional_shareButton);

        // In both branches showThumbnail runs after the mode's container is set up.
        if (shareToSpace) {
            // Show the share to space screen
            showShareToSpace();
            showThumbnail();
        } else {
            // Show the traditional sharing screen
            showTraditionalShare();

            if (!firstTimeUserExperience) {
            }
            showThumbnail();

            // The dialog's button has no listener, so pressing it only dismisses the dialog.
            if (firstTimeUserExperience) {
                // Show the first-time share instructions
                new AlertDialog.Builder(this)
                        .setTitle(R.string.ftue_createStory_shareDialog_title)
                        .setMessage(R.string.ftue_createStory_shareDialog_message)
                        .setPositiveButton(R.string.ftue_createStory_shakeDialog_okButton, null)
                        .create()
                        .show();
            }
        }
    }

    private void showTraditionalShare() {
        shareToSpaceContainer.setVisibility(View.GONE);
        traditionalShareContainer.setVisibility(View.VISIBLE);

        // The short URL is parsed once, and every action below reuses shortUrl and uri.
        final String shortUrl = story.getShortURL();
        final Uri uri = Uri.parse(shortUrl);
        // Shows only the host and path, dropping the scheme, query and fragment. A short URL with
        // host h and path /p shows as h/p.
        webLinkText.setText(uri.getHost() + uri.getPath());

        webLinkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the full short URL, not the shortened text shown in webLinkText.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Storehouse Story", shortUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(StorySharingActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        webLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the story on the web
                Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                startActivity(viewIntent);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Append the share source query param
                String url = shortUrl + (shortUrl.contains("?") ? "&" : "?") + "s=m";
                // The url gains s=m, joined with ? or & as needed: a URL ending in /p becomes
                // /p?s=m, and one ending in ?a=1 becomes ?a=1&s=m. smsto with an empty recipient
                // leaves the number to the user, and the body is the title, a space and the tagged
                // URL.
                Uri smsUri = Uri.fromParts("smsto", "", null);
                String body = story.getTitle() + " " + url;
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
                intent.putExtra("sms_body", body);
                startActivity(Intent.createChooser(intent, "Share via Message"));
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Append the share source query param
                String url = shortUrl + (shortUrl.contains("?") ? "&" : "?") + "s=e";
                // Uses the same tagging as the message action but with s=e. Subject and body are
                // Uri-encoded so that spaces, & and newlines survive inside the mailto query. The
                // body is the tagged URL, a blank line, then the sharing_emailText string.
                String subject = story.getTitle();
                String body = url + "\n\n" + getString(R.string.sharing_emailText);
                String uriString = "mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
                startActivity(Intent.createChooser(intent, "Share via Email"));
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The generic share sends the title and the untagged short URL as plain text.
                String body = story.getTitle() + " " + shortUrl;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, "Share"));
            }
        });

    }

    /**
     * Swaps the per-mode titles for the thumbnail toolbar and wires the Done button. The cover is
     * loaded only when the story's cover media is a StorehouseImage; otherwise the cover view
     * keeps whatever the layout defines.
     */
    private void showThumbnail() {
        // Hide the unused title views
        findViewById(R.id.storySharing_traditionalShare_title).setVisibility(View.GONE);
        findViewById(R.id.storySharing_shareToSpace_title).setVisibility(View.GONE);
        findViewById(R.id.storySharing_overlay_spacer).setVisibility(View.GONE);

        // Configure the toolbar
        View thumbnailContainer = findViewById(R.id.storySharing_thumbnail_container);
        thumbnailContainer.setVisibility(View.VISIBLE);

        TextView thumbnailTitle = (TextView) findViewById(R.id.storySharing_thumbnail_storyTitle);
        thumbnailTitle.setText(story.getTitle());

        TextView thumbnailText = (TextView) findViewById(R.id.storySharing_thumbnail_toolbar_titleText);
        if (shareToSpace) {
            thumbnailText.setText(getText(R.string.sharing_shareToSpace));
        } else {
            thumbnailText.setText(getText(R.string.sharing_shareStory));
        }

        View doneButton = findViewById(R.id.storySharing_thumbnail_toolbar_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same exit rule as onBackPressed.
                if (firstTimeUserExperience) {
                    openSpacesHome();
                } else {
                    finish();
                }
            }
        });

        // Load the cover artwork
        StorehouseContent coverArtworkContent = story.getCoverMedia();
        if (coverArtworkContent != null) {
            StorehouseMedia coverArtworkMedia = coverArtworkContent.getMedia();
            if (coverArtworkMedia instanceof StorehouseImage) {
                StorehouseImage storehouseImage = (StorehouseImage) coverArtworkMedia;
                final String coverImageUrl = storehouseImage.getUrl();
                loadCoverImage(coverImageUrl);
            }
        }
    }

    private void showShareToSpace() {
        // Show "share to space" layout
        shareToSpaceContainer.setVisibility(View.VISIBLE);
        traditionalShareContainer.setVisibility(View.GONE);

        // Configure a recycler view
        spacesEmptyView = findViewById(R.id.storySharing_shareToSpace_recyclerView_emptyView);
        spacesRecyclerView = (RecyclerView) findViewById(R.id.storySharing_shareToSpace_recyclerView);
        spacesRecyclerView.addItemDecoration(new CommentDividerDecoration(this, LinearLayoutManager.VERTICAL));
        spacesLayoutManager = new LinearLayoutManager(this);
        spacesRecyclerView.setLayoutManager(spacesLayoutManager);
        // Each toggle in the adapter is forwarded to a ShareToSpaceTask, and by then the adapter
        // has already updated its selection.
        spacesAdapter = new SpaceShareAdapter(new Callback<Void, String>() {
            @Override
            public Void call(String spaceId) {
                addStoryToSpace(spaceId);
                return null;
            }
        }, new Callback<Void, String>() {
            @Override
            public Void call(String spaceId) {
                removeStoryFromSpace(spaceId);
                return null;
            }
        });
        spacesRecyclerView.setAdapter(spacesAdapter);

        // The list stays empty until LoadSpacesTask calls showSpaces.
        enqueueTask(new LoadSpacesTask(story.getID()));
    }

    @Override
    public void showSpaces(List<StorehouseSpace> spaces, List<String> selectedSpaces) {
        // A null list counts as empty. In the empty case the adapter is not updated, so whatever
        // it held stays there while hidden.
        int spacesSize = (spaces == null ? 0 : spaces.size());
        if (spacesSize == 0) {
            spacesRecyclerView.setVisibility(View.GONE);
            spacesEmptyView.setVisibility(View.VISIBLE);
        } else {
            spacesRecyclerView.setVisibility(View.VISIBLE);
            spacesEmptyView.setVisibility(View.GONE);
            spacesAdapter.setSpaces(spaces, selectedSpaces);
            // Needed because setSpaces does not notify the RecyclerView itself.
            spacesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    private void addStoryToSpace(String spaceId) {
        // The snapshot is taken after the tap added spaceId to the adapter's selection, so it
        // already contains that id.
        enqueueTask(new ShareToSpaceTask(spaceId, story.getID(), true, spacesAdapter.getSelectedSpaceIds()));
    }

    private void removeStoryFromSpace(String spaceId) {
        // Here the snapshot already lacks spaceId, because the tap removed it first.
        enqueueTask(new ShareToSpaceTask(spaceId, story.getID(), false, spacesAdapter.getSelectedSpaceIds()));
    }

    private void loadCoverImage(final String imagePathToUse) {
        // A null or blank URL loads nothing.
        if ((imagePathToUse != null) && (!TextUtils.isEmpty(imagePathToUse.trim()))) {
            final ImageView coverImage = (ImageView) findViewById(R.id.storySharing_thumbnail_storyCoverImage);
            // Uses the same per-request tag scheme as the adapter's rows: the result is applied
            // only while the view's tag is this exact string object.
            final String tag = System.currentTimeMillis() + imagePathToUse;
            coverImage.setTag(tag);

            try {
                AsyncImageLoader.load(executor, StorehouseApplication.getServiceLocator().getImageLoader(), concurrencyManager, new Callback() {
                    @Override
                    public Object call(Object o) {
                        ResourceResult<Bitmap> result = (ResourceResult<Bitmap>) o;
                        // Only apply the result if the view still expects this request
                        if (coverImage.getTag() == tag) {
                            // A null bitmap in the result clears the image, yet the view is still
                            // made visible.
                            coverImage.setImageBitmap(result.getValue());
                            coverImage.setVisibility(View.VISIBLE);
                        }
                        return null;
                    }
                }, SizedImageRequest.createUnsized(imagePathToUse, false));
            } catch (ConversionException ce) {
                // A failed request is only logged, and the cover stays as it was.
                logger.error("Unable to load space cover image", ce);
            }
        }
    }

    private void openSpacesHome() {
        Intent intent = new Intent(this, SpacesHomeTimelineActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so spaces home
        // becomes the root and Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In first-time mode Back leads to spaces home rather than to the previous screen.
        if (firstTimeUserExperience) {
            openSpacesHome();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Adds or removes the story in one space, then always reloads the postable spaces and pushes
     * them with the updated selection. spaceIds is the selection snapshot from the adapter and is
     * changed in place before display.
     */
    private static class ShareToSpaceTask implements ResultCallback {

        final String spaceId;
        final String storyId;
        final boolean addToSpace;
        final List<String> spaceIds;

        @Override
        public void onResult(Exitable view) {
            runWith((SharingView) view);
        }

        public ShareToSpaceTask(String spaceId, String storyId, boolean addToSpace, List<String> spaceIds) {
            this.spaceId = spaceId;
            this.storyId = storyId;
            this.addToSpace = addToSpace;
            this.spaceIds = spaceIds;
        }

        public void runWith(final SharingView view) {
            // The work runs on the upload queue, not on the calling thread.
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {

                    // The token pairs this beginLoading with the endLoading in the finally below.
                    String uploadToken = mediaServices.getTaskRunner().beginLoading();
                    StoreHouseAPI api = mediaServices.getApi();
                    // error starts at the default and is cleared only when the add or remove call
                    // returns. An APIException replaces it with a message from ErrorMessages, and
                    // any other exception keeps the default.
                    String error = "Unable to share story to space";
                    try {
                        if (addToSpace) {
                            // The add endpoint takes a list of spaces, so this sends a one-item
                            // list.
                            List<String> targetSpaceIds = new ArrayList<String>();
                            targetSpaceIds.add(spaceId);
                            api.addExistingStory(storyId, targetSpaceIds);
                        } else {
                            api.removeStoryFromSpace(storyId, spaceId);
                        }
                        error = null;
                    } catch (APIException ae) {
                        error = ErrorMessages.getErrorMessage(ae, "Unable to share story to space");
                    } catch (Exception e) {
                        // Eat this error, the default message is shown later
                    }

                    // The reload runs even when the change failed, so the list reflects the server
                    // either way.
                    try {
                        List<StorehouseSpace> spaces = api.fetchSpaces();
                        // Iterates backwards so that removing index i does not shift entries not
                        // yet checked. With 3 spaces where only index 1 cannot post, indexes 2, 1
                        // and 0 are visited and only 1 is removed.
                        for (int i = spaces.size() - 1; i >= 0; i--) {
                            if (!spaces.get(i).isCurrentUserCanPost()) {
                                spaces.remove(i);
                            }
                        }

                        // Update the list of selected spaces
                        if (addToSpace) {
                            // For an add the snapshot already holds spaceId, so the id ends up in
                            // the list twice; setSpaces collapses it because ids become map keys.
                            // For a remove, List.remove drops the first match and does nothing
                            // when the id is absent.
                            spaceIds.add(spaceId);
                        } else {
                            spaceIds.remove(spaceId);
                        }

                        view.showSpaces(spaces, spaceIds);
                    } catch (APIException ae) {
                        // A reload failure overwrites any error from the change step, so only one
                        // message is shown.
                        error = ErrorMessages.getErrorMessage(ae, "Unable to reload spaces");
                    } catch (Exception e) {
                        error = "Unable to reload spaces";
                    } finally {
                        mediaServices.getTaskRunner().endLoading(uploadToken);
                        // When the reload succeeded, an error from the change step is reported
                        // after the refreshed list has been pushed.
                        if (error != null) {
                            view.showError(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the spaces the user can post to. The spaces that already hold the story start switched
     * on, the others off.
     */
    private static class LoadSpacesTask implements ResultCallback {

        final String storyId;

        @Override
        public void onResult(Exitable view) {
            runWith((SharingView) view);
        }

        public LoadSpacesTask(String storyId) {
            this.storyId = storyId;
        }

        public void runWith(final SharingView view) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // The token pairs this beginLoading with the endLoading in the finally below.
                    String uploadToken = mediaServices.getTaskRunner().beginLoading();

                    try {
                        List<StorehouseSpace> myspaces = mediaServices.getApi().fetchSpaces();

                        // Filter out only the spaces the user can post to
                        for (int i= myspaces.size() - 1; i >=0; i--) {
                            // Removes the spaces the user cannot post to, iterating backwards for
                            // the same index reason as in ShareToSpaceTask.
                            if (!myspaces.get(i).isCurrentUserCanPost()) {
                                myspaces.remove(i);
                            }
                        }
                        // One fetchStoryInSpace request is made per postable space, and a normal
                        // return means the story is already in that space.
                        List<String> selectedSpaceIds = new ArrayList<String>();
                        for (StorehouseSpace space : myspaces) {
                            try {
                                // Only BadRequestAPIException and DetailedAPIException count as
                                // absence. Any other APIException leaves this loop and aborts the
                                // whole load through the outer catch, so no list is shown.
                                mediaServices.getApi().fetchStoryInSpace(storyId, space.getID());
                                selectedSpaceIds.add(space.getID());
                            } catch (BadRequestAPIException | DetailedAPIException notInSpace) {
                                // The server answered with an error: the story is not in this space.
                            }
                        }
                        view.showSpaces(myspaces, selectedSpaceIds);
                    } catch (APIException ae) {
                        // Only APIException is caught here. The log line leaves out the exception,
                        // and the user gets a short message.
                        logger.error("ERROR Could not load spaces list");
                        view.showError("Could not load spaces list");
                    } finally {
                        // Runs on every path, including exceptions the catch does not handle.
                        mediaServices.getTaskRunner().endLoading(uploadToken);
                    }
                }
            });
        }
    }

}
