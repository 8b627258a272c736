/*
 * Shows a grid of timeline items: either the user's home timeline or the timeline of one space,
 * chosen in onCreate by whether the launching intent carries a space id. Each resume queues a
 * LoadTrigger, whose callback calls showEmpty on the view. showEmpty builds a fresh load task for
 * the timeline type, seeds it with the last shown timeline, and queues it. The task runs on the
 * upload queue and fetches items in batches of 20 until the server reports no more. It pushes
 * every batch back through viewListener, which stores the timeline and refreshes the adapter;
 * onPause cancels the current task, and subclasses supply the adapter and the grid's span lookup.
 */
package com.elsanor.activities.spaces;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.ftue.FirstRunPrefs;
import com.elsanor.activities.ftue.FirstTimeUserExperienceActivity;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.spaces.adapters.TimelineAdapter;
import com.elsanor.activities.spaces.presenters.SpacesTimelinePresenter;
import com.elsanor.activities.spaces.views.SpaceTimelineView;
import com.elsanor.activities.storycreation.StoryCreationActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.template.TimelineItemTemplate;
import com.elsanor.utils.ErrorMessages;
import com.elsanor.view.PlaceholderDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all of the timeline views. This handles some common binding and logic.
 * 
 * 
 */
public abstract class SpaceTimelineActivity extends BaseActivity<SpaceTimelineView> {
	private static final Logger logger = LoggerFactory.getLogger(SpaceTimelineActivity.class);
	
	protected enum TimelineType {
		/** The user's homepage timeline. */
		HOME_TIMELINE,
		/** The timeline from a single space*/
		SPACE_TIMELINE,
		/** Unknown timeline type */
		UNKNOWN;
	}
	
	// controls for fetching timelines pictures
	private TimelineLoadTask currentTask = null;
	/**
	 * The last timeline passed to showTimeline. Each new load task receives it, and its items are
	 * sent to the server as the already-known list, so a reload carries on from what was shown.
	 */
	private StorehouseSpaceTimeline timeline = null;
	TimelineType timelineType = TimelineType.UNKNOWN;
	// the id for the space we're viewing, or empty if we're not showing a single space
	String spaceId = null;
	/**
	 * Space details come from the intent or from showSpaceHeader. When this is null on a space
	 * timeline, the load task fetches the space by id.
	 */
	StorehouseSpace space = null;
	// holds tasks for executing off of the main thread
	final ImageLoadExecutor taskGroup = new ImageLoadExecutor();
	
	// elements of the view we might want to reference
	SpacesTimelinePresenter presenter;
	ImageView backgroundImage = null;
	View newStoryButton = null;
	RecyclerView recyclerView = null;
	GridLayoutManager layoutManager;
	
	// the adapter that holds our timeline data
	TimelineAdapter adapter = null;
	
	/**
	 * Queued on every resume. When run, it only calls showEmpty, which chooses and queues the real
	 * load task.
	 */
	private static class LoadTrigger implements ResultCallback {
		@Override
		public void onResult(Exitable view) {
			loadContent((SpaceTimelineView) view);
		}
		
		public void loadContent(SpaceTimelineView view){
			view.showEmpty();		
		}
		
	}
	
	
	/**
	 * Loads one timeline per resume. spaceId is null for the home timeline, timeline is the
	 * previously shown one or null, and fetchSpace asks for the space header to be fetched before
	 * any items.
	 */
	private static abstract class TimelineLoadTask extends CancellableTask<SpaceTimelineView> implements ResultCallback {
		private final String spaceId;
		private final StorehouseSpaceTimeline timeline;
		private final boolean fetchSpace;
	
			public TimelineLoadTask(String spaceId, StorehouseSpaceTimeline timeline, boolean fetchSpace) {
				this.spaceId = spaceId;
				this.timeline = timeline;
				this.fetchSpace = fetchSpace;
			}
			
	
			@Override
			public void doWork(SpaceTimelineView view) {
				loadTimeline(view);
			}
			
			@Override
			public void onResult(Exitable view) {
				// Started through execute, so attaching the same task again does not run it
				// twice.
				super.execute((SpaceTimelineView) view);
			}
			
