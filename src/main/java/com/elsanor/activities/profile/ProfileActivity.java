/*
 * Shows the signed-in user's profile and keeps it current. setUpPresenters inflates the layout,
 * hides the main container, clears the text fields, wires the friends, add-friends and avatar
 * buttons, and queues a ProfileLoader; onResume queues an AppCountsLoader each time. Both loaders
 * fetch from the API on the upload queue and call back into the ProfileView built in getViews,
 * which fills the fields, loads avatar and cover images and then shows the container. Returning
 * from the edit or settings screen with its expected result code queues a fresh ProfileLoader.
 */
package com.elsanor.activities.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.addfriends.AddFriendsActivity;
import com.elsanor.activities.myfriends.MyFriendsActivity;
import com.elsanor.activities.profile.settings.ProfileEditSettingsActivity;
import com.elsanor.activities.profile.settings.ProfileSettingsActivity;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.ImageUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileActivity extends BaseActivity<ProfileView> {

    private static final Logger logger = LoggerFactory.getLogger(ProfileActivity.class);

    private ImageView avatarView;
    private ImageView coverView;

    private TextView websiteView;

    private TextView fullNameView;
    private TextView usernameView;
    private TextView bioView;

    private View myFriendsButton = null;
    private TextView myFriendsCountView = null;
    private View addFriendsButton = null;
    private View addFriendsIndicator = null;

    private View mainContainer;
    private View coverOverlay;

    /**
     * Passed to AsyncImageLoader for both the avatar and the cover loads.
     */
    private Executor executor = new MainLooperScheduler();

    /**
     * Queue shared by the avatar and cover image requests.
     */
    private ImageLoadExecutor taskQueue = new ImageLoadExecutor();

    @Override
    protected void setUpPresenters() {
        setContentView(R.layout.activity_profile);
        mainContainer = findViewById(R.id.profile_mainContainer);
        // Kept invisible until onUserLoaded has filled the fields.
        mainContainer.setVisibility(View.INVISIBLE);
        avatarView = ((ImageView) findViewById(R.id.user_image));

        this.coverView = (ImageView) findViewById(R.id.common_profile_background_view);

        this.websiteView = (TextView) findViewById(R.id.profile_url);
        // Text fields start empty, so nothing shows in them before the user loads.
        this.websiteView.setText("");

        this.fullNameView = (TextView) findViewById(R.id.full_name);
        this.fullNameView.setText("");

        this.usernameView = (TextView) findViewById(R.id.username);
        this.usernameView.setText("");

        this.bioView = (TextView) findViewById(R.id.description);
        this.bioView.setText("");

        coverOverlay = findViewById(R.id.common_profile_background_overlay);

        this.myFriendsButton = findViewById(R.id.my_friends_button);
        this.myFriendsCountView = (TextView) findViewById(R.id.my_friends_button_text);

        this.addFriendsButton = findViewById(R.id.add_friends_button);
        this.addFriendsIndicator = findViewById(R.id.add_friends_button_indicator);

        myFriendsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity(new Intent(ProfileActivity.this, MyFriendsActivity.class));
            }
        });

        addFriendsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity(new Intent(ProfileActivity.this, AddFriendsActivity.class));
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1298 is matched in onActivityResult, which reloads the profile when
                // the edit screen returns 4499.
                ProfileActivity.this.startActivityForResult(new Intent(ProfileActivity.this,
                        ProfileEditSettingsActivity.class), 1298);
            }
        });

        // Loads the profile once per setup; later reloads come only from onActivityResult.
        enqueueTask(new ProfileLoader());

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
      
        super.onResume();
        // Runs on every resume, so the new-followers indicator refreshes whenever the user comes
        // back to this screen.
        enqueueTask(new AppCountsLoader());
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Each screen has its own request and result code; any other result leaves the shown
        // profile as it is, and unknown request codes go to the superclass.
        switch (requestCode) {
            case 1298:
                
                if (resultCode == 4499) {
                    enqueueTask(new ProfileLoader());
                }
                break;
                
            case 1297:
                if (resultCode == 4498) {
                    enqueueTask(new ProfileLoader());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<Display2>();
        views.add(new ProfileView() {
            public void onUserLoaded(final StorehouseUser user) {
                try {
                    // A new String for this load; the image callbacks compare it with == against
                    // the view tags, so results from an older onUserLoaded call are dropped.
                    final String tag = System.currentTimeMillis() + user.toString();
                    ProfileActivity.this.usernameView.setText("@" + user.getUsername());
                    ProfileActivity.this.fullNameView.setText(user.getFullName());

                    // An empty or whitespace-only bio hides the field.
                    if (user.getBio().trim().length() == 0) {
                        ProfileActivity.this.bioView.setVisibility(View.GONE);
                    } else {
                        ProfileActivity.this.bioView.setVisibility(View.VISIBLE);
                        ProfileActivity.this.bioView.setText(user.getBio());
                    }
                    final String website = user.getWebSite();
                    Uri parsedWebsite = Uri.parse(website);
                    // Shows only host and path, without scheme or query; a value with no scheme
                    // has no host, so its whole text shows as the path.
                    StringBuilder displayWebsite = new StringBuilder();
                    if (parsedWebsite.getHost() != null) {
                        displayWebsite.append(parsedWebsite.getHost());
                    }
                    if (parsedWebsite.getPath() != null) {
                        displayWebsite.append(parsedWebsite.getPath());
                    }

                    ProfileActivity.this.websiteView.setText(displayWebsite.toString());
                    ProfileActivity.this.websiteView.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            try {
                                Uri parsed = Uri
                                        .parse(website.startsWith("http://")
                                                || website.startsWith("https://") ? website
                                                : "http://" + website);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, parsed);
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException anfe) {

                            }
                        }
                    });

                    int numFriends = user.getFollowingCount();
                    String numFriendsText;
                    // Zero has its own string; otherwise the plural text for the count is chosen
                    // and formatted only for counts above 1, so the single-friend text is used as
                    // it is. For 3, the plural text is formatted with 3.
                    if (numFriends == 0) {
                        numFriendsText = getString(R.string.profile_numFriends_zero);
                    } else {
                        numFriendsText = getResources().getQuantityString(
                                R.plurals.profile_numFriends, numFriends);
                        if (numFriends > 1) {
                            numFriendsText = String.format(numFriendsText, numFriends);
                        }
                    }

                    ProfileActivity.this.myFriendsCountView.setText(numFriendsText);
                    ProfileActivity.this.avatarView.setTag(tag);
                    // Without an avatar URL the default shows and no request is made.
                    if (user.getAvatarImage() == null || user.getAvatarImage().getUrl() == null) {
                        logger.debug("no avatar image " + user.getAvatarImage());
                        showDefaultAvatar();
                    } else {
                        logger.debug("User avatar image " + user.getAvatarImage().getUrl());
                        AsyncImageLoader
                                .load(executor, StorehouseApplication.getServiceLocator()
                                        .getImageLoader(),
                                        taskQueue,
                                        new Callback<Object, ResourceResult<Bitmap>>() {
                                            public Object call(final ResourceResult<Bitmap> result) {
                                                // A null result shows the default only if this load
                                                // is still current, so a stale failure can't replace
                                                // a newer avatar.
                                                if (result.getValue() != null
                                                        && avatarView.getTag() == tag) {
                                                    avatarView.setImageBitmap(ImageUtils
                                                            .circleCrop(result.getValue()));
                                                } else if (avatarView.getTag() == tag) {
                                                    showDefaultAvatar();
                                                }
                                                return null;
                                            }
                                        }, SizedImageRequest.createAvatar(ProfileActivity.this,
                                                user.getAvatarImage()
                                                        .getUrl()));
                    }

                    coverView.setTag(tag);
                    // Same flow as the avatar, without the circle crop; a missing URL shows the
                    // default cover.
                    if (user.getCoverImage() == null || user.getCoverImage().getUrl() == null) {
                        logger.debug("NO background image " + user.getCoverImage());
                        showDefaultCover();
                    } else {
                        logger.debug("User avatar image " + user.getCoverImage().getUrl());
                        AsyncImageLoader
                                .load(executor, StorehouseApplication.getServiceLocator()
                                        .getImageLoader(),
                                        taskQueue,
                                        new Callback<Object, ResourceResult<Bitmap>>() {
                                            public Object call(final ResourceResult<Bitmap> result) {
                                                if (result.getValue() != null
                                                        && coverView.getTag() == tag) {
                                                    coverView.setImageBitmap(result.getValue());
                                                } else if (coverView.getTag() == tag) {
                                                    showDefaultCover();
                                                }
                                                return null;
                                            }
                                        }, SizedImageRequest.create(ProfileActivity.this,
                                                user.getCoverImage()
                                                        .getUrl(),
                                                false));
                    }
                } catch (ConversionException e) {
                    logger.error("ERROR:", e);
                    // Defaults fill only views that have no image yet, so an image loaded earlier
                    // stays.
                    if(avatarView.getDrawable() == null) {
                        showDefaultAvatar();
                    }
                    if(coverView.getDrawable() == null) {
                        showDefaultCover();
                    }
                }
                // Shown after every call, including when an image request threw.
                mainContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void exit() {
                finish();
            }

            @Override
            public void onAppCountsLoaded(StorehouseAppCounts appCounts) {
                // The indicator shows only when there is at least one new follower.
                if (appCounts.getNewFollowers() > 0) {
                    addFriendsIndicator.setVisibility(View.VISIBLE);
                } else {
                    addFriendsIndicator.setVisibility(View.GONE);
                }
            }
        });
        return views;
    }

    @Override
    protected String getScreenTitle() {
        
        return getString(R.string.screenTitle_profile);
    }

    @Override
    protected Class<ProfileView> getControllerClass() {
        return ProfileView.class;
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        return null;
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar) {
        // Shows the up arrow in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.settings:
                // Request code 1297 returns to onActivityResult, which reloads the profile on
                // result 4498.
                startActivityForResult(new Intent(this, ProfileSettingsActivity.class), 1297);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fetches app counts on the upload queue, off the caller's thread; an APIException is only
     * logged, so the indicator keeps its last state.
     */
    private static class AppCountsLoader implements ResultCallback {

        @Override
        public void onResult(Exitable exitable) {
            // Expects the ProfileView created in getViews.
            loadAppCounts((ProfileView) exitable);
        }

        public void loadAppCounts(final ProfileView view) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {

                public void run() {
                    try {
                        StorehouseAppCounts appCounts = mediaServices.getApi().fetchAppCounts();
                        view.onAppCountsLoaded(appCounts);
                    } catch (APIException e) {
                        logger.error("ERROR Could not fetch app counts", e);
                    }
                }
            });

        }

    }

    @Override
    protected void onAppNotReady() {
        setContentView(R.layout.flash_screen);
    }

    /**
     * Loads the signed-in user's profile on the upload queue. With no stored session, or when the
     * fetch fails, it calls exit on the view, which for this activity finishes it; on success it
     * passes the user to onUserLoaded.
     */
    public static class ProfileLoader implements ResultCallback {

        @Override
        public void onResult(Exitable exitable) {
            // ProfileView extends ProfileUserView, so this cast also accepts the activity's view.
            loadProfile((ProfileUserView) exitable);
        }

        public void loadProfile(final ProfileUserView view) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {

                public void run() {
                    // The session supplies the ID of the user whose profile is fetched.
                    StorehouseSession session = StorehouseApplication.getServiceLocator()
                            .getSessionRetriever().getSessionFromPersistance();
                    if (session == null) {
                        logger.error("ERROR user must be logged in to see profile");
                        view.exit();
                    } else {
                        // The task is ended in finally, so endLoading runs even when the fetch fails
                        // and the view exits.
                        String taskKey = mediaServices.getTaskRunner().beginLoading();
                        try {
                            StorehouseUser user = mediaServices.getApi().fetchUserWithID(
                                    session.getUser().getID());
                            view.onUserLoaded(user);
                        } catch (APIException e) {
                            logger.error("ERROR couldn't get user profile", e);
                            view.exit();
                        } finally {
                            mediaServices.getTaskRunner().endLoading(taskKey);
                        }

                    }
                }
            });
        }

    }

    /**
     * Shown when there is no avatar URL, the load returns nothing, or an image request throws.
     */
    private void showDefaultAvatar() {
        avatarView.setImageResource(R.mipmap.profile_defaultavatar);
    }

    private void showDefaultCover() {

        // Also hides the overlay drawn over the cover when the default background is used.
        coverOverlay.setVisibility(View.GONE);
        coverView.setImageResource(R.mipmap.profile_defaultbg);
    }
}
