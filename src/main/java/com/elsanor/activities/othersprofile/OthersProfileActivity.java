/*
 * Shows another user's profile and lets the current user follow, unfollow, block or unblock that
 * user, or open the invite-to-space screen for them. The profile id comes from the intent's data
 * URI or, failing that, an extra; without one, setUpPresenters finishes at once, otherwise it
 * binds the views and enqueues FetchProfileTask. Each task runs its API call on the upload queue
 * between beginLoading and endLoading and reports through a ProfileView method. Every success path
 * stores the returned user in profileUser and redraws the follow and block state, while the avatar
 * and cover images load asynchronously and are matched to their views by tag.
 */
package com.elsanor.activities.othersprofile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.utils.ErrorMessages;
import com.elsanor.view.ImageUtils;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.data.resource.result.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OthersProfileActivity extends BaseActivity<ProfileView> implements ProfileView
{
	private static final Logger logger = LoggerFactory.getLogger(OthersProfileActivity.class);
	private ImageView avatarView;
	private ImageView backgroundView;
	private TextView websiteView;
	private TextView fullNameView;
	private TextView bioView;
	private TextView usernameView;
	private View profileContainer;
	private View followContainer;
	private View followButton;
	private View unfollowButton;
	private View addedYouView;
	private View blockedTextView;
	private View backgroundOverlay;
	/**
	 * Null when neither the data URI nor the extra supplied an id; setUpPresenters then finishes
	 * instead of inflating the layout.
	 */
	private String profileId = null;
	/**
	 * Null until the first load arrives, and while it is null onPrepareOptionsMenu leaves the
	 * block and unblock items untouched. Each block, unblock or follow result replaces it.
	 */
	private StorehouseUser profileUser = null;
    // handle image loading/setting
    private llc.ufwa.concurrency.ImageLoadExecutor imageLoadGroup = new llc.ufwa.concurrency.ImageLoadExecutor();
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent i = getIntent();
        Uri parseUrl = i.getData();
        // The data URI wins over the extra: a URI whose path is /profile/42 yields the id 42.
        if(parseUrl != null)
        {
            profileId = parseUrl.getLastPathSegment();
        }
        else if(i.hasExtra("other.profile.id"))
        {
            profileId = i.getStringExtra("other.profile.id");
        }
        else
        {
            profileId = null;
        }
        // Set before super.onCreate so profileId is known before any setup that call triggers.
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onAppNotReady()
    {
        setContentView(R.layout.flash_screen);
    }
    @Override
    protected Set<llc.ufwa.binding.Binding<?>> getTasks()
    {
        return null;
    }
    @Override
    protected Class<ProfileView> getControllerClass()
    {
        return ProfileView.class;
    }
    @Override
    protected Set<llc.ufwa.display.Display2> getViews()
    {
		Set<llc.ufwa.display.Display2> views = new HashSet<llc.ufwa.display.Display2>();
		views.add(this);
        return views;
    }
    @Override
    protected void setUpPresenters()
    {
        if(profileId == null)
        {
            logger.error("ERROR YOU MUST SPECIFY A PROFILE ID, EXITING");
            finish();
        }
        else
        {
            setContentView(R.layout.activity_others_profile);
        	profileContainer = findViewById(R.id.profile_mainContainer);
        	// Kept INVISIBLE, which still reserves its layout space, until bindProfile shows it
        	// once the user has loaded.
        	profileContainer.setVisibility(View.INVISIBLE);
        	avatarView = (ImageView)findViewById(R.id.user_image);
        	backgroundView = (ImageView)findViewById(R.id.common_profile_background_view);
        	websiteView = (TextView)findViewById(R.id.profile_url);
        	// These texts stay empty until bindProfile fills them in.
        	websiteView.setText("");
        	fullNameView = (TextView)findViewById(R.id.full_name);
        	fullNameView.setText("");
        	usernameView = (TextView)findViewById(R.id.username);
        	usernameView.setText("");
        	bioView = (TextView)findViewById(R.id.description);
        	bioView.setText("");
        	followContainer = findViewById(R.id.profile_followContainer);
        	followButton = findViewById(R.id.profile_followButton);
        	unfollowButton = findViewById(R.id.profile_unfollowButton);
        	addedYouView =findViewById(R.id.othersProfile_addedYou);
        	backgroundOverlay = findViewById(R.id.common_profile_background_overlay);
        	// Both buttons go through toggleFollow and differ only in the flag passed to
        	// FollowTask.
        	followButton.setOnClickListener(new View.OnClickListener() 
        	{
				public void onClick(View v) 
				{
					toggleFollow(true);
				}
			});
        	unfollowButton.setOnClickListener(new View.OnClickListener() 
        	{
				public void onClick(View v) 
				{
					toggleFollow(false);
				}
			});
        	blockedTextView = findViewById(R.id.othersProfile_blockedText);
        	// Enqueued only after every view is found, since the result path writes to all of
        	// them.
        	loadProfile();
        }
    }
    @Override
    protected void onActionBarReady(ActionBar actionBar) 
    {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.screenTitle_otherProfiles);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.profile_other_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) 
    {
        // Exactly one of block and unblock is shown, chosen by isBlocked. updateFollowState calls
        // invalidateOptionsMenu, so this runs again after each change.
        if(profileUser != null) 
        {
            if(profileUser.isBlocked()) 
            {
                menu.findItem(R.id.block_this_person).setVisible(false);
                menu.findItem(R.id.unblock_this_person).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.block_this_person).setVisible(true);
                menu.findItem(R.id.unblock_this_person).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case R.id.add_to_a_space:
            {
                // Passes profileId under the key InviteUserToSpaceActivity reads as the user to
                // invite.
                Intent intent = new Intent(this, InviteUserToSpaceActivity.class);
                intent.putExtra("intent-userIdToAdd", profileId );
                startActivity(intent);
                return true;
                
            }
            case R.id.block_this_person:
            {
                blockUser();
                return true;
            }
            case R.id.unblock_this_person:
            {
                unblockUser();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
	@Override
	public void exit()
	{
		finish();
	}
	/**
	 * Stores the user first, because updateFollowState and onPrepareOptionsMenu both read
	 * profileUser rather than the argument.
	 */
	private void bindProfile(StorehouseUser user)
	{
        this.profileUser = user;
        
		// A username of abc shows as @abc.
		usernameView.setText("@" + user.getUsername());
		fullNameView.setText(user.getFullName());
		// A bio made only of whitespace hides the view instead of showing blank text.
		if(user.getBio().trim().length() == 0) 
		{
			bioView.setVisibility(View.GONE);
		}
		else 
		{
			bioView.setText(user.getBio());
		}
		final String webSite = user.getWebSite();
		// The label drops the scheme and keeps the host followed by the path, each one added only
		// when the parsed URI has it.
		Uri webSiteUri = Uri.parse(webSite);
        StringBuilder urlBuilder = new StringBuilder();
        if(webSiteUri.getHost() != null )
        {
            urlBuilder.append(webSiteUri.getHost());
        }
        if(webSiteUri.getPath() != null )
        {
            urlBuilder.append(webSiteUri.getPath());
        }
		websiteView.setText(urlBuilder.toString());
		
		websiteView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				try
				{
					Uri url;
					if(webSite.startsWith("http://") || webSite.startsWith("https://"))
					{
						url = Uri.parse(webSite);
					}
					else
					{
						url = Uri.parse("http://" + webSite);
					}
					Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, url);
					startActivity(browserIntent);
				}
				catch (ActivityNotFoundException e)
				{
					// no app can open the link; ignore the click
				}
			}
			
		});
		String userImageUrl;
		StorehouseImage avatarImage = user.getAvatarImage();
		// A missing avatar image becomes a null URL, which loadAvatar answers with the default
		// image; the cover image below follows the same rule.
		if(avatarImage != null)
		{
			userImageUrl = avatarImage.getUrl();
		}
		else
		{
			userImageUrl = null;
		}
		loadAvatar(userImageUrl);
		final String userBackgroundImage;
		StorehouseImage coverImage = user.getCoverImage();
        if(coverImage != null)
        {
            userBackgroundImage = coverImage.getUrl();
        }
        else
        {
            userBackgroundImage = null;
        }
        loadBackground(userBackgroundImage);
        // Follow state is set while the container is still invisible, so the container is revealed
        // with its buttons already chosen.
        updateFollowState();
		profileContainer.setVisibility(View.VISIBLE);
	}
    /**
     * Derives every follow and block widget from profileUser, which must be non-null; each caller
     * assigns profileUser just before calling it.
     */
    private void updateFollowState()
    {
        // A blocked user hides the follow buttons, the added-you marker and their container, and
        // shows only the blocked text.
        if(profileUser.isBlocked())
        {
            followContainer.setVisibility(View.GONE);
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.GONE);
            addedYouView.setVisibility(View.GONE);
            blockedTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            blockedTextView.setVisibility(View.GONE);
            // The two buttons are exclusive: a followed user shows unfollow, any other shows
            // follow.
            if(profileUser.isFollowedByCurrentUser())
            {
                followButton.setVisibility(View.GONE);
                unfollowButton.setVisibility(View.VISIBLE);
            }
            else
            {
                followButton.setVisibility(View.VISIBLE);
                unfollowButton.setVisibility(View.GONE);
            }
            // Independent of the buttons, the added-you marker reflects whether this user follows
            // the current user.
            if(profileUser.isFollowingCurrentUser())
            {
                addedYouView.setVisibility(View.VISIBLE);
            }
            else
            {
                addedYouView.setVisibility(View.GONE);
            }
            followContainer.setVisibility(View.VISIBLE);
        }
        // Refreshes the menu so onPrepareOptionsMenu swaps the block and unblock items.
        invalidateOptionsMenu();
    }
	private void loadAvatar(String avatarUrl)
	{
		// A null or empty URL shows the default avatar without starting a load.
		if(avatarUrl == null || TextUtils.isEmpty(avatarUrl))
        {
            showDefaultAvatar();
            return;
        }
		try
		{
		    // A fresh String is built for each call; time 1000 with URL a.png gives 1000a.png. The
		    // callback compares with == against this exact object, so even an equal string built
		    // by another call counts as a different request.
		    final String tag = System.currentTimeMillis() + avatarUrl;
        	avatarView.setTag(tag);
        	int avatarPixels = getResources().getDimensionPixelSize(R.dimen.profile_userProfileImage_diameter);
            llc.ufwa.image.AsyncImageLoader.load
            (
                new ActivityScope(this),
                StorehouseApplication.getServiceLocator().getImageLoader(),
                imageLoadGroup,
                new Callback<Object, ResourceResult<Bitmap>>()
                {
                    public Object call(ResourceResult<Bitmap> image)
                    {
                        Bitmap bitmap = image.getValue();
                        // A missing bitmap falls back to the default avatar; a tag replaced by a
                        // later request leaves the view alone.
                        if(bitmap != null && avatarView.getTag() == tag)
                        {
                            // Only the avatar is cropped to a circle; the background bitmap is set
                            // as it arrives.
                            bitmap = ImageUtils.circleCrop(bitmap);
                            avatarView.setImageBitmap(bitmap);
                        }
                        else if(avatarView.getTag() == tag)
                        {
                            showDefaultAvatar();
                        }
                        return null;
                    }
                },
                SizedImageRequest.createAvatar(this, avatarUrl)
            );
    	}
        catch (llc.ufwa.data.exception.ConversionException e)
		{
        	logger.error("ERROR:", e);
        	showDefaultAvatar();
		}
	}
	private void showDefaultAvatar()
	{
        avatarView.setImageResource(R.mipmap.profile_defaultavatar);
	}
    private void loadBackground(String backgroundUrl)
    {
        // A null or empty URL shows the default background and skips the load.
        if(backgroundUrl == null || TextUtils.isEmpty(backgroundUrl))
        {
            showDefaultBackground();
            return;
        }
        try
        {
        	// Same identity-tag scheme as loadAvatar, so a stale result for this view is ignored.
        	final String tag = System.currentTimeMillis() + backgroundUrl;
        	backgroundView.setTag(tag);
            llc.ufwa.image.AsyncImageLoader.load
            (
                new ActivityScope(this),
                StorehouseApplication.getServiceLocator().getImageLoader(),
                imageLoadGroup,
                new Callback<Object, ResourceResult<Bitmap>>()
                {
                    public Object call(ResourceResult<Bitmap> image)
                    {
                        Bitmap bitmap = image.getValue();
                        if(bitmap != null && backgroundView.getTag() == tag)
                        {
                        	backgroundView.setImageBitmap(bitmap);
                        }
                        else if(backgroundView.getTag() == tag)
                        {
                            // A load that yields no bitmap for the current tag falls back to the
                            // default background, which also hides the overlay.
                            showDefaultBackground();
                        }
                        return null;
                    }
                },
                SizedImageRequest.create(this, backgroundUrl, false)
            );
        }
        catch (llc.ufwa.data.exception.ConversionException e)
        {
        	logger.error("ERROR:", e);
        	showDefaultBackground();
        }
    }
    private void showDefaultBackground() 
    {
    	// The overlay is hidden only on this path; a loaded background leaves its visibility
    	// unchanged.
    	backgroundOverlay.setVisibility(View.GONE);
    	backgroundView.setImageResource(R.mipmap.profile_defaultbg);
    }

	private void loadProfile()
	{
		// The result arrives through onProfileLoaded or showProfileLoadError.
		enqueueTask(new FetchProfileTask(profileId));
	}
	@Override
	public void onProfileLoaded(StorehouseUser profile)
	{
		bindProfile(profile);
	}
	@Override
	public void showProfileLoadError(String errorMessage)
	{
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Static, like the other tasks, so it holds no implicit activity reference and reaches the
	 * screen only through the controller passed to onResult.
	 */
	private static class FetchProfileTask implements ResultCallback
    {
		private final String profileId;
		@Override
		public void onResult(Exitable controller)
        {
			runFetchProfile((ProfileView)controller);
		}
		public FetchProfileTask(String profileId) {
			this.profileId = profileId;
		}
		public void runFetchProfile(final ProfileView profileView)
		{
		    final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable()
            {
                public void run()
                {
            		// endLoading in the finally block runs after success and after the early return
            		// on APIException alike.
            		String taskName = services.getTaskRunner().beginLoading();
                    try
                    {
                		StoreHouseAPI api = services.getApi();
                		// The fetched user is passed on unchecked, and bindProfile reads its
                		// fields directly.
                		StorehouseUser user = api.fetchUserWithID(profileId);
                		profileView.onProfileLoaded(user);
                	}
                	catch (APIException e)
                	{
                		logger.error("ERROR couldn't get user profile", e);
                		// On failure the profile container stays invisible and only the message is
                		// shown.
                		profileView.showProfileLoadError(ErrorMessages.getErrorMessage(e, "Could not retrieve user profile"));
                		return;
                	}
                	finally
                	{
                		services.getTaskRunner().endLoading(taskName);
                	}
                }
            });
		}
    }
    private void blockUser()
    {
        enqueueTask(new BlockTask(profileId));
    }
    @Override
    public void onUserBlocked(StorehouseUser user) 
    {
        // The user returned by blockUser replaces profileUser, so isBlocked comes from the
        // server's answer rather than from a local toggle.
        profileUser = user;
        updateFollowState();
    }
    @Override
    public void showBlockError(String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * Blocks profileId on the upload queue and reports through onUserBlocked or showBlockError; it
     * has no session check.
     */
    private static class BlockTask implements ResultCallback
    {
        private final String profileId;
        @Override
        public void onResult(Exitable controller)
        {
            runBlock((ProfileView)controller);
        }
        public BlockTask(String profileId) {
            this.profileId = profileId;
        }
        public void runBlock(final ProfileView profileView)
        {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable()
            {
                public void run()
                {
                    String taskName = services.getTaskRunner().beginLoading();
                    try
                    {
                        StoreHouseAPI api = services.getApi();
                        StorehouseUser user = api.blockUser(profileId);
                        profileView.onUserBlocked(user);
                    }
                    catch (APIException e)
                    {
                        logger.error("ERROR couldn't block user");
                        profileView.showBlockError(ErrorMessages.getErrorMessage(e, "Could not block user"));
                        return;
                    }
                    finally
                    {
                        services.getTaskRunner().endLoading(taskName);
                    }
                }
            });
        }
    }
    private void unblockUser()
    {
        enqueueTask(new UnblockTask(profileId));
    }
    @Override
    public void onUserUnblocked(StorehouseUser user)
    {
        // As with a block, the returned user drives the redraw and the menu swap.
        profileUser = user;
        updateFollowState();
    }
    @Override
    public void showUnblockError(String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * Mirror of BlockTask, calling unblockUser and reporting through onUserUnblocked or
     * showUnblockError.
     */
    private static class UnblockTask implements ResultCallback
    {
        private final String profileId;
        @Override
        public void onResult(Exitable controller)
        {
            runUnblock((ProfileView)controller);
        }
        public UnblockTask(String profileId)
        {
            super();
            this.profileId = profileId;
        }
        public void runUnblock(final ProfileView profileView)
        {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable()
            {
                public void run()
                {
                    String taskName = services.getTaskRunner().beginLoading();
                    try
                    {
                        StoreHouseAPI api = services.getApi();
                        StorehouseUser user = api.unblockUser(profileId);
                        profileView.onUserUnblocked(user);
                    }
                    catch (APIException e)
                    {
                        logger.error("ERROR couldn't unblock user");
                        profileView.showUnblockError(ErrorMessages.getErrorMessage(e, "Could not unblock user"));
                        return;
                    }
                    finally
                    {
                        services.getTaskRunner().endLoading(taskName);
                    }
                }
            });
        }
    }
    private void toggleFollow(boolean shouldFollow)
    {
        enqueueTask(new FollowTask(profileId, shouldFollow));
    }
    @Override
    public void onFollowChanged(StorehouseUser user)
    {
        // The added user is tracked only when the result says the user is now followed; an
        // unfollow is not tracked.
        if(user != null && user.isFollowedByCurrentUser())
        {
            getApp().getStorageCache().trackAddedUser();
        }
        // profileUser is replaced even when the new user is not followed, so an unfollow brings
        // the follow button back.
        profileUser = user;
        updateFollowState();
    }
    @Override
    public void showFollowError(String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * Public, unlike the other tasks. It checks the session before beginLoading, so without a
     * session it only closes the screen.
     */
    public static class FollowTask implements ResultCallback
    {
        private final String profileId;
        private final boolean shouldFollow;
        @Override
        public void onResult(Exitable controller)
        {
            runFollow((ProfileView)controller);
        }
        public FollowTask(String profileId, boolean shouldFollow) 
        {
            this.profileId = profileId;
            this.shouldFollow = shouldFollow;
        }
        public void runFollow(final ProfileView profileView)
        {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable()
            {
                public void run()
                {
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null)
                    {
                        logger.error("ERROR user must be logged in to see profile");
                        profileView.exit();
                    }
                    else
                    {
                        String taskName = services.getTaskRunner().beginLoading();
                        try
                        {
                            StoreHouseAPI api = services.getApi();
                            StorehouseUser user;
                            // followUser answers with a list and its first element is used;
                            // unfollowUser answers with one user.
                            if(shouldFollow)
                            {
                                user= api.followUser(profileId).get(0);
                            }
                            else
                            {
                                user = api.unfollowUser(profileId);
                            }
                            // A null user is reported as an error with the text Unable to follow
                            // user or Unable to unfollow user, depending on shouldFollow.
                            if(user != null)
                            {
                                profileView.onFollowChanged(user);
                            }
                            else
                            {
                                logger.error("Error: Unable to "+(shouldFollow?"follow":"unfollow")+" user");
                                profileView.showFollowError("Unable to "+(shouldFollow?"follow":"unfollow")+" user");
                            }
                        }
                        catch (APIException e)
                        {
                            logger.error("ERROR couldn't get user profile", e);
                            // The same text is passed to ErrorMessages as the default.
                            profileView.showFollowError(ErrorMessages.getErrorMessage(e, "Unable to "+(shouldFollow?"follow":"unfollow")+" user"));
                            return;
                        }
                        finally
                        {
                            services.getTaskRunner().endLoading(taskName);
                        }
                    }
                }
            });
        }
    }
}
