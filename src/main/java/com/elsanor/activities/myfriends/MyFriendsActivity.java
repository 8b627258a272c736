/*
 * Shows the signed-in user's followed users in a list over a profile cover background.
 * setUpPresenters inflates the layout, attaches a FriendsAdapter and an item click that opens the
 * tapped user's profile, builds the FriendsView that loaders call back into, and then enqueues a
 * profile loader and a FriendsPresenter. FriendsPresenter reads the persisted session, fetches the
 * followed users through the API inside a Runnable on the upload queue and passes them to
 * showFriends. onUserLoaded loads the cover image under a per-load tag, or falls back to the
 * default background.
 */
package com.elsanor.activities.myfriends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.addfriends.AddFriendsActivity;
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
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFriendsActivity extends BaseActivity<FriendsView> {
	
	private static final Logger logger = LoggerFactory
			.getLogger(MyFriendsActivity.class);
	
	/**
	 * Executor handed to the cover image load in onUserLoaded.
	 */
	private ImageLoadExecutor imageRequestGroup = new ImageLoadExecutor();

	
	private ListView friendsList;
	private FriendsAdapter friendsAdapter;
	private FriendsView friendsView;
	
	private ImageView backgroundView;
	private View backgroundOverlay;

	public MyFriendsActivity() {

	}

	@Override
	protected Set<Binding<?>> getTasks() {

		return new HashSet<Binding<?>>();
	}

	/**
	 * The set holds friendsView, which stays null until setUpPresenters has assigned it.
	 */
	@Override
	protected Set<Display2> getViews() {

		Set<Display2> views = new HashSet<Display2>();
		views.add(friendsView);
		return views;
	}

	@Override
	protected Class getControllerClass() {
		return FriendsView.class;
	}

	@Override
	protected void setUpPresenters() {
		MediaServices services = StorehouseApplication.getServiceLocator();
		// The layout must be set first, since the findViewById calls below search the inflated
		// content.
		setContentView(R.layout.activity_my_friends);
		backgroundView = (ImageView)findViewById(R.id.common_profile_background_view);
		backgroundOverlay = findViewById(R.id.common_profile_background_overlay);
		friendsList = (ListView) findViewById(R.id.my_friends_list);
		friendsAdapter = new FriendsAdapter(this);
		friendsList.setAdapter(friendsAdapter);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StorehouseUser user = (StorehouseUser) friendsAdapter
						.getFriend(position);
				Intent intent = new Intent(MyFriendsActivity.this,
						OthersProfileActivity.class);

				// The tapped user's ID travels to OthersProfileActivity under the
				// "other.profile.id" key.
				intent.putExtra("other.profile.id",
						user.getID());
				startActivity(intent);

			}

		});

		// The implementation handed to the enqueued loaders; each callback acts on this activity's
		// views.
		friendsView = new FriendsView() {

			@Override
			public void showFriends(List<StorehouseUser> friends) {
				friendsAdapter.setFriends(friends);
			}

			@Override
			public void onUserLoaded(final StorehouseUser user) {
				StorehouseImage coverImage = user.getCoverImage();
				// A missing cover, a null URL, or a blank or whitespace-only URL such as "  " all
				// show the default background without starting a load.
				if (coverImage == null) {
					showDefaultBackground();
				} else {
					String url = coverImage.getUrl();
					if (url == null || TextUtils.isEmpty(url.trim())) {
						showDefaultBackground();
					} else {
						try {
							// A fresh tag per load, so when onUserLoaded runs twice only the
							// callback holding the latest tag updates the background.
							final String tag = System.currentTimeMillis()
									+ user.toString();
							backgroundView.setTag(tag);
							AsyncImageLoader
									.load(new ActivityScope(
											MyFriendsActivity.this),
											StorehouseApplication
													.getServiceLocator()
													.getImageLoader(),
											imageRequestGroup,
											new llc.ufwa.concurrency.Callback() {

												@Override
												public Object call(Object result) {
													return handleBitmap((ResourceResult<Bitmap>) result);
												}

												public Object handleBitmap(
														ResourceResult<Bitmap> result) {
													// A tag replaced by a later load leaves the view alone;
													// a null bitmap falls back to the default background.
													if (backgroundView.getTag() != tag) {
														// Another load has replaced the tag since this
														// request started, so this result is dropped.
														return null;
													}
													if (result.getValue() != null) {
														backgroundView
																.setImageBitmap(result
																		.getValue());
													} else {
														// A load that yields no bitmap shows the default
														// background.
														showDefaultBackground();
													}
													return null;
												}

											},
											SizedImageRequest
													.create(MyFriendsActivity.this,
															user.getCoverImage()
																	.getUrl(),
															true));
						} catch (ConversionException e) {
							// The failure is only logged; the background keeps whatever it was
							// showing before.
							logger.error("ERROR:", e);
						}
					}
				}
			}

			@Override
			public void exit() {
				MyFriendsActivity.this.finish();
			}

		};
		// Both loaders are enqueued only after friendsView exists, so they have a view to call
		// back into.
		enqueueTask(new ProfileActivity.ProfileLoader());
		enqueueTask(new FriendsPresenter());
	}

	@Override
	protected void onAppNotReady() {
		// Until the app is ready, the flash screen layout is shown instead of the friends list.
		setContentView(R.layout.flash_screen);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public static class FriendsPresenter implements ResultCallback {

		public FriendsPresenter() {

		}

		@Override
		public void onResult(final Exitable view) {

			// The view handed in must be a FriendsView, or this cast throws.
			loadFriends((FriendsView) view);
		}

		public void loadFriends(final FriendsView view) {

			final MediaServices services = StorehouseApplication
					.getServiceLocator();
			// The session read, API call and showFriends all run inside this Runnable on the
			// upload queue.
			services.getUploadQueue().execute(new Runnable() {

				@Override
				public void run() {
					StorehouseSession session = StorehouseApplication
							.getServiceLocator().getSessionRetriever()
							.getSessionFromPersistance();
					// Without a persisted session there is no user to look up, so the screen is
					// closed.
					if (session == null) {
						logger.error("ERROR user must be logged in to see profile");
						view.exit();
					} else {
						// The token from beginLoading must be handed back to endLoading, which the
						// finally block does.
						final String lockToken = services.getTaskRunner().beginLoading();
						try {
							List<StorehouseUser> users = services.getApi()
									.fetchUsersFollowedByUser(
											session.getUser().getID(), 0);
							view.showFriends(users);
						} catch (APIException e) {
							logger.error("ERROR couldn't get user profile", e);
							// On an API failure the screen is closed; the return still runs the
							// finally block, so loading is ended.
							view.exit();
							return;
						} finally {
							services.getTaskRunner().endLoading(lockToken);
						}
					}
				}

			});

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			// Finishing after the start takes this screen out of the back stack, so Back from the
			// add screen doesn't return here.
			startActivity(new Intent(this, AddFriendsActivity.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_friends_menu, menu);
		// The menu is inflated before the superclass call, so its items are in the menu the
		// superclass handles.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.screenTitle_myFriends);
	}

	@Override
	protected void onActionBarReady(ActionBar actionBar) {
		// Enables the up arrow in the action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Hides the overlay and shows the bundled default image. Used when there is no usable cover
	 * image or its load fails.
	 */
	private void showDefaultBackground() {
		backgroundOverlay.setVisibility(View.GONE);
		backgroundView.setImageResource(R.mipmap.profile_defaultbg);
	}

}
