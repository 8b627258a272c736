/*
 * Shows the comments of one story in one space and lets a logged-in user post, reply to, favorite
 * and delete them. onCreate reads the ids from the intent, and setUpPresenters builds the list and
 * the input panel, then starts the first fetch. Each user action enqueues a static task that is
 * later handed this view, runs its API calls on the upload queue, re-fetches the comment pages and
 * reports back through StoryCommentsView methods, chiefly onSpaceTimelineChanged. The latest
 * timeline received is kept in a field and passed into each new task, which decides whether the
 * next fetch loads after existing items or starts empty.
 */
package com.elsanor.activities.story.comments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.ResultCallback;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.TimelineItemTemplate;
import com.elsanor.di.ImageRequest;
import com.elsanor.di.MediaServices;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.utils.TextModifierUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewCommentsActivity extends BaseActivity<StoryCommentsView> implements StoryCommentsView {
    private static final Logger logger = LoggerFactory.getLogger(ViewCommentsActivity.class);
    /**
     * Static and shared by every instance; passed to the avatar image loader as the executor for
     * the load result callback.
     */
    private static final Executor mainThreadExecutor = new MainLooperScheduler();
    /**
     * Static request group handed to every avatar load made by this activity class.
     */
    private static final ExecutorProvider imageRequestGroup = new ImageLoadExecutor();
    /**
     * storyId, spaceId and showAddNewComment come from intent extras in onCreate; setUpPresenters
     * refuses to continue if either id is null.
     */
    private String storyId = null;
    private String spaceId = null;
    private boolean showAddNewComment = false;
    /**
     * Null until the first onSpaceTimelineChanged. While null, each task fetches with an empty
     * item list and the flag false instead of loading after existing items.
     */
    private StorehouseSpaceTimeline timeline = null;
    private View emptyView = null;
    private RecyclerView recyclerView = null;
    private CommentsAdapter commentsAdapter = null;
    private RecyclerView.LayoutManager layoutManager = null;
    /**
     * Although typed as EditText, it is used only as a click target that opens the real input
     * panel through showCommentInput.
     */
    private EditText addCommentButton = null;
    private View newCommentContainer = null;
    private EditText newCommentEditText = null;
    private View postCommentButton = null;
    private ImageView avatarImageView = null;
    private TextView fullNameTextView = null;
    private TextView usernameTextView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get the required information from the intent
        Intent i = getIntent();
        storyId = i.getStringExtra("intent-extra_storyId");
        spaceId = i.getStringExtra("intent-extra_spaceId");
        showAddNewComment = i.getBooleanExtra("intent-extra_showAddNewComment", false);
        // The extras are read before super.onCreate so the id fields are already filled in by the
        // time setUpPresenters checks them.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAppNotReady() {
        // Until the app is ready, only the flash screen layout is shown.
        setContentView(R.layout.flash_screen);
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        // A fresh empty set: this activity registers no bindings.
        return new HashSet<>();
    }

    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<>();
        // The activity itself is the only display, matching getControllerClass, which names the
        // same StoryCommentsView interface.
        views.add(this);
        return views;
    }

    @Override
    protected Class<StoryCommentsView> getControllerClass() {
        return StoryCommentsView.class;
    }

    @Override
    protected void setUpPresenters() {
        // Missing ids end the activity before any layout is set, so none of the view fields are
        // assigned on this path.
        if (storyId == null || spaceId == null) {
            logger.error("Error: cannot comment without story/space ids");
            finish();
            return;
        }

        setContentView(R.layout.activity_view_comments);

        // A session is needed to view/post comments
        StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
        // A session read from persistence is required; without it the activity finishes, after the
        // layout has already been set.
        if (session == null) {
            logger.error("Error: need to be logged in to view/post comments");
            finish();
            return;
        }

        // Setup the variables
        StorehouseUser user = session.getUser();

        // Setup the recycler view
        emptyView = findViewById(R.id.viewComments_recyclerView_emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.viewComments_recyclerView);
        // The list size does not depend on adapter content, so RecyclerView can skip re-measuring
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        // Add the decorator
        CommentDividerDecoration d = new CommentDividerDecoration(ViewCommentsActivity.this, LinearLayoutManager.VERTICAL);
        // The decoration must be vertical to match the vertical LinearLayoutManager below;
        // otherwise dividers would be drawn to the right of rows.
        recyclerView.addItemDecoration(d);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(ViewCommentsActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        commentsAdapter = new CommentsAdapter(new Callback<Void, String>() {
            @Override
            public Void call(String mention) {
                // Start a reply with the given text
                showReplyInput(mention);
                return null;
            }
        }, new Callback<Void, StorehouseStoryComment>() {
            @Override
            public Void call(StorehouseStoryComment comment) {
                // Handle clicking favorite
                toggleFavorite(comment);
                return null;
            }
        }, new Callback<Void, StorehouseStoryComment>() {
            @Override
            public Void call(StorehouseStoryComment comment) {
                // Handle deleting the comment
                deleteComment(comment);
                return null;
            }
        });
        recyclerView.setAdapter(commentsAdapter);

        // Setup the views for adding a new comment
        newCommentContainer = findViewById(R.id.viewComments_newCommentContainer);
        avatarImageView = (ImageView) findViewById(R.id.viewComments_newComment_avatar);
        fullNameTextView = (TextView) findViewById(R.id.viewComments_newComment_fullname);
        usernameTextView = (TextView) findViewById(R.id.viewComments_newComment_username);
        fullNameTextView.setText(user.getFullName());
        // The username is shown with a leading "@", so a username of "sam" reads "@sam".
        usernameTextView.setText("@" + user.getUsername());
        // A user with no avatar image passes null, which loadAvatar turns into the default avatar.
        loadAvatar(user.getAvatarImage() != null ? user.getAvatarImage().getUrl() : null);
        newCommentEditText = (EditText) findViewById(R.id.viewComments_newComment_commentEditText);
        postCommentButton = findViewById(R.id.viewComments_newComment_postCommentButton);
        // Starts disabled; the watcher below enables it only while the trimmed text is non-empty,
        // so a draft of "   " keeps it disabled.
        postCommentButton.setEnabled(false);
        postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before posting, using the edit text's window token.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(newCommentEditText.getWindowToken(), 0);
                postNewComment();
            }
        });
        newCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    postCommentButton.setEnabled(true);
                } else {
                    postCommentButton.setEnabled(false);
                }
            }
        });
        // A second watcher, separate from the enable/disable one, applies mention highlighting to
        // the same text.
        newCommentEditText.addTextChangedListener(new TextModifierUtils.MentionHighlightWatcher());

        // The bogus button that shows the new comment view
        if (showAddNewComment) {
            // When the intent asked for it, the input panel opens at once with focus and the soft
            // keyboard.
            showCommentInput();
        }
        addCommentButton = (EditText) findViewById(R.id.bogus_viewComments_addComment);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentInput();
            }
        });

        // Load comments
        loadComments();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open comment panel; only when the panel was not visible does it go
        // on to the default back handling.
        if (!hideCommentInput()) {
            super.onBackPressed();
        }
    }

    @Override
    public void exit() {
        finish();
    }

    private void showCommentInput() {
        // Show the container
        newCommentContainer.setVisibility(View.VISIBLE);

        // Request focus on the comment box
        newCommentEditText.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(newCommentEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showReplyInput(String mention) {
        // Show the container
        newCommentContainer.setVisibility(View.VISIBLE);

        // Set the default text for this comment
        newCommentEditText.setText(mention + " ");

        // Request focus on the comment box
        newCommentEditText.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(newCommentEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean hideCommentInput() {
        // Returns true only when the panel was visible and has now been hidden. Hiding also closes
        // the keyboard and discards the draft text.
        boolean success = false;
        if (newCommentContainer.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(newCommentEditText.getWindowToken(), 0);
            newCommentContainer.setVisibility(View.GONE);
            newCommentEditText.setText("");
            success = true;
        }
        return success;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Comment loading
    ////////////////////////////////////////////////////////////////////////////////

    private void loadComments() {
        // The task copies the current timeline reference at enqueue time; a later
        // onSpaceTimelineChanged does not change what this task sends.
        FetchCommentsTask fetchCommentsTask = new FetchCommentsTask(timeline, spaceId, storyId);
        enqueueTask(fetchCommentsTask);
    }

    @Override
    public void onSpaceTimelineChanged(StorehouseSpaceTimeline timeline, boolean scrollToBottom) {
        // Stored before the list is rebuilt, so every task enqueued from now on loads relative to
        // this timeline.
        this.timeline = timeline;

        // Rebuild the list of comments
        List<StorehouseStoryComment> comments = new ArrayList<>();
        // A null timeline or null item list gives an empty list. Items whose resource is not a
        // StorehouseStoryComment are skipped.
        if (timeline != null && timeline.getItems() != null) {
            for (StorehouseSpaceTimelineItem item : timeline.getItems()) {
                StorehouseModel resource = item.getResource();
                if (resource instanceof StorehouseStoryComment) {
                    comments.add((StorehouseStoryComment)resource);
                }
            }
        }

        // Update the view
        if (comments.size() == 0) {
            // Show empty text
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // Update the adapter with comments
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            commentsAdapter.setComments(comments);
            commentsAdapter.notifyDataSetChanged();
        }

        // Update the scroll position
        if (scrollToBottom) {
            // getItemCount() - 1 is the last row index: with 12 comments the list scrolls to
            // position 11.
            recyclerView.scrollToPosition(commentsAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onMentionClicked(String mention) {
        // Shows the given text as a toast; the tasks below also pass their fetch error messages
        // here.
        showToast(mention);
    }

    private void postNewComment() {
        String comment = newCommentEditText.getText().toString();
        // Repeats the trimmed-empty check done by the button watcher, so whitespace-only text is
        // never sent.
        if (comment != null && !TextUtils.isEmpty(comment.trim())) {
            PostCommentTask postCommentTask = new PostCommentTask(timeline, spaceId, storyId, comment);
            enqueueTask(postCommentTask);

            // Clear the comment text
            newCommentEditText.setText("");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Comment posting
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCommentPosted(StorehouseStoryComment comment) {
        // Track the comment
        getApp().getStorageCache().trackCommentedOnStory();

        // Hide the comment input
        hideCommentInput();
    }

    @Override
    public void onUserClicked(String userId) {
        // Shows the given text as a toast and closes the input panel; PostCommentTask uses this to
        // report a failed post.
        showToast(userId);

        // Hide the comment input
        hideCommentInput();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Comment favorite/delete
    ////////////////////////////////////////////////////////////////////////////////

    private void toggleFavorite(StorehouseStoryComment comment) {
        // Requests the opposite of the comment's current state: a comment already favorited by the
        // current user is unfavorited.
        FavoriteCommentTask favoriteCommentTask = new FavoriteCommentTask(timeline, spaceId, storyId, comment.getID(), !comment.isFavoritedByCurrentUser());
        enqueueTask(favoriteCommentTask);
    }

    private void deleteComment(StorehouseStoryComment comment) {
        DeleteCommentTask deleteCommentTask = new DeleteCommentTask(timeline, spaceId, comment, storyId);
        enqueueTask(deleteCommentTask);
    }

    @Override
    public void onCommentDeleted(StorehouseStoryComment deletedComment) {
        // Rebuild the list of comments
        commentsAdapter.notifyDataSetChanged();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // User avatar
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the avatar for the given resource.
     */
    private void loadAvatar(String url) {
        // Render the icon
        if (url != null && !TextUtils.isEmpty(url.trim())) {
            try {
                // Set the tag on the card so we can bail out if this view has been reassigned
                final String avatarTag = System.currentTimeMillis() + url;
                avatarImageView.setTag(avatarTag);

                // Figure out the size of the avatar
                final Resources resources = getResources();
                // avatarSize is used as both width and height of the image request and as the
                // corner radius of the rounded bitmap.
                final int avatarSize = resources.getDimensionPixelSize(R.dimen.story_comment_userAvatar_diameter);
                final int avatarInset = resources.getDimensionPixelSize(R.dimen.story_comment_userAvatar_inset);
                final int avatarColor = resources.getColor(R.color.avatar_outline);

                // Load the image url
                llc.ufwa.image.AsyncImageLoader.load(
                        mainThreadExecutor,
                        StorehouseApplication.getServiceLocator().getImageLoader(),
                        imageRequestGroup,
                        new Callback<Object, ResourceResult<Bitmap>>() {
                            @Override
                            public Object call(ResourceResult<Bitmap> result) {
                                // Make sure the view's tag is still pointing to ours, otherwise leave it
                                Bitmap b = null;
                                // The tag is compared by identity, so only the exact String
                                // instance stored by this call matches. A later loadAvatar call
                                // stores a new instance, and then this older result is ignored.
                                if (avatarImageView.getTag() == avatarTag) {
                                    b = result.getValue();
                                } else {
                                    return null;
                                }

                                // A missing bitmap in the result shows the default avatar instead
                                // of an empty image.
                                if (b == null) {
                                    showDefaultAvatar();
                                } else {
                                    // Create and assign the background outline
                                    GradientDrawable outlineDrawable = new GradientDrawable();
                                    outlineDrawable.setShape(GradientDrawable.RECTANGLE);
                                    // A radius far larger than the view makes the rectangle's
                                    // corners fully round, so the outline fills a circle or pill
                                    // behind the picture.
                                    outlineDrawable.setCornerRadius(9999f);
                                    outlineDrawable.setColor(avatarColor);

                                    // Create and assign the drawable
                                    RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(resources, b);
                                    // A radius equal to avatarSize is at least half the image
                                    // side, which rounds the bitmap to a circle.
                                    rbd.setCornerRadius(avatarSize);

                                    // Now divide up the background and inner
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = outlineDrawable;
                                    layers[1] = rbd;

                                    // Add the inset
                                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                                    // Only layer 1, the picture, is inset. The outline layer shows
                                    // around it as a ring avatarInset pixels wide.
                                    layerDrawable.setLayerInset(1, avatarInset, avatarInset, avatarInset, avatarInset);

                                    avatarImageView.setImageDrawable(layerDrawable);
                                    avatarImageView.setVisibility(View.VISIBLE);
                                }
                                return null;
                            }
                        },
                        new ImageRequest(avatarSize, avatarSize, url, false));
            } catch (ConversionException e) {
                // If starting the load throws ConversionException, the default avatar is shown and
                // the error is logged.
                showDefaultAvatar();
                logger.error("Unable to load avatar image", e);
            }
        } else {
            showDefaultAvatar();
        }
    }

    private void showDefaultAvatar() {
        // Only the image is replaced; the view's visibility is left as it is.
        avatarImageView.setImageResource(R.drawable.outlined_default_profile_avatar);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Internal tasks
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Task to load the story comments.
     */
    private static class FetchCommentsTask implements ResultCallback<StoryCommentsView> {
        /**
         * The timeline and ids are captured at enqueue time and never change inside the task.
         */
        private final StorehouseSpaceTimeline timeline;
        private final String spaceId;
        private final String storyId;

        public FetchCommentsTask(StorehouseSpaceTimeline timeline, String spaceId, String storyId) {
            this.timeline = timeline;
            this.spaceId = spaceId;
            this.storyId = storyId;
        }

        @Override
        public void onResult(final StoryCommentsView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            // The fetch runs as a Runnable on the upload queue executor instead of in onResult's
            // own call.
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        StorehouseSpaceTimeline clientTimelineToLoad = null;
                        // With a known timeline, its items are converted to maps and sent with the
                        // flag true to load after them. Without one, an empty list is sent with
                        // the flag false.
                        if (timeline != null) {
                            // Load after
                            List<StorehouseSpaceTimelineItem> timelineItems = timeline.getItems();
                            // A null item list is replaced by an empty list so
                            // TimelineItemTemplate.toList always receives a list.
                            if (timelineItems == null) {
                                timelineItems = new ArrayList<>();
                            }
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, true, 30);
                        } else {
                            List<Map<String, Object>> afterServerTimelineItemsList = new ArrayList<>();
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        // While the server reports more items, the next page is requested using
                        // the latest page's items, with the flag false. Only the final response
                        // reaches the view: if page one has more and page two does not, page two
                        // is what onSpaceTimelineChanged receives.
                        while (clientTimelineToLoad.isHasMoreItems()) {
                            List<StorehouseSpaceTimelineItem> timelineItems = clientTimelineToLoad.getItems();
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        // The list is not scrolled to the bottom after a plain load.
                        view.onSpaceTimelineChanged(clientTimelineToLoad, false);
                    } catch (APIException e) {
                        logger.error("ERROR Could not fetch story comments", e);
                        // The error text is shown as a toast through onMentionClicked.
                        view.onMentionClicked("Could not fetch story comments");
                    }
                }
            });
        }
    }

    /**
     * Task to post a comment and refresh the comments.
     */
    private static class PostCommentTask implements ResultCallback<StoryCommentsView> {
        private final StorehouseSpaceTimeline timeline;
        private final String spaceId;
        private final String storyId;
        private final String commentText;

        public PostCommentTask(StorehouseSpaceTimeline timeline, String spaceId, String storyId, String commentText) {
            this.timeline = timeline;
            this.spaceId = spaceId;
            this.storyId = storyId;
            this.commentText = commentText;
        }

        @Override
        public void onResult(final StoryCommentsView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // These flags record how far the run got, so the catch block can choose
                    // between the post error and the fetch error message.
                    boolean postSuccess = false;
                    boolean fetchSuccess = false;
                    // Every beginLoading token is released in the finally block, so the runner stays
                    // balanced when the API throws.
                    String token = services.getTaskRunner().beginLoading();
                    StoreHouseAPI api = services.getApi();
                    try {
                        // Page size 30 is passed to every fetchSpaceComments call, here and in the
                        // other tasks.
                        StorehouseStoryComment comment = api.postComment(commentText, storyId, spaceId);
                        postSuccess = true;
                        // The view is told about the post before the refresh, so the input panel
                        // closes even if the following fetch fails.
                        view.onCommentPosted(comment);

                        StorehouseSpaceTimeline clientTimelineToLoad = null;
                        if (timeline != null) {
                            // Load after
                            List<StorehouseSpaceTimelineItem> timelineItems = timeline.getItems();
                            if (timelineItems == null) {
                                timelineItems = new ArrayList<>();
                            }
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, true, 30);
                        } else {
                            List<Map<String, Object>> afterServerTimelineItemsList = new ArrayList<>();
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        while (clientTimelineToLoad.isHasMoreItems()) {
                            List<StorehouseSpaceTimelineItem> timelineItems = clientTimelineToLoad.getItems();
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        fetchSuccess = true;
                        // After a new post the list scrolls to its last row.
                        view.onSpaceTimelineChanged(clientTimelineToLoad, true);
                    } catch (APIException e) {
                        if (!postSuccess) {
                            // Failed to post story comment
                            logger.error("ERROR Could not post story comment", e);
                            // A failed post is reported through onUserClicked, which shows the
                            // toast and also closes the input panel.
                            view.onUserClicked("Could not post story comment");
                        } else if (!fetchSuccess) {
                            // Did not load comments properly, so show the error
                            logger.error("ERROR Could not fetch story comments", e);
                            view.onMentionClicked("Could not fetch story comments");
                        } else {
                            // Shouldn't get here
                            logger.error("ERROR Could not post/fetch story comments", e);
                        }
                    } finally {
                        services.getTaskRunner().endLoading(token);
                    }
                }
            });
        }
    }

    /**
     * Task to favorite a comment and refresh the comments.
     */
    private static class FavoriteCommentTask implements ResultCallback<StoryCommentsView> {
        private final StorehouseSpaceTimeline timeline;
        private final String spaceId;
        private final String storyId;
        private final String commentId;
        private final boolean favorite;

        public FavoriteCommentTask(StorehouseSpaceTimeline timeline, String spaceId, String storyId, String commentId, boolean favorite) {
            this.timeline = timeline;
            this.spaceId = spaceId;
            this.storyId = storyId;
            this.commentId = commentId;
            this.favorite = favorite;
        }

        @Override
        public void onResult(final StoryCommentsView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // The loading token is ended in the finally block whether the favorite call or
                    // a fetch succeeds or throws.
                    String token = services.getTaskRunner().beginLoading();
                    StoreHouseAPI api = services.getApi();
                    try {
                        // A failure in favoriteComment or unfavoriteComment is caught by the same
                        // handler as a fetch failure, so the user sees the fetch error text in
                        // both cases.
                        if (favorite) {
                            api.favoriteComment(commentId, storyId);
                        } else {
                            api.unfavoriteComment(commentId, storyId);
                        }

                        StorehouseSpaceTimeline clientTimelineToLoad = null;
                        if (timeline != null) {
                            // Load after
                            List<StorehouseSpaceTimelineItem> timelineItems = timeline.getItems();
                            if (timelineItems == null) {
                                timelineItems = new ArrayList<>();
                            }
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, true, 30);
                        } else {
                            List<Map<String, Object>> afterServerTimelineItemsList = new ArrayList<>();
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        while (clientTimelineToLoad.isHasMoreItems()) {
                            List<StorehouseSpaceTimelineItem> timelineItems = clientTimelineToLoad.getItems();
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        // The refreshed timeline replaces the stored one; the scroll position is
                        // kept.
                        view.onSpaceTimelineChanged(clientTimelineToLoad, false);
                    } catch (APIException e) {
                        // Did not load comments properly, so show the error
                        logger.error("ERROR Could not fetch story comments", e);
                        view.onMentionClicked("Could not fetch story comments");
                    } finally {
                        services.getTaskRunner().endLoading(token);
                    }
                }
            });
        }
    }

    /**
     * Task to delete a comment and refresh the comments.
     */
    private static class DeleteCommentTask implements ResultCallback<StoryCommentsView> {
        private final StorehouseSpaceTimeline timeline;
        private final String spaceId;
        private final StorehouseStoryComment comment;
        private final String storyId;

        public DeleteCommentTask(StorehouseSpaceTimeline timeline, String spaceId, StorehouseStoryComment comment, String storyId) {
            this.timeline = timeline;
            this.spaceId = spaceId;
            this.comment = comment;
            this.storyId = storyId;
        }

        @Override
        public void onResult(final StoryCommentsView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // As in the other tasks, the token taken here is released in the finally
                    // block.
                    String token = services.getTaskRunner().beginLoading();
                    StoreHouseAPI api = services.getApi();
                    try {
                        // Delete the comment
                        StorehouseStoryComment deletedComment = api.deleteComment(comment.getID(), storyId);
                        view.onCommentDeleted(deletedComment);

                        // Refresh the comments
                        StorehouseSpaceTimeline clientTimelineToLoad = null;
                        if (timeline != null) {
                            // Load after
                            List<StorehouseSpaceTimelineItem> timelineItems = timeline.getItems();
                            if (timelineItems == null) {
                                timelineItems = new ArrayList<>();
                            }
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, true, 30);
                        } else {
                            List<Map<String, Object>> afterServerTimelineItemsList = new ArrayList<>();
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        while (clientTimelineToLoad.isHasMoreItems()) {
                            List<StorehouseSpaceTimelineItem> timelineItems = clientTimelineToLoad.getItems();
                            List<Map<String, Object>> afterServerTimelineItemsList = TimelineItemTemplate.toList(timelineItems);
                            clientTimelineToLoad = services.getApi().fetchSpaceComments(spaceId, storyId, afterServerTimelineItemsList, false, 30);
                        }
                        // The refreshed timeline, no longer containing the deleted comment if the
                        // server removed it, replaces the stored one.
                        view.onSpaceTimelineChanged(clientTimelineToLoad, false);
                    } catch (APIException e) {
                        // Did not load comments properly, so show the error
                        logger.error("ERROR Could not fetch story comments", e);
                        // A failed delete and a failed refresh both end here and show the same
                        // fetch error toast.
                        view.onMentionClicked("Could not fetch story comments");
                    } finally {
                        services.getTaskRunner().endLoading(token);
                    }
                }
            });
        }
    }
}
