/*
 * Shows one story as a scrolling list, with a top menu and, when the story is opened within a
 * space, a bottom toolbar for comments and favorites. Intent extras give the story and space ids,
 * and setUpPresenters builds the layout and adapter, then queues StoryLoader and, if needed,
 * SpaceLoader. Those ResultCallback tasks call the API on the upload queue and report back through
 * the StoryListener from getViews. That listener stores story and space and refreshes the UI from
 * them. onPrepareOptionsMenu uses those two fields and the session user to decide which actions
 * are shown.
 */
package com.elsanor.activities.story;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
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
import com.elsanor.activities.story.comments.ViewCommentsActivity;
import com.elsanor.activities.story.sharing.StorySharingActivity;
import com.elsanor.activities.storycreation.StoryCreationActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.view.FontLoader;
import com.elsanor.view.ImageUtils;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.TimelineItemTemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.concurrency.Throttler;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryActivity extends BaseActivity<StoryListener> {
	
	private static final Logger logger = LoggerFactory.getLogger(StoryActivity.class);

	/**
	 * Single thread that groups story elements off the UI thread in openStory.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private StoryAdapter adapter;
	private String storyId;
	private String spaceId;
	private ActionBar actionBar;
	private RecyclerView recyclerView;
	/**
	 * Shared by the avatar loads started in showUserInfo.
	 */
	private ImageLoadExecutor concurrencyManager = new ImageLoadExecutor();
	/**
	 * Created in setUpPresenters, so it stays null if setup never ran; onDestroy checks for that.
	 */
	private ExecutorService scrollExecutor = null;
	/**
	 * Filled from the serialized intent extra or later by showSpace; null until then, which hides
	 * commenting and remove-from-space.
	 */
	private StorehouseSpace space = null;
	/**
	 * Set by openStory; onPrepareOptionsMenu reads its author to decide the author-only actions.
	 */
	private StorehouseStory story = null;
	private Toolbar bottomToolbar = null;
	private View actionBarView = null;
	private TextView titleView = null;
	private ImageView userIconView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ids are read before the base class onCreate runs, because setUpPresenters rejects a
		// null storyId and initBottomToolbar branches on spaceId.
		Intent intent = getIntent();
		storyId = intent.getStringExtra("storehouse.story.id");
		
		// A serialized space supplies both the object and its id, and then setUpPresenters skips
		// SpaceLoader; otherwise only the id extra is available.
		space = (StorehouseSpace) intent.getSerializableExtra("storehouse.space.data");
		if(space != null) {
			spaceId = space.getID();
		} else {
			spaceId = intent.getStringExtra("storehouse.space.id");
		}
		
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(spaceId != null && space == null) {
		}
		
		// Runs on every resume, so the comment count is fetched again after coming back from the
		// comments screen.
		if(spaceId != null) {
			enqueueTask(new CommentCounter(spaceId, storyId));
		}
		
		if(recyclerView != null) {
			// Posting queues the refresh on the UI thread behind the work already pending there,
			// and the adapter check covers a resume before setup.
			recyclerView.post(new Runnable() {
				
				@Override
				public void run() {
					if(adapter != null) {
						adapter.refreshScrollItems();
					}
				}
			});
		}
	}
	
	@Override
	protected void onAppNotReady() {
		setContentView(R.layout.flash_screen);
	}
    
	@Override
	protected Set<Binding<?>> getTasks() {
		return null;
	}

	@Override
	protected Set<Display2> getViews() {
		Set<Display2> bindings = new HashSet<>();
		// The one listener the queued tasks report to; each method updates fields or views of this
		// activity.
		bindings.add(new StoryListener() {
			
			@Override
			public void showSpace(StorehouseSpace space) {
				StoryActivity.this.space = space;
				// The comment controls and the admin-based menu items both depend on space, so
				// both are recomputed once it arrives.
				updateCommentButton();
				invalidateOptionsMenu();
			}
			
			@Override
			public void showPosition(final int position) {
				// The value passed in is the comment total from CommentCounter, which is drawn
				// into the comment icon.
				updateCommentCount(position);
			}
			
			@Override
			public void openStory(final StorehouseStory story) {
				// Stored before grouping starts so the menu invalidation at the end of this method
				// already sees the author.
				StoryActivity.this.story = story;
				
				// The token has to be handed back to endLoading, which only happens on the UI
				// thread after the adapter has the new groups.
				final String token = getLoadingController().beginLoading();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						logger.debug("generating groups");
						// Grouping can be slow for long stories, so it runs on the single-thread
						// executor and only the adapter update returns to the UI thread.
						final GridGrouper.GroupingResult groupingResult = new GridGrouper().group(story.getElements());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logger.debug("setting groups");
								adapter.updateStory(groupingResult.getGroups(), story);
								showUserInfo(story.getUser());
								updateFavoriteState(story);
								getLoadingController().endLoading(token);
								logger.debug("done generating groups");
								
								Intent intent = getIntent();
								boolean isFromNotification = intent.getBooleanExtra("intentExtra-isFromNotification", false);
								if(isFromNotification) {
									// The extra is removed after use, so a later openStory on this
									// activity does not open the comments screen a second time.
									boolean openStoryComments = intent.getBooleanExtra("intentExtra-storyCommentsNotifications", false);
									if(openStoryComments) {
										intent.removeExtra("intentExtra-storyCommentsNotifications");
										Intent commentsIntent = new Intent(StoryActivity.this, ViewCommentsActivity.class);
										commentsIntent.putExtra("intent-extra_storyId", storyId);
										commentsIntent.putExtra("intent-extra_spaceId", spaceId);
										startActivity(commentsIntent);
									}
								}
								
								// Posted so the scroll items are refreshed after the adapter
								// change has been laid out.
								recyclerView.post(new Runnable() {
									
									@Override
									public void run() {
										adapter.refreshScrollItems();
									}
								});
							}
						});
					}
				});
				
				// Runs right away, before grouping finishes, so author-only items appear as soon
				// as story is set.
				invalidateOptionsMenu();
			}

			@Override
			public void setStoryFavorite(final StorehouseStory story, final boolean setTo) {
				// Only favoriting is tracked. Unfavoriting just updates the
				// bottom menu.
				if(setTo) {
					getApp().getStorageCache().trackLinkedStory();
				}
				updateFavoriteState(story);
			}

			@Override
			public void exit() {
				finish();
			}
		});
		return bindings;
	}

	@Override
	protected void setUpPresenters() {
		// A story id is required; without one the activity fails during setup.
		if(storyId == null) {
			throw new IllegalArgumentException("Story ID extra must be specified");
		}
		
		setContentView(R.layout.activity_story);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.story_toolbar);
		setSupportActionBar(toolbar);
		
		// Needs spaceId already set, and must run before anything calls updateCommentButton, which
		// uses bottomToolbar.
		initBottomToolbar();
		
		invalidateOptionsMenu();
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		
		recyclerView.setHasFixedSize(false);
		
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        
        // Starts from the parent's hit rect, then getLocalVisibleRect replaces it with the visible
        // part of the target; a view is on screen if any part of it shows.
        Callback<Boolean, View> isOnScreenCallback = new Callback<Boolean, View>() {
			@Override
			public Boolean call(View target) {
				Rect scrollBounds = new Rect();
				View parent = (View) target.getParent();
				if(parent != null) {
					parent.getHitRect(scrollBounds);
					
					if(target.getLocalVisibleRect(scrollBounds)) {
						logger.debug("on screen " + target);
						return true;
					}
				}
				logger.debug("not on screen " + target);
				return false;
			}
        };
        
        if(toolbar != null) {
        	toolbar.getHeight();
        }
        
        // The height is read on each call, because a toolbar has height 0 until it has been laid
        // out.
        Callback<Integer, Void> toolbarHeightCallback = new Callback<Integer, Void>() {
			@Override
			public Integer call(Void target) {
				Toolbar toolbar = (Toolbar) findViewById(R.id.story_toolbar);
				if(toolbar != null) {
					return toolbar.getHeight();
				}
				
				return 0;
			}
		};
		
		adapter = new StoryAdapter(this, false, isOnScreenCallback, toolbarHeightCallback);
		recyclerView.setAdapter(adapter);
		
		// refreshes the visible items at most once per 500 ms while scrolling
		final Throttler scrollThrottle = new Throttler(
				new Callback<Object, Object>() {
					@Override
					public Object call(Object target) {
						// The throttle calls back on scrollExecutor, so the adapter work is moved
						// to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.refreshScrollItems();
							}
						});
						return null;
					}
				}, 
				scrollExecutor = Executors.newSingleThreadExecutor(), 
				500) {};
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Every scroll delta signals the throttle, which combines the signals into
				// occasional refreshes.
				scrollThrottle.signal();
			}
		});
		
		enqueueTask(new StoryLoader(storyId));
		// SpaceLoader is skipped when the intent already carried the space object.
		if(spaceId != null && space == null) {
			enqueueTask(new SpaceLoader(spaceId));
		}
	}

	@Override
	protected Class<StoryListener> getControllerClass() {
		return StoryListener.class;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_story, menu);
		
		// Every action starts hidden; onPrepareOptionsMenu decides which ones show each time the
		// menu is invalidated.
		menu.findItem(R.id.menu_story_share).setVisible(false);
		menu.findItem(R.id.menu_story_shareToSpace).setVisible(false);
		menu.findItem(R.id.menu_story_removeFromSpace).setVisible(false);
		menu.findItem(R.id.menu_story_delete).setVisible(false);
		menu.findItem(R.id.menu_story_edit).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean menuReturn = super.onPrepareOptionsMenu(menu);
		
		// All three flags stay false without a session or user, and then only share is shown.
		StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
		boolean isOutsideSpace = false;
		boolean currentUserIsSpaceAdministrator = false;
		boolean currentUserIsStoryAuthor = false;
		
		
		if(session != null) {
			StorehouseUser currentUser = session.getUser();
			if(currentUser != null) {
				
				StorehouseUser storyAuthor = null;
				if(story != null) {
					storyAuthor = story.getUser();
				}
				if(storyAuthor != null) {
					currentUserIsStoryAuthor = currentUser.getID().equals(storyAuthor.getID());
				}
				
				// While spaceId is set but space has not loaded yet, the story counts as outside a
				// space, so remove-from-space stays hidden until showSpace invalidates the menu.
				if(spaceId != null && space != null) {
					currentUserIsSpaceAdministrator = space.isCurrentUserCanAdministrate();
				} else {
					isOutsideSpace = true;
				}
			}
		}
		
		// Example: in a loaded space, an admin who did not write the story gets remove-from-space
		// but not edit, delete or share-to-space; the author gets all four whether or not they are
		// admin.
		boolean showRemoveFromSpace = !isOutsideSpace && (currentUserIsSpaceAdministrator || currentUserIsStoryAuthor);
		
		menu.findItem(R.id.menu_story_share).setVisible(true);
		menu.findItem(R.id.menu_story_shareToSpace).setVisible(currentUserIsStoryAuthor);
		menu.findItem(R.id.menu_story_removeFromSpace).setVisible(showRemoveFromSpace);
		menu.findItem(R.id.menu_story_delete).setVisible(currentUserIsStoryAuthor);
		menu.findItem(R.id.menu_story_edit).setVisible(currentUserIsStoryAuthor);
		
		return menuReturn;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_story_edit:
				getApp().getStorageCache().trackBeganEditingStory();
				Intent editIntent = new Intent(this, StoryCreationActivity.class);
				editIntent.putExtra("storehouse.story.id", storyId);
				startActivity(editIntent);
				// This screen closes after opening the editor, so returning from it does not show
				// the old story.
				finish();
				return true;
			case R.id.menu_story_removeFromSpace:
				enqueueTask(new StoryRemover(spaceId, storyId));
				return true;
			case R.id.menu_story_delete:
				// Deletion waits for the confirm button; the cancel button has no listener and
				// just closes the dialog.
				new AlertDialog.Builder(this).setTitle(getString(R.string.story_deleteConfirmation_title))
						.setMessage(getString(R.string.story_deleteConfirmation_message))
						.setNegativeButton(getString(R.string.story_deleteConfirmation_cancelButtonText), null)
						.setPositiveButton(getString(R.string.story_deleteConfirmation_deleteButtonText), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								// Tracked only on confirmation, just before the delete task is
								// queued.
								getApp().getStorageCache().trackDeletedStory();
								enqueueTask(new StoryDeleter(storyId));
							}
						})
						.create()
						.show();
				return true;
			case R.id.menu_story_shareToSpace:
				Intent shareToSpaceIntent = new Intent(this, StorySharingActivity.class);
				// Both share actions open the same screen and differ only in the shareToSpace
				// flag.
				shareToSpaceIntent.putExtra("intent-extra_story", story);
				shareToSpaceIntent.putExtra("intent-extra_shareToSpace", true);
				startActivity(shareToSpaceIntent);
				return true;
			case R.id.menu_story_share:
				Intent shareIntent = new Intent(this, StorySharingActivity.class);
				shareIntent.putExtra("intent-extra_story", story);
				shareIntent.putExtra("intent-extra_shareToSpace", false);
				startActivity(shareIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getScreenTitle() {
		// Empty because the custom action bar view set in onActionBarReady shows the author name
		// instead.
		return "";
	}
	
	@Override
	protected void onActionBarReady(ActionBar actionBar) {
		this.actionBar = actionBar;
		
		// titleView and userIconView come from this view, so showUserInfo depends on this method
		// having run first.
		actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_story_layout, null);
		titleView = (TextView) actionBarView.findViewById(R.id.actionBar_title);
		userIconView = (ImageView) actionBarView.findViewById(R.id.actionBar_userIcon);
		
		this.actionBar.setDisplayShowCustomEnabled(true);
		this.actionBar.setDisplayShowTitleEnabled(false);
		this.actionBar.setCustomView(actionBarView);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Sets the author's name as the title and, when an avatar URL exists, loads the image and
	 * shows it cropped to a circle.
	 */
	private void showUserInfo(final StorehouseUser user) {
		if(user != null) {
			final String fullName = user.getFullName();
			
			// The icon stays hidden until a bitmap arrives, so a failed or missing avatar leaves
			// only the name.
			userIconView.setVisibility(View.GONE);
			
			if(user != null && user.getAvatarImage() != null && user.getAvatarImage().getUrl() != null) {
				try {
					// the tag identifies the latest request so stale results are ignored
					final String tag = System.currentTimeMillis() + user.toString(); 
					userIconView.setTag(tag);
					AsyncImageLoader.load(
							new ActivityScope(this), 
							StorehouseApplication.getServiceLocator().getImageLoader(), 
							concurrencyManager, 
							new Callback<Object, ResourceResult<Bitmap>>() {
					        	@Override
					        	public Object call(final ResourceResult<Bitmap> result) {
					        		// A tag from an older request is ignored. A missing bitmap falls
					        		// back to showing only the name.
					        		if(userIconView.getTag() != tag) {
					        			return null;
					        		}
					        		if(result.getValue() == null) {
						        		titleView.setText(fullName);
					        		} else {
						        		userIconView.setImageBitmap(ImageUtils.circleCrop(result.getValue()));
						        		userIconView.setVisibility(View.VISIBLE);
						                titleView.setText(fullName);
					        		}
					        		
					        		return null;
					        	}
							}, 
							SizedImageRequest.createAvatar(this, user.getAvatarImage().getUrl()));
				} catch (ConversionException e) {
					logger.error("ERROR:", e);
	        		titleView.setText(fullName);
				}
			} else {
        		titleView.setText(fullName);
			}
		}
	}
	
	private void initBottomToolbar() {
		bottomToolbar = (Toolbar) findViewById(R.id.story_bottomToolbar);
		// Without a space there is no comment or favorite bar, so the toolbar and its divider are
		// removed.
		if(spaceId == null) {
			bottomToolbar.setVisibility(View.GONE);
			findViewById(R.id.story_bottomToolbar_divider).setVisibility(View.GONE);
		} else {
			bottomToolbar.inflateMenu(R.menu.menu_story_bottom);
			bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch(item.getItemId()) {
						case R.id.menu_story_comments:
							Intent intent = new Intent(StoryActivity.this, ViewCommentsActivity.class);
							
							intent.putExtra("intent-extra_storyId", storyId);
							intent.putExtra("intent-extra_spaceId", spaceId);
							
							startActivity(intent);
							return true;
						case R.id.menu_story_favorite:
							favoriteStory();
							return true;
						case R.id.menu_story_unfavorite:
							unfavoriteStory();
							return true;
					}
					return false;
				}
			});
			// Called at once so the comment controls start hidden until a space that allows
			// commenting is known.
			updateCommentButton();
		}
	}
	
	/**
	 * Works from bottomToolbar's inflated menu, so it relies on initBottomToolbar having taken the
	 * spaceId branch.
	 */
	private void updateCommentButton() {
		View view = (View) findViewById(R.id.story_bottomToolbar_commentEditText);
		MenuItem item = bottomToolbar.getMenu().findItem(R.id.menu_story_comments);
		if(space != null && space.isCurrentUserCanComment()) {
			item.setVisible(true);
			view.setVisibility(View.VISIBLE);
			// The comment text field opens the comments screen with the new-comment flag set,
			// while the menu item opens it without that flag.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StoryActivity.this, ViewCommentsActivity.class);
					
					intent.putExtra("intent-extra_storyId", storyId);
					intent.putExtra("intent-extra_spaceId", spaceId);
					intent.putExtra("intent-extra_showAddNewComment", true);
					
					startActivity(intent);
				}
			});
		} else {
			item.setVisible(false);
			view.setVisibility(View.GONE);
		}
	}
	
	private void updateFavoriteState(final StorehouseStory story) {
		// The bottom menu exists only when a space id is set, so this does nothing otherwise.
		if(spaceId != null) {
			Menu menu = ((Toolbar) findViewById(R.id.story_bottomToolbar)).getMenu();
			MenuItem favoriteItem = menu.findItem(R.id.menu_story_favorite);
			MenuItem unfavoriteItem = menu.findItem(R.id.menu_story_unfavorite);
			
			// Exactly one of favorite and unfavorite is visible, matching the server's flag on the
			// story.
			if(story.isFavoritedByCurrentUser()) {
				favoriteItem.setVisible(false);
				unfavoriteItem.setVisible(true);
			} else {
				favoriteItem.setVisible(true);
				unfavoriteItem.setVisible(false);
			}
		}
	}
	
	private void updateCommentCount(int count) {
		// Same space guard as updateFavoriteState, since the comment item exists only in the
		// bottom menu.
		if(spaceId != null) {
			((Toolbar) findViewById(R.id.story_bottomToolbar)).getMenu().findItem(R.id.menu_story_comments).setIcon(createCommentCountIcon(count));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adapter != null) {
			// Halts the adapter's running work while the screen is not in the foreground.
			adapter.stopAll();
		}
	}
	
	@Override
	protected void onDestroy() {
		// shutdown accepts no new work but lets queued tasks finish, so a grouping already in
		// flight can still post its result.
		executor.shutdown();
		if(scrollExecutor != null) {
			scrollExecutor.shutdown();
		}
		super.onDestroy();
	}
	
	/**
	 * Draws the count onto a fresh copy of the comment icon; each call decodes the resource again.
	 */
	private Drawable createCommentCountIcon(int count) {
		String countText = Integer.toString(count);
		// The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can only draw into a
		// mutable bitmap.
		Bitmap commentCountBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_comment_count).copy(Bitmap.Config.ARGB_8888, true);
		Paint commentCountPaint = new Paint();
		commentCountPaint.setTextAlign(Paint.Align.CENTER);
		commentCountPaint.setStyle(Paint.Style.FILL);
		commentCountPaint.setColor(getResources().getColor(R.color.button_blue));
		commentCountPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.commentCount_fontSize));
		int verticalOffset = 0;
		try {
			commentCountPaint.setTypeface(FontLoader.loadTypeface(this, getString(R.string.font_MarkOffcPro_Light)));
			// The offset is set only after the typeface loads; if FontLoadException is thrown, the
			// default typeface is used with offset 0.
			verticalOffset = getResources().getDimensionPixelOffset(R.dimen.commentCount_verticalOffset);
		} catch (FontLoader.FontLoadException e) {	}
		
		Canvas canvas = new Canvas(commentCountBmp);
		int x = commentCountBmp.getWidth()/2;
		// With CENTER alignment, x is the middle of the text and y is its baseline. Example: a 48
		// by 48 icon with offset 6 puts the text centred at x 24 on baseline 30.
		int y = (commentCountBmp.getHeight()/2) + verticalOffset;
		canvas.drawText(countText, x, y, commentCountPaint);
		
		return new BitmapDrawable(getResources(), commentCountBmp);
	}
	
	private void favoriteStory() {
		enqueueTask(new FavoriteToggler(storyId, true));
	}
	
	private void unfavoriteStory() {
		enqueueTask(new FavoriteToggler(storyId, false));
	}

	/**
	 * Fetches the story on the upload queue and passes it to openStory; if the API call fails, the
	 * screen closes through exit.
	 */
	public static class StoryLoader implements ResultCallback {
		private final String storyID;
        
        public StoryLoader(String storyID) {
			this.storyID = storyID;
		}

		@Override
        public void onResult(Exitable listener) {
        	load((StoryListener) listener);
        }
        
        public void load(final StoryListener listener) {
        	final MediaServices services = StorehouseApplication.getServiceLocator();
        	services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					final String token = services.getTaskRunner().beginLoading();
					try {
						logger.debug("getting from Api");
						StorehouseStory story = services.getApi().fetchStory(storyID);
						logger.debug("got from Api");
						listener.openStory(story);
					} catch (APIException e) {
						logger.error("ERROR couldn't get user profile", e);
						listener.exit();
					} finally {
						// endLoading sits in finally, so the loading indicator clears on success
						// and on failure.
						services.getTaskRunner().endLoading(token);
					}
				}
        	});
        }
	}
	
	/**
	 * Deletes the story on the upload queue; exit sits in finally, so the screen closes whether
	 * the delete worked or failed.
	 */
	public static class StoryDeleter implements ResultCallback {
		private final String storyID;

		public StoryDeleter(String storyID) {
			this.storyID = storyID;
		}

		@Override
        public void onResult(Exitable listener) {
        	delete((StoryListener) listener);
        }
        
        public void delete(final StoryListener listener) {
        	final MediaServices services = StorehouseApplication.getServiceLocator();
        	services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					final String token = services.getTaskRunner().beginLoading();
					try {
						services.getApi().deleteStory(storyID);
					} catch (APIException e) {
						logger.error("ERROR couldn't get user profile", e);
					} finally {
						services.getTaskRunner().endLoading(token);
						listener.exit();
					}
				}
        	});
        }
	}
	
	/**
	 * Sets or clears the favorite on the server and then fetches the story again, so the bottom
	 * menu reflects the server's state.
	 */
	private static class FavoriteToggler implements ResultCallback {
        private final String storyId;
		private final boolean isFavorite;
        
        public FavoriteToggler(String storyId, boolean isFavorite) {
			this.storyId = storyId;
			this.isFavorite = isFavorite;
		}

		@Override
        public void onResult(Exitable listener) {
        	toggle((StoryListener) listener);
        }
        
        public void toggle(final StoryListener listener) {
        	final MediaServices services = StorehouseApplication.getServiceLocator();
        	services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					final String token = services.getTaskRunner().beginLoading();
					try {
						if(isFavorite) {
							services.getApi().favoriteStory(storyId);
						} else {
							services.getApi().unfavoriteStory(storyId);
						}
						
						StorehouseStory story = services.getApi().fetchStory(storyId);
						// The isFavorite flag passed along decides whether setStoryFavorite tracks
						// the change.
						listener.setStoryFavorite(story, isFavorite);
					} catch (APIException e) {
						logger.error("ERROR could not " + (isFavorite ? "favorite" : "unfavorite") + " story");
						services.getTaskRunner().endLoading(token);
					} finally {
						services.getTaskRunner().endLoading(token);
					}
				}
        	});
        }
	}
	
	/**
	 * Counts the story's comments without a loading token, so no loading indicator shows; on
	 * failure the icon keeps its last count.
	 */
	private static class CommentCounter implements ResultCallback {
        private final String spaceId;
        private final String storyId;
        
        public CommentCounter(String spaceId, String storyId) {
			this.spaceId = spaceId;
			this.storyId = storyId;
		}

		@Override
        public void onResult(Exitable listener) {
        	count((StoryListener) listener);
        }
        
        public void count(final StoryListener listener) {
        	final MediaServices services = StorehouseApplication.getServiceLocator();
        	services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					try {
						StoreHouseAPI api = services.getApi();
						
						// The first request starts from an empty list; each later one passes the
						// items already held, and the count is the size of the last response's
						// list.
						StorehouseSpaceTimeline timeline = api.fetchSpaceComments(spaceId, storyId, new ArrayList<>(), false, 30);
						
						// keep paging until every comment is loaded
						while(timeline.isHasMoreItems()) {
							timeline = api.fetchSpaceComments(spaceId, storyId, TimelineItemTemplate.toList(timeline.getItems()), false, 30);
						}
						
						// A null item list leaves the comment icon unchanged.
						if(timeline.getItems() != null) {
							int comments = timeline.getItems().size();
							listener.showPosition(comments);
						}
					} catch (APIException e) {
						logger.error("ERROR Could not fetch story comments", e);
					}
				}
        	});
        }
	}

	/**
	 * Removes the story from the space; the screen closes only on success and stays open after a
	 * logged failure.
	 */
	private static class StoryRemover implements ResultCallback {
        final String spaceId;
        final String storyId;
        
        public StoryRemover(String spaceId, String storyId) {
			this.spaceId = spaceId;
			this.storyId = storyId;
		}

		@Override
        public void onResult(Exitable listener) {
        	remove((StoryListener) listener);
        }
        
        public void remove(final StoryListener listener) {
        	final MediaServices services = StorehouseApplication.getServiceLocator();
        	services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					final String token = services.getTaskRunner().beginLoading();
					try {
						services.getApi().removeStoryFromSpace(storyId, spaceId);
						listener.exit();
					} catch (APIException e) {
						logger.error("ERROR Could not remove story from list");
					} finally {
						services.getTaskRunner().endLoading(token);
					}
				}
        	});
        }
	}

	/**
	 * Fetches the space when only its id was passed; a failure is only logged, so space stays null
	 * and the space-dependent controls stay hidden.
	 */
	private static class SpaceLoader implements ResultCallback {
        final String spaceId;
        
        public SpaceLoader(String spaceId) {
			this.spaceId = spaceId;
		}

		@Override
        public void onResult(Exitable listener) {
        	load((StoryListener) listener);
        }
        
        public void load(final StoryListener listener) {
        	final MediaServices services = StorehouseApplication.getServiceLocator();
        	services.getUploadQueue().execute(new Runnable() {
				@Override
				public void run() {
					try {
						StorehouseSpace space = services.getApi().fetchSpaceByID(spaceId);
						listener.showSpace(space);
					} catch (APIException e) {
						logger.error("ERROR Could not retrieve space data");
					}
				}
        	});
        }
	}
}
