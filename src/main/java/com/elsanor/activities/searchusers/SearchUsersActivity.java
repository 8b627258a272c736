/*
 * Lets the user search other users by name, lists the matches and toggles following from each row.
 * A query comes either from typing in the search view or from an ACTION_SEARCH intent. Both paths
 * set currentQuery and enqueue a SearchByNameTask, whose results reach showSearchResults and are
 * dropped unless their query still equals currentQuery. A follow click enqueues a FollowUserTask,
 * which calls the API and then repeats the search so the rows show the new follow state. Setup
 * also enqueues a profile loader, and the cover image of the user passed to onUserLoaded becomes
 * the screen background.
 */
package com.elsanor.activities.searchusers;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.activities.profile.ProfileActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.utils.ErrorMessages;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.data.resource.result.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchUsersActivity extends BaseActivity<SearchUsersView> implements SearchUsersView {

	private static final Logger logger = LoggerFactory.getLogger(SearchUsersActivity.class);
	private ListView userList;
	private UserListAdapter userAdapter;
	private ImageView backgroundImage;
	private View backgroundOverlay;
	/**
	 * Queue handed to the image loader for the background load; the adapter keeps a separate queue
	 * for avatars.
	 */
	private ImageLoadExecutor requestQueue = new ImageLoadExecutor();
	/**
	 * Latest query, whether typed or received by intent; null until the first one arrives. Results
	 * for any other query count as stale and are ignored.
	 */
	private String currentQuery = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleSearchIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so later getIntent calls return this search, not the intent
		// that started the activity.
		setIntent(intent);

		handleSearchIntent(intent);
	}

	@Override
	protected Set<llc.ufwa.binding.Binding<?>> getTasks() {
		return new HashSet<llc.ufwa.binding.Binding<?>>();
	}

	@Override
	protected Set<llc.ufwa.display.Display2> getViews() {
		Set<llc.ufwa.display.Display2> displays = new HashSet<llc.ufwa.display.Display2>();
		displays.add(this);
		return displays;
	}

	@Override
	protected Class getControllerClass() {
		return SearchUsersView.class;
	}

	@Override
	protected void onAppNotReady() {
		setContentView(R.layout.flash_screen);
	}

	@Override
	protected void setUpPresenters() {
		setContentView(R.layout.activity_search_users);
		setupToolbar();
		setupSearchView();
		backgroundImage = (ImageView) findViewById(R.id.common_profile_background_view);
		// make the image cover the entire screen
		ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();
		// Sizes the background to the full display in pixels, e.g. 1080 by 1920, whatever the
		// parent layout's size.
		layoutParams.height = (int) getResources().getDisplayMetrics().heightPixels;
		layoutParams.width = (int) getResources().getDisplayMetrics().widthPixels;
		backgroundImage.setLayoutParams(layoutParams);
		backgroundOverlay = findViewById(R.id.common_profile_background_overlay);

		this.userList = (ListView) findViewById(R.id.search_users_list);
		// The follow button asks for the opposite of the row user's current state, so a followed
		// user is unfollowed and an unfollowed one is followed. The current query goes with the
		// task so it can refresh the same results.
		userAdapter = new UserListAdapter(this, new Callback<Void, StorehouseUser>() {
			@Override
			public Void call(StorehouseUser result) {
				boolean follow = !result.isFollowedByCurrentUser();
				enqueueTask(new FollowUserTask(getApp(), result.getID(), follow, currentQuery));
				return null;
			}
		});
		this.userList.setAdapter(userAdapter);
		this.userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Opens the tapped user's profile, passing the ID under the key other.profile.id.
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				StorehouseUser user = userAdapter.getUser(i);
				Intent intent = new Intent(SearchUsersActivity.this, OthersProfileActivity.class);
				intent.putExtra("other.profile.id", user.getID());
				startActivity(intent);
			}
		});

		enqueueTask(new ProfileActivity.ProfileLoader());
		// Rebuilds the options menu now that setupToolbar has installed the toolbar as the action
		// bar.
		invalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs the last non-empty query on each resume, so the list is fetched again rather
		// than kept from before.
		if (currentQuery != null && !TextUtils.isEmpty(currentQuery)) {
			enqueueTask(new SearchByNameTask(currentQuery));
		}
	}

	/**
	 * For example, typing "an" and then "ann" starts two searches. If the "an" results arrive
	 * after currentQuery has become "ann", they are discarded; while currentQuery is null, every
	 * result is discarded.
	 */
	@Override
	public void showSearchResults(String query, List<StorehouseUser> users) {
		//only if this is a non-stale result
		if (currentQuery != null && currentQuery.equals(query)) {
			userAdapter.setUsers(users);
		}
	}

	@Override
	public void onFollowChanged() {

	}

	@Override
	public void showError(String string) {
		// Invalidating the adapter rebuilds each row from its data, which also resets every follow
		// icon to the user's stored follow state.
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
		userAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onUserLoaded(final StorehouseUser user) {
		// This local shadows the view field of the same name, so the view is reached below through
		// this.backgroundImage.
		StorehouseImage backgroundImage = user.getCoverImage();
		if (backgroundImage == null) {
			showDefaultBackground();
		} else {
			String bgPath = backgroundImage.getUrl();
			// A null, empty or whitespace-only URL falls back to the default background without
			// starting a load.
			if (bgPath == null || TextUtils.isEmpty(bgPath.trim())) {
				showDefaultBackground();
			} else {
				try {
					// Each load gets its own tag. The callback compares tags by identity, so it
					// applies a bitmap only while the view still holds this exact String, and a
					// late, older load cannot overwrite a newer one.
					final String tag = System.currentTimeMillis() + user.toString();
					this.backgroundImage.setTag(tag);
					llc.ufwa.image.AsyncImageLoader.load(new ActivityScope(this),
							StorehouseApplication.getServiceLocator().getImageLoader(), requestQueue,
							new Callback<Void, ResourceResult<Bitmap>>() {
								@Override
								public Void call(ResourceResult<Bitmap> result) {
									// the tag changes when a newer load has been started for this view
									if (SearchUsersActivity.this.backgroundImage.getTag() != tag) {
										return null;
									}
									if (result.getValue() == null) {
										showDefaultBackground();
									} else {
										SearchUsersActivity.this.backgroundImage.setImageBitmap(result.getValue());
									}
									return null;
								}
							}, SizedImageRequest.create(this, user.getCoverImage().getUrl(), true));
				} catch (llc.ufwa.data.exception.ConversionException e) {
					// If the request cannot be converted, the error is logged and the default
					// background is shown instead.
					logger.error("ERROR:", e);
					showDefaultBackground();
				}
			}
		}
	}

	@Override
	public void exit() {
		finish();
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.screenTitle_searchUsers);
	}

	@Override
	protected void onActionBarReady(ActionBar bar) {
		bar.setDisplayHomeAsUpEnabled(true);
	}


	private void setupToolbar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	private void setupSearchView() {
		SearchView inputView = (SearchView) findViewById(R.id.searchView);
		SearchManager manager =
				(SearchManager) this.getSystemService(SEARCH_SERVICE);
		// Removes the width cap so the search field can span the toolbar.
		inputView.setMaxWidth(Integer.MAX_VALUE);
		// Keeps the field expanded instead of collapsing it to an icon.
		inputView.setIconifiedByDefault(false);
		// Binds the view to this activity's searchable configuration, so a submitted query is
		// delivered as an ACTION_SEARCH intent.
		inputView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
		inputView.setOnQueryTextListener(queryListener);
		inputView.setQueryHint(getString(R.string.search_for_people));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void handleSearchIntent(Intent searchIntent) {
		// Only ACTION_SEARCH intents carry a query; any other intent, such as a plain launch,
		// leaves currentQuery and the list unchanged.
		if (Intent.ACTION_SEARCH.equals(searchIntent.getAction())) {
			currentQuery = searchIntent.getStringExtra(SearchManager.QUERY);
			// A missing or empty query clears the list instead of searching.
			if (TextUtils.isEmpty(currentQuery)) {
				clearResults();
			} else {
				enqueueTask(new SearchByNameTask(currentQuery));
			}
		}
	}

	private void clearResults() {
		userAdapter.setUsers(Collections.<StorehouseUser>emptyList());
	}

	private void showDefaultBackground() {
		backgroundOverlay.setVisibility(View.GONE);
		backgroundImage.setImageResource(R.mipmap.profile_defaultbg);
	}

	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves the submit to the SearchView itself, which sends the search
			// intent using the searchable info set above.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String query) {
			// Every keystroke becomes the current query, so showSearchResults drops the results of
			// earlier keystrokes.
			currentQuery = query;
			if (TextUtils.isEmpty(currentQuery)) {
				clearResults();
			} else {
				enqueueTask(new SearchByNameTask(query));
			}
			return true;
		}
	};

	/**
	 * Static, so it holds no activity reference. The view arrives only through onResult.
	 */
	public static class SearchByNameTask implements ResultCallback {
		private final String query;

		@Override
		public void onResult(final Exitable activity) {
			// Assumes the delivered activity implements SearchUsersView; any other Exitable throws
			// ClassCastException here.
			runSearch((SearchUsersView) activity);
		}

		public SearchByNameTask(String query) {
			this.query = query;
		}

		public void runSearch(final SearchUsersView view) {
			final MediaServices services = StorehouseApplication.getServiceLocator();
			// The session check and the API call run as one task on the upload queue.
			services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					// The user counts as signed in only when a persisted session exists; without
					// one the screen closes.
					boolean authenticated = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() != null;

					if (!authenticated) {
						logger.error("ERROR user must be logged in to see profile");
						view.exit();
					} else {
						try {
							StoreHouseAPI api = services.getApi();
							List<StorehouseUser> userResults = api.searchByUserName(query);
							// The query is sent back with the results so the view can discard them
							// if the user has typed something else since.
							view.showSearchResults(query, userResults);
						} catch (APIException aex) {
							logger.error("ERROR couldn't get user profile", aex);
							// An API failure closes the screen instead of showing an error.
							view.exit();
						}
					}
				}
			});
		}
	}

	public static class FollowUserTask implements ResultCallback {
		private StorehouseApplication app;
		private final boolean follow;
		private final String userID;
		private final String searchQuery;

		public FollowUserTask(StorehouseApplication app, String userID, boolean follow, String searchQuery) {
			this.app = app;
			this.follow = follow;
			this.userID = userID;
			this.searchQuery = searchQuery;
		}

		@Override
		public void onResult(Exitable activity) {
			// Makes the same SearchUsersView cast as SearchByNameTask.
			runFollowAction((SearchUsersView) activity);
		}

		public void runFollowAction(final SearchUsersView view) {
			final MediaServices services = StorehouseApplication.getServiceLocator();
			services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					boolean authenticated = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() != null;

					if (!authenticated) {
						logger.error("ERROR user must be logged in to see profile");
						view.exit();
					} else {
						// The name returned by beginLoading is passed back to endLoading in the
						// finally block, so each started load ends whether the calls succeed or
						// throw.
						String taskName = services.getTaskRunner().beginLoading();
						try {
							StoreHouseAPI api = services.getApi();
							logger.debug("following " + follow);
							if (follow) {
								api.followUser(userID);
								// Only a follow, not an unfollow, is recorded in the storage
								// cache.
								app.getStorageCache().trackAddedUser();
							} else {
								api.unfollowUser(userID);
							}
							view.onFollowChanged();
							// Re-runs the original search so the rows pick up the new follow
							// state. The results appear only if searchQuery still matches the
							// view's current query.
							List<StorehouseUser> users = api.searchByUserName(searchQuery);
							view.showSearchResults(searchQuery, users);
						} catch (APIException e) {
							logger.error("ERROR Unable to " + (follow ? "follow" : "unfollow") + " user");
							// Builds the message from the exception and a default text, which
							// reads "Unable to unfollow user" when follow is false.
							view.showError(ErrorMessages.getErrorMessage(e, "Unable to " + (follow ? "follow" : "unfollow") + " user"));
						} finally {
							services.getTaskRunner().endLoading(taskName);
						}
					}
				}
			});
		}
	}


}