			public void loadTimeline(final SpaceTimelineView view) {
				final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
				
				// load the timeline off of the main thread
				serviceLocator.getUploadQueue().execute(new Runnable() {
					@Override
					public void run() {
						// Cancellation is checked before each blocking stage, so a cancel from
						// onPause stops the task without further network calls.
						if(isCancelled()){
							return;
						}
						
						// Without a persisted session, exit logs the user out and finishes the
						// activity instead of loading.
						if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() != null) {
	
							String oauthToken = null;
							boolean acquiredToken = false;
							
							try {
								StoreHouseAPI api = serviceLocator.getApi();
								
								if (isCancelled()) {
									return;
								}
								
								// acquiredToken is set only after beginLoading returns, so
								// the finally block releases only a token that was actually taken.
								oauthToken = serviceLocator.getTaskRunner().beginLoading();
								acquiredToken = true;
								
								// True only when the intent gave no space data. The header is then
								// shown before any timeline items.
								if (fetchSpace) {
									StorehouseSpace space = api.fetchSpaceByID(spaceId);
									view.showSpaceHeader(space);
								}
								
								// fetch our Timeline
								StorehouseSpaceTimeline timeline = null;
								
								// For the home timeline, start from the last shown timeline, or
								// else from the previously authored one. For a space timeline, use
								// only the last shown one, which may be null.
								if (spaceId == null) {
									if (TimelineLoadTask.this.timeline == null) {
										timeline = api.previousAuthoredTimeline();
									} else {
										timeline = TimelineLoadTask.this.timeline;
									}
								} else {
									timeline = TimelineLoadTask.this.timeline;
								}
								
								List<Map<String, Object>> items = null;
								// A null timeline or a null item list becomes an empty list, so
								// the fetch sends no known items.
								if (timeline != null && timeline.getItems() != null) {
									items = TimelineItemTemplate.toList(timeline.getItems());
								} else {
									items = new ArrayList<Map<String, Object>>();
								}

								// fetch the next batch of items
								if(spaceId == null) {
									// Both branches send the same arguments: the known items,
									// false and 20. Only the space call adds the space id.
									timeline = api.fetchAuthoredSpaceTimeline(items, false, 20);
								} else {
									timeline = api.fetchSpaceTimeline(spaceId, items, false, 20);
								}
								
								// The token is released here and both fields are cleared, so the
								// finally block does not release it a second time.
								if (isCancelled()) {
									if (oauthToken != null) {
										serviceLocator.getTaskRunner().endLoading(oauthToken);
										oauthToken = null;
										acquiredToken = false;
									}
									return;
								}
								
								// The token covers only the first batch. Releasing it and clearing
								// the flags below keeps the finally block from ending it again.
								view.showTimeline(timeline);
	
		    					// register that we viewed the space
		    					if(spaceId != null) {
		    						// Only space timelines are registered as viewed; the home
		    						// timeline skips this call.
		    						api.registerSpaceAsViewed(spaceId);
		    					}
	
								if (oauthToken != null) {
									serviceLocator.getTaskRunner().endLoading(oauthToken);
									oauthToken = null;
									acquiredToken = false;
								}
								
								// keep looping through timeline
								while (timeline != null && timeline.isHasMoreItems() && !isCancelled()) {
	    							if (spaceId == null) {
	    								timeline = api.fetchAuthoredSpaceTimeline(TimelineItemTemplate.toList(timeline.getItems()), false, 20);
	    							} else {
	    								timeline = api.fetchSpaceTimeline(spaceId, TimelineItemTemplate.toList(timeline.getItems()), false, 20);
	    							}
	    							
	    							if (isCancelled()) {
	    								return;
	    							}
	    							
	    							view.showTimeline(timeline);
	    						}
							} catch (APIException e) {
								logger.error("ERROR couldn't get space timeline", e);
								view.showTitle(ErrorMessages.getErrorMessage(e, "Unable to load Space Timeline"));
							} finally {
								// A token is still held here only if something threw between
								// beginLoading and the release after the first batch.
								if (acquiredToken && oauthToken != null) {
									serviceLocator.getTaskRunner().endLoading(oauthToken);
								}
								// Once the work ends, on success or error, the task is left
								// cancelled, so isCancelled stays true and execute will not run
								// it again.
								markCancelled();
							}
							
						} else {
							logger.error("ERROR user must be logged in to retrieve space timeline");
							view.exit();
							// Marks the task cancelled as on the logged-in path, so a repeated
							// execute cannot start it again.
							markCancelled();
						}
					}
				});
			}
		}


	/**
	 * Keeps the non-empty space id, so every fetch goes through the space timeline calls.
	 */
	private static class SpaceTimelineLoadTask extends TimelineLoadTask {

		public SpaceTimelineLoadTask(String spaceId,
				StorehouseSpaceTimeline timeline, boolean fetchSpace) {
			super(spaceId, timeline, fetchSpace);
		}

	}
	
	/**
	 * A null space id selects the authored timeline calls, and the space is never fetched.
	 */
	private static class HomeTimelineLoadTask extends TimelineLoadTask {

		public HomeTimelineLoadTask(StorehouseSpaceTimeline timeline) {
			super(null, timeline, false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On first run the onboarding activity starts and this one finishes, but the setup below
		// still runs.
		if (FirstRunPrefs.isFirstRun(this)) {
			startActivity(new Intent(this, FirstTimeUserExperienceActivity.class));
			finish();
		}
		
		// Timeline type, space id and space are all set before super.onCreate runs.
		Intent intent = getIntent();
		String spaceId = intent.getStringExtra("intent-extra-spaceId");
		StorehouseSpace space = (StorehouseSpace) intent.getSerializableExtra("intent-extra-spaceData");
		
		if (!TextUtils.isEmpty(spaceId)) {
			timelineType = TimelineType.SPACE_TIMELINE;
			this.spaceId = spaceId;
		} else {
			timelineType = TimelineType.HOME_TIMELINE;
			// The home timeline keeps an empty id here, while its load task passes null instead.
			this.spaceId = "";
		}
		
		this.space = space;
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onAppNotReady() {
		setContentView(R.layout.flash_screen);
	}

	/* (non-Javadoc)
	 * @see com.elsanor.activities.BaseActivity#getTasks()
	 */
	@Override
	protected Set<Binding<?>> getTasks() {
		HashSet<Binding<?>> binds = new HashSet<Binding<?>>();
		// The presenter is the only binding returned.
		binds.add(presenter);
		return binds;
	}

	/* (non-Javadoc)
	 * @see com.elsanor.activities.BaseActivity#getViews()
	 */
	@Override
	protected Set<Display2> getViews() {
		Set<Display2> listeners = new HashSet<Display2>();
		// viewListener is the only display registered.
		listeners.add(viewListener);
		return listeners;
	}

	/* (non-Javadoc)
	 * @see com.elsanor.activities.BaseActivity#setUpPresenters()
	 */
	@Override
	protected void setUpPresenters() {
		presenter = new SpacesTimelinePresenter(StorehouseApplication.getServiceLocator().getExecutor(), StorehouseApplication.getServiceLocator());
		setContentView(R.layout.activity_space_timeline);

		// initialize elements
		backgroundImage = (ImageView) findViewById(R.id.spaces_timeline_backgroundImage);
		
		newStoryButton = findViewById(R.id.spaces_timeline_newStoryButton);
		// The new story button starts hidden, and nothing in this class shows it.
		newStoryButton.setVisibility(View.GONE);
		
		initRecyclerView();		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new trigger on every resume, so each return to the activity starts a fresh load.
		enqueueTask(new LoadTrigger());
	}
	
	@Override
	protected void onPause() {
		if (adapter != null) {
			adapter.pauseVideos();
		}
		
		// Cancelling sets the state that the background runnable polls. A fetch already in flight
		// still finishes before the next check.
		if (currentTask != null) {
			currentTask.cancel();
		}
		
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see com.elsanor.activities.BaseActivity#getControllerClass()
	 */
	@Override
	protected Class<SpaceTimelineView> getControllerClass() {
		return SpaceTimelineView.class;
		
	}
	
    private void initRecyclerView() {
        recyclerView = (RecyclerView)findViewById(R.id.spaces_timeline_recyclerView);

		// The column count comes from resources, so it can vary with screen configuration.
		int numColumns = getResources().getInteger(R.integer.spaces_numColumns);
		
		adapter = createAdapter();
		// space may still be null here; showSpaceHeader sets it on the adapter once it is fetched.
		adapter.setSpace(space);
		recyclerView.setAdapter(adapter);
		
		layoutManager = new GridLayoutManager(this, numColumns);
		// The subclass decides how many columns each item spans within numColumns.
		layoutManager.setSpanSizeLookup(createSpanSizeLookup(adapter));
		recyclerView.setLayoutManager(layoutManager);
        
        TimelineAdapter.TimelineItemDecoration timelineItemDecoration = new TimelineAdapter.TimelineItemDecoration(this);
        recyclerView.addItemDecoration(timelineItemDecoration);
    }

    protected abstract GridLayoutManager.SpanSizeLookup createSpanSizeLookup(
			TimelineAdapter adapter2);

	protected abstract TimelineAdapter createAdapter();

	/**
	 * Load tasks call these methods from their runnable on the upload queue.
	 */
	protected final SpaceTimelineView viewListener = new SpaceTimelineView() {
	
		@Override
		public void exit() {
			// Logs out before finishing, so leaving without a session also clears the login.
			logout();
			finish();
		}
		
		@Override
		public void showTimeline(StorehouseSpaceTimeline timeline) {			
			if (SpaceTimelineActivity.this.timeline != null) {
				List<StorehouseSpaceTimelineItem> items = SpaceTimelineActivity.this.timeline.getItems();
				
				int itemSize = 0;
				if (items != null) {
					itemSize = items.size();
				}
			}
			
			if (timeline != null) {
				List<StorehouseSpaceTimelineItem> items = timeline.getItems();
				
				int itemSize = 0;
				if (items != null) {
					itemSize = items.size();
				}
			}
			
			// Storing the timeline lets the next showEmpty hand it to a new load task. The adapter
			// gets the whole timeline and redraws every row.
			SpaceTimelineActivity.this.timeline = timeline;
			adapter.setTimeline(timeline);
			adapter.notifyDataSetChanged();
		}
		
	
		
		@Override
		public void showTitle(String title) {
			showToast(title);
		}
	
		@Override
		public void showSpaceHeader(StorehouseSpace space) {
			// Replaces the space from the intent, then shows its cover and refreshes the adapter's
			// header data.
			SpaceTimelineActivity.this.space = space;
			
			loadCoverImage();

			adapter.setSpace(SpaceTimelineActivity.this.space);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void showEmpty() {
			switch (timelineType) {
			case SPACE_TIMELINE:
				// The space is fetched only if the intent did not supply it; otherwise its cover
				// shows at once. For example, when opened with only an id, space is null, so
				// fetchSpace is true and the cover waits for showSpaceHeader.
				boolean fetchSpace = space == null;
				currentTask = new SpaceTimelineLoadTask(spaceId, timeline, fetchSpace);
				if (!fetchSpace) {
					loadCoverImage();
				}
				break;
			// HOME_TIMELINE and UNKNOWN both load the home timeline, with the default background
			// and the overlay hidden.
			default:
				currentTask = new HomeTimelineLoadTask(timeline);
				backgroundImage.setImageResource(R.mipmap.profile_defaultbg);
				View backgroundOverlay = findViewById(R.id.spaces_timeline_backgroundImageOverlay);
		        backgroundOverlay.setVisibility(View.GONE);
			}
			
			// The new task replaces currentTask, so onPause cancels the latest one.
			enqueueTask(currentTask);
		} };

	@Override
	protected void onActionBarReady(ActionBar actionBar) {
		// Only a space timeline shows the up button; the home timeline leaves the action bar
		// unchanged.
		switch (timelineType) {
		case SPACE_TIMELINE:
			actionBar.setDisplayHomeAsUpEnabled(true);
			break;
		}
	}
		
	protected void launchPhotoPicker() {
		// track that story creation began while picking
		StorehouseApplication app = getApp();
		// Creation stays tracked as begun after RESULT_OK while story creation starts, and is tracked
		// as canceled for any other result.
		app.getStorageCache().trackBeganCreatingStory();
		// Request code 214 routes the picker's result to the first case in onActivityResult.
		Intent photoPicker = new Intent(this, PhotoPickerActivity.class);
		photoPicker.putExtra("include.video", true);
		photoPicker.putExtra("cache.mode", true);
		startActivityForResult(photoPicker, 214);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 214:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The picked files are passed unchanged to story creation, along with the space id
				// when a space is known.
				ArrayList fileResponses = (ArrayList) data.getSerializableExtra("file.responses.extra");
				Intent storyIntent = new Intent(this, StoryCreationActivity.class);
				storyIntent.putExtra("content.array.extra", fileResponses);
				storyIntent.putExtra("new.story.mode", true);
				if (space != null) {
					storyIntent.putExtra("spaceId.extra", space.getID());
				}
				startActivity(storyIntent);
				break;
			default:
				// Any result other than RESULT_OK, such as backing out of the picker, records
				// story creation as cancelled.
				StorehouseApplication app = getApp();
				app.getStorageCache().trackCanceledCreatingOrEditingStory();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ------------------------------------------------------
	// Loading cover images
	// ------------------------------------------------------
	private void loadCoverImage() {
		// Falls back to the placeholder for a missing space, a null or blank URL, a load that
		// yields no bitmap, or a ConversionException from the request.
		if (space == null) {
			showDefaultCover();
		} else {
			String coverImage = space.getCoverImageURL();
			
			if (coverImage == null || TextUtils.isEmpty(coverImage.trim())) {
				showDefaultCover();
			} else {
				try {
					String imgKey = System.currentTimeMillis() + coverImage;
					// The load runs on taskGroup within an ActivityScope for this activity. The
					// callback sets the bitmap or falls back to the default cover.
					AsyncImageLoader.load(new ActivityScope(this), StorehouseApplication.getServiceLocator().getImageLoader(), taskGroup, new Callback() {
						@SuppressWarnings({ "rawtypes", "unchecked" })
						@Override
						public Object call(Object data) {
							ResourceResult<Bitmap> resource = (ResourceResult) data;
							return handleResult(resource);
						}
						
						public Object handleResult(ResourceResult<Bitmap> data) {
							if (data.getValue() != null) {
								backgroundImage.setImageBitmap(data.getValue());
							} else {
								showDefaultCover();
							}
							
							return null;
						}
					}, SizedImageRequest.create(this, coverImage, false));
					
				} catch (ConversionException e) {
					logger.error("Unable to load space cover image", e);
					e.printStackTrace();
					showDefaultCover();
				}
			}
		}
	}
	
	private void showDefaultCover() {
		// The default cover makes the overlay half transparent and builds a placeholder from the
		// space id.
		View backgroundOverlay = findViewById(R.id.spaces_timeline_backgroundImageOverlay);
        backgroundOverlay.setAlpha(0.5f);
		
		PlaceholderDrawable placeholderDrawable = PlaceholderDrawable.create(this, space.getID());
		backgroundImage.setImageDrawable(placeholderDrawable);
	}
	/** 
	 * Task that can be cancelled
	 * 
	 * Use this when creating a task that will run in the background
	 * and you might wan't to cancel it later.
	 *
	 */
	private static abstract class CancellableTask<T> {
		private enum TaskState {
			READY, RUNNING, CANCELLED, COMPLETE;
		}
		/**
		 * Every read and write goes through a synchronized method, so state changes from the UI
		 * thread and the upload queue do not interleave.
		 */
		private TaskState state;
		
		public CancellableTask() {
			state = TaskState.READY;
		}
		
		/**
		 * Runs doWork at most once. Only the first call that finds the task READY proceeds, and
		 * any call after that, or after cancel, does nothing.
		 */
		public final void execute(T view) {
			if (tryStart()) {
				doWork(view);
			}
		}
		
		private synchronized boolean tryStart() {
			// The check and the move to RUNNING happen together under the lock, so two callers
			// cannot both start the task.
			if (TaskState.READY.equals(state)) {
				state = TaskState.RUNNING;
				return true;
			} else {
				return false;
			}
		}
		
		public synchronized void cancel() {
			// if the task is complete, then it is too late to cancel
			if (!TaskState.COMPLETE.equals(state)) {
				state = TaskState.CANCELLED;
			}
		}
	
		/**
		 * Set the state of the task to cancelled once its work is done.
		 */
		protected synchronized void markCancelled() {
			// Unlike cancel, this sets CANCELLED from any state.
			if (!TaskState.CANCELLED.equals(state)) {
				state = TaskState.CANCELLED;
			}
		}
		
		/**
		 * True after cancel or markCancelled. The background runnable polls it between stages.
		 */
		public synchronized boolean isCancelled() {
			return TaskState.CANCELLED.equals(state);
		}
	
		public abstract void doWork(T view);
	}

}
