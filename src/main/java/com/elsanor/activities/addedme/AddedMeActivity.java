/*
 * Shows the users who follow the signed-in user, with the user's cover image at the top and a
 * follow toggle on each row. setUpPresenters must run first: it inflates the layout, wires the
 * adapter and the row click, builds the AddedMeView that the queued actions report to, and
 * enqueues the profile load that ends in onUserLoaded. Each resume enqueues FetchAddedMeAction,
 * and each follow tap enqueues ToggleFollowAction. Both actions receive the view through onResult,
 * do their API work on the upload queue, and then push a freshly fetched follower list through
 * showUsers, or leave the screen on failure.
 */
package com.elsanor.activities.addedme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.activities.profile.ProfileActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddedMeActivity extends BaseActivity<AddedMeView> {

    /**
     * Static, so the static action classes below can log through it as well.
     */
    private static final Logger logger = LoggerFactory.getLogger(AddedMeActivity.class);
    private ImageView coverView;
    private View coverOverlay;
    private AddedMeView addedMeView;
    private ListView friendsList;
    private AddedMeAdapter adapter;
    /**
     * Executor handed to AsyncImageLoader for the cover image only; the adapter keeps its own for
     * avatars.
     */
    private ImageLoadExecutor taskGroup = new ImageLoadExecutor();

    /**
     * No bindings are registered for this screen, so the set is empty.
     */
    @Override
    protected Set<Binding<?>> getTasks() {
        return new HashSet<Binding<?>>();
    }

    /**
     * addedMeView is assigned only in setUpPresenters, so this set holds the view only after that
     * method has run.
     */
    @Override
    protected Set<Display2> getViews() {
        Set<Display2> displays = new HashSet<Display2>();
        displays.add(addedMeView);
        return displays;
    }

    @Override
    protected Class getControllerClass() {
        // The actions cast the Exitable they receive to this same interface.
        return AddedMeView.class;
    }

    @Override
    protected void setUpPresenters() {
        // Must come before the findViewById calls below, which look up views in this layout.
        this.setContentView(R.layout.activity_added_me_friends);

        coverView = (ImageView) findViewById(R.id.common_profile_background_view);
        coverOverlay = findViewById(R.id.common_profile_background_overlay);

        friendsList = (ListView) findViewById(R.id.my_friends_list);
        adapter = new AddedMeAdapter(this, new Callback<Void, StorehouseUser>() {

            @Override
            public Void call(StorehouseUser user) {
                // Asks for the opposite of the row's current state: a user already followed (true)
                // gives follow = false, which leads to an unfollow.
                final boolean follow = !user.isFollowedByCurrentUser();
                // The action holds only IDs and the flag, and is given the view later through
                // onResult.
                enqueueTask(new ToggleFollowAction(getApp(), user.getID(), follow));
                return null;
            }
        });
        friendsList.setAdapter(adapter);

        // The clicked position indexes the adapter's list, and that user's ID is passed under the
        // "other.profile.id" extra.
        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                StorehouseUser user = adapter.getUser(i);
                Intent intent = new Intent(AddedMeActivity.this, OthersProfileActivity.class);
                intent.putExtra("other.profile.id", user.getID());
                startActivity(intent);
            }
        });

        // The queued actions call into the screen only through this object.
        addedMeView = new AddedMeView() {

            @Override
            public void showUsers(final List<StorehouseUser> users) {
                // The adapter copies the list and redraws, so the caller may reuse its own list.
                adapter.setUsers(users);
            }

            // Falls back to the default cover when there is no image, when the URL is null or only
            // whitespace (for example "  "), or when the load cannot be set up.
            @Override
            public void onUserLoaded(StorehouseUser user) {
                final StorehouseImage storehouseImage = user.getCoverImage();
                if (storehouseImage == null) {
                    showDefaultCover();
                } else {
                    String url = storehouseImage.getUrl();
                    if (url == null || TextUtils.isEmpty(url.trim())) {
                        showDefaultCover();
                    } else {
                        try {
                            // A new tag per request lets a late result be told apart: the callback
                            // compares tags with ==, so once a newer load has replaced the tag,
                            // the older result is dropped.
                            final String tag = System.currentTimeMillis() + user.toString();
                            coverView.setTag(tag);
                            int maxWidth = coverView.getWidth();
                            int maxHeight = coverView.getHeight();
                            AsyncImageLoader.load(new ActivityScope(AddedMeActivity.this), StorehouseApplication.getServiceLocator().getImageLoader(), taskGroup, new Callback<Object, ResourceResult<Bitmap>>() {
                                @Override
                                public Object call(ResourceResult<Bitmap> bitmapResourceResult) {
                                    // A null bitmap with a matching tag means this load failed, so
                                    // the default cover is shown; a non-matching tag leaves the
                                    // view alone.
                                    if (bitmapResourceResult.getValue() != null && coverView.getTag() == tag) {
                                        coverView.setImageBitmap(bitmapResourceResult.getValue());
                                    } else if (coverView.getTag() == tag) {
                                        showDefaultCover();
                                    }
                                    return null;
                                }
                            }, SizedImageRequest.create(AddedMeActivity.this, user.getCoverImage().getUrl(), true));
                        } catch (ConversionException ex) {
                            // ConversionException comes from setting up the request, so nothing is
                            // queued and the default cover is shown right away.
                            logger.error("ERROR:", ex);
                            showDefaultCover();
                        }
                    }
                }
            }

            @Override
            public void exit() {
                // Called by both actions when there is no session or an API call fails.
                AddedMeActivity.this.finish();
            }
        };

        // Load the current user profile
        enqueueTask(new ProfileActivity.ProfileLoader());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the list is fetched again after returning
        // from another user's profile.
        enqueueTask(new FetchAddedMeAction());
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screenTitle_addedMe);
    }

    @Override
    protected void onAppNotReady() {
        // Used instead of the normal layout while the app cannot show this screen yet.
        this.setContentView(R.layout.flash_screen);
    }

    private void showDefaultCover() {
        // The overlay is hidden only on the default cover; nothing here shows it again.
        coverOverlay.setVisibility(View.GONE);
        coverView.setImageResource(R.mipmap.profile_defaultbg);
    }

    /**
     * Static, so it keeps no reference to the activity; the view arrives through onResult.
     */
    public static class FetchAddedMeAction implements ResultCallback {

        @Override
        public void onResult(Exitable exitable) {
            // The Exitable must be an AddedMeView, or the cast fails.
            fetchAddedMe((AddedMeView) exitable);
        }

        /**
         * Returns at once; the session check, the fetch and the callbacks all run later on the
         * upload queue thread.
         */
        public void fetchAddedMe(final AddedMeView addedMeView) {
            final MediaServices app = StorehouseApplication.getServiceLocator();
            app.getUploadQueue().execute(new Runnable() {

                @Override
                public void run() {
                    // verify the user is logged in
                    StorehouseSession currentUser = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
                    // With no stored session there is no user ID to fetch followers for, so the
                    // screen is closed.
                    if (currentUser == null) {
                        logger.error("ERROR user must be logged in to see profile");
                        addedMeView.exit();
                    } else {
                        // beginLoading and endLoading are paired; the finally block ends the task even
                        // when the API throws.
                        String tag = app.getTaskRunner().beginLoading();
                        try {
                            StorehouseUser user = currentUser.getUser();
                            // Asks for the users who follow the session user, and the result
                            // replaces the whole list in the adapter.
                            List<StorehouseUser> usersAddedMe = app.getApi().fetchUsersFollowingUser(user.getID(), 0);
                            addedMeView.showUsers(usersAddedMe);
                        } catch (APIException e) {
                            // Any API failure closes the screen instead of leaving an empty list.
                            logger.error("ERROR couldn't get user profile", e);
                            addedMeView.exit();
                        } finally {
                            app.getTaskRunner().endLoading(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Carries only the target user's ID, the follow or unfollow direction and the application, and
     * gets the view later through onResult.
     */
    public static class ToggleFollowAction implements ResultCallback {

        private final boolean follow;
        private final String userID;
        /**
         * Used only to reach the storage cache after a successful follow.
         */
        private StorehouseApplication application;

        @Override
        public void onResult(Exitable exitable) {
            runAction((AddedMeView) exitable);
        }

        public ToggleFollowAction(StorehouseApplication application, String userID, boolean follow) {
            this.follow = follow;
            this.userID = userID;
            this.application = application;
        }

        /**
         * Same session check and loading pairing as fetchAddedMe, but it changes the follow state
         * before fetching the list again.
         */
        public void runAction(final AddedMeView addedMeView) {
            final MediaServices app = StorehouseApplication.getServiceLocator();
            app.getUploadQueue().execute(new Runnable() {

                @Override
                public void run() {
                    // verify the user is logged in
                    StorehouseSession currentUser = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
                    if (currentUser == null) {
                        logger.error("ERROR user must be logged in to see profile");
                        addedMeView.exit();
                    } else {
                        String tag = app.getTaskRunner().beginLoading();
                        try {
                            logger.debug("following " + follow);
                            // true calls followUser, false calls unfollowUser; if that call
                            // throws, the tracking and the list fetch below are skipped.
                            if (follow) {
                                app.getApi().followUser(userID);
                                // Only a follow is tracked as an added user; an unfollow is not
                                // tracked.
                                application.getStorageCache().trackAddedUser();
                            } else {
                                app.getApi().unfollowUser(userID);
                            }

                            // The follower list is fetched again after the change so the rows'
                            // follow flags come from the server rather than from the tap.
                            StorehouseUser user = currentUser.getUser();
                            List<StorehouseUser> usersAddedMe = app.getApi().fetchUsersFollowingUser(user.getID(), 0);
                            addedMeView.showUsers(usersAddedMe);
                        } catch (APIException e) {
                            logger.error("ERROR couldn't get user profile", e);
                            // A failure in the follow, the unfollow or the fetch closes the
                            // screen.
                            addedMeView.exit();
                        } finally {
                            app.getTaskRunner().endLoading(tag);
                        }
                    }
                }
            });
        }
    }
}
