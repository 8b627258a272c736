/*
 * Adapts a story to a RecyclerView as one header row, which shows the title, subtitle and cover,
 * followed by one row per element group. Each bound holder is recorded in the shared holders map
 * under its adapter position. The hit-test methods, the centre-video scan and the broadcast
 * methods all read that map. Image and video cells register scroll items on their holder: these
 * load bitmaps when shown and play or pause video as the video nearest the screen centre changes.
 * Editing calls change the story and the rows, then notify the RecyclerView, and buildStory turns
 * the rows back into a story.
 */
package com.elsanor.activities.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.crop.TextureVideoView;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.storehousezoom.StorehouseImageZoomActivity;
import com.elsanor.activities.storycreation.ElementTouchTarget;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseMedia;
import com.elsanor.core.data.bean.StorehouseMediaRepresentation;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseText;
import com.elsanor.core.data.bean.StorehouseTextModifier;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.data.bean.editor.StorehouseStoryEditor;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;
import com.elsanor.di.ZoomRequest;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.utils.TextModifierUtils;
import com.elsanor.view.FontLoader;
import com.elsanor.view.ImageUtils;
import com.elsanor.view.ViewGeometry;
import com.elsanor.widget.SwitchingVideoView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Position 0 is always the header, and position p > 0 shows rows.get(p - 1). Every conversion
 * between adapter positions and row indexes in this class adds or subtracts that one.
 */
public class StoryAdapter extends RecyclerView.Adapter {

	private static final Logger logger = LoggerFactory.getLogger(StoryAdapter.class);

	/**
	 * One request group is shared by the header cover load and every element image load, and is
	 * passed to each AsyncImageLoader.load call.
	 */
	private final llc.ufwa.concurrency.ImageLoadExecutor requestGroup = new llc.ufwa.concurrency.ImageLoadExecutor();
	private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
	private final Executor layoutExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Maps an adapter position to the holder last bound there. bindRow fills it and releaseHolder
	 * empties it. Readers lock on the map only long enough to copy it, then call into holders and
	 * views without holding the lock.
	 */
	private final Map<Integer, BaseViewHolder> holders = new HashMap<Integer, BaseViewHolder>();
	/**
	 * Runs Runnables on the main looper. Image-load callbacks use it to touch ImageViews.
	 */
	private final Executor mainExecutor = new MainLooperScheduler();
	private StorehouseStory story;
	/**
	 * A null value means no data yet, and getItemCount is then 0. Otherwise this is the adapter's
	 * own list, copied in updateStory and appended to by addImages and addText under the adapter's
	 * monitor.
	 */
	private List<ElementGroup> rows;
	private final boolean editable;
	/**
	 * Starts as a no-op so listener calls never need a null check. setListener refuses null, so
	 * the field is never null.
	 */
	private EditListener listener = new EditListener() {
		@Override
		public void onElementClicked(int index, StorehouseElement element,
				ElementGroup group, View itemView, ViewGroup parent) {

		}

		@Override
		public void onItemRecycled(View itemView) {

		}

		@Override
		public void onTitleChanged(String title) {

		}

		@Override
		public void onSubtitleChanged(String subtitle) {

		}

		@Override
		public void onSubtitleFocused(EditText subtitleView) {

		}

		@Override
		public void onTitleFocused(EditText titleView) {

		}

		@Override
		public void onCoverClicked() {

		}

		@Override
		public void onTitleBlurred(EditText titleView) {

		}

		@Override
		public void onSubtitleBlurred(EditText subtitleView) {

		}

		@Override
		public void onCoverLongClicked() {

		}
	};
	/**
	 * Called with null. The Integer it returns is subtracted from each candidate video's on-screen
	 * top before distances are measured, and a null result counts as 0.
	 */
	private final Callback<Integer, Void> scrollOffsetCallback;
	/**
	 * Asked once per scroll item view through isCenterView. Its answer drives the shown and hidden
	 * transitions in ScrollItemBase.
	 */
	private final Callback<Boolean, View> centerCallback;
	private final Activity activity;
	/**
	 * Item views are inflated with a null root, so the create methods set their layout params
	 * explicitly.
	 */
	private final LayoutInflater inflater;
	private final CenterViewProvider centerProvider;
	/**
	 * Counts down, so new local elements get the ids "-1", "-2", "-3" and so on, which cannot
	 * repeat within this adapter.
	 */
	private int nextElementId = -1;
	/**
	 * Compared by ID in the image, video and text cells. Setting it does not rebind anything; the
	 * matching cell shows its selected look the next time it is shown or bound.
	 */
	private StorehouseElement selectedElement;

	/**
	 * Caches the video view judged nearest to the vertical middle of the screen. getCenterView
	 * computes it on first use, refreshCenter always recomputes it, and refreshScrollItems calls
	 * both before broadcasting to holders.
	 */
	private class CenterViewProvider implements llc.ufwa.data.resource.provider.ResourceProvider {

		/**
		 * Stays null until the first getCenterView call. A null result from computeCenterView is
		 * not kept as a cached answer, so the next getCenterView scans again.
		 */
		private View centerView;

		@Override
		public Object provide() throws llc.ufwa.data.exception.ConversionException {
			return getCenterView();
		}

		/**
		 * Synchronized together with refreshCenter, so only one thread at a time writes the cache.
		 */
		public synchronized View getCenterView() throws llc.ufwa.data.exception.ConversionException {
			if (centerView == null) {
				centerView = computeCenterView();
			}
			return centerView;
		}

		public synchronized void refreshCenter() {
			centerView = computeCenterView();
		}

		/**
		 * Collects candidate video views from the bound holders, then keeps the one whose nearer
		 * edge is closest to the screen centre. It returns null when no bound row holds a video.
		 */
		public View computeCenterView() {
			View newCenterView = null;
			llc.ufwa.util.StopWatch sw = new llc.ufwa.util.StopWatch();
			sw.start();
			Map<Integer, BaseViewHolder> holdersCopy;
			// The map is copied under its lock so that measuring views below happens without
			// holding it.
			synchronized (holders) {
				holdersCopy = new HashMap<Integer, BaseViewHolder>(holders);
			}

			Set<Integer> positions = new HashSet<Integer>(holdersCopy.keySet());
			Set<View> videoViews = new HashSet<View>();

			// compute all candidates for center
			for (Integer pos : positions) {
				BaseViewHolder holder = holdersCopy.get(pos);
				if (holder instanceof HeaderViewHolder) {
					// The header counts as a candidate only while the current story's cover is a
					// video. In that case its whole item view is the candidate.
					if (story.getCoverMedia() != null && story.getCoverMedia().getMedia() instanceof StorehouseVideo) {
						videoViews.add(((HeaderViewHolder)holder).itemView);
					}
				} else if (holder instanceof GroupViewHolder) {
					ViewGroup container = ((GroupViewHolder)holder).container;
					// Only direct children of the row's item_view_holder layout whose id is
					// story_item_video are collected.
					ViewGroup group = (ViewGroup) container.findViewById(R.id.item_view_holder);
					for (int i = 0; i < group.getChildCount(); i++) {
						View child = group.getChildAt(i);
						if (child.getId() == R.id.story_item_video) {
							videoViews.add(child);
						}
					}
				}
			}

			// now find the best one
			Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			android.graphics.Point screenSize = new android.graphics.Point();
			display.getSize(screenSize);
			int screenHeight = screenSize.y;
			int centerScreen = screenHeight / 2;
			int distBottom = 0;
			int distTop = 0;

			// Candidates come from a HashSet, so the first one taken follows hash order, not
			// screen order. The scroll offset is fetched again for each candidate.
			for (View child : videoViews) {
				try {
					Integer scrollOffset = scrollOffsetCallback.call(null);
					if (newCenterView != null) {
						int y = ViewGeometry.getTopOnScreen(child) -
								(scrollOffset != null ? scrollOffset : 0);
						int newDistTop = Math.abs(centerScreen - y);
						int newDistBottom = Math.abs(centerScreen - (y + child.getHeight()));

						// A later candidate is passed over when its top and its bottom are each
						// more than half a screen from the centre. For example, with centre 960 a
						// view spanning 2000 to 2600 gives distances 1040 and 1640.
						if (newDistTop > centerScreen && newDistBottom > centerScreen) {
							continue;
						}

						// Worked example with centre 960: the current view spans 100 to 700,
						// giving distances 860 and 260, so its minimum is 260. A new view spanning
						// 800 to 1400 gives 160 and 440, so its minimum is 160. Since 160 < 260,
						// the new view takes over.
						int minDist = distTop < distBottom ?
								distTop :
								distBottom;
						int newMinDist = newDistTop < newDistBottom ?
								newDistTop :
								newDistBottom;

						if (newMinDist < minDist) {
							distTop = newDistTop;
							distBottom = newDistBottom;
							newCenterView = child;
						}
					} else {
						// the first candidate becomes the center even if measuring it fails
						newCenterView = child;
						int y = ViewGeometry.getTopOnScreen(child) -
								(scrollOffset != null ? scrollOffset : 0);
						distTop = Math.abs(centerScreen - y);
						distBottom = Math.abs(centerScreen - (y + child.getHeight()));
					}
				} catch (NullPointerException e) {
					logger.warn("ERROR", e);
				}
			}
			// Only scans that take more than 100 ms are logged.
			if (sw.getTime() > 100) {
				logger.warn(" center provider took " + sw.getTime() + "ms");
			}
			return newCenterView;
		}
	}

	/**
	 * Type 0 is the header and type 1 is a group row. createHolder switches on these two values.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * These overrides forward to public methods that take BaseViewHolder. Every holder comes from
	 * createHolder, so the casts hold.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRow((BaseViewHolder) holder, position);
	}

	@Override
	public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
		return handleFailedRecycle((BaseViewHolder) holder);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		attachHolder((BaseViewHolder) holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		detachHolder((BaseViewHolder) holder);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		releaseHolder((BaseViewHolder) holder);
	}

	/**
	 * The provider is built here, but nothing is computed until the first getCenterView or
	 * refreshScrollItems call.
	 */
	public StoryAdapter(Activity activity, boolean editable,
			Callback<Boolean, View> centerCallback,
			Callback<Integer, Void> scrollOffsetCallback) {
		this.scrollOffsetCallback = scrollOffsetCallback;
		this.centerCallback = centerCallback;
		this.centerProvider = new CenterViewProvider();
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.editable = editable;
	}

	/**
	 * Returns the current story with its element list replaced by the rows' elements, in row order
	 * and then cell order. Locally added elements with negative ids are included.
	 */
	public StorehouseStory buildStory() {
		List<StorehouseElement> newElements = getElements();
		return StorehouseStoryEditor.editElements(story, newElements);
	}

	/**
	 * The parent's width at creation time is stored in the holder and used later for every layout
	 * width in that row.
	 */
	public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
		BaseViewHolder theHolder;
		View inflated;
		switch (viewType) {
			case 0: {
				inflated = inflater.inflate(R.layout.story_header, parent, false);
				theHolder = new HeaderViewHolder(inflated, parent.getWidth());
				break;
			}
			case 1:
				inflated = inflater.inflate(R.layout.story_element_grouping, parent, false);
				theHolder = new GroupViewHolder(inflated, parent.getWidth());
				break;
			default:
				throw new RuntimeException("INvalid view type " + viewType);
		}
		return theHolder;
	}

	public void bindRow(BaseViewHolder holder, int position) {
		// Resetting first clears the views, scroll items and image requests left by the holder's
		// previous binding before the new content is added.
		holder.reset();
		// if we are 0 bind the header
		if (position == 0) {
			HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
			headerHolder.bindStory(story);
		}
		else {
			GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
			// getRows returns a copy, so the row is read without holding the adapter lock during
			// binding.
			ElementGroup row = getRows().get(position - 1);
			groupViewHolder.bindRow(row);
			// Worked example: with 3 rows getItemCount is 4, so only position 3 gets the enlarged
			// bottom padding, and only in editable mode.
			if (getItemCount() - 1 == position && editable) {
				groupViewHolder.expandBottomPadding();
			}
		}

		// When a different holder was registered for this position, it is reset so it stops
		// playing or loading for a row it no longer shows.
		BaseViewHolder oldHolder;
		synchronized (holders) {
			oldHolder = holders.get(position);
			holders.put(position, holder);
		}
		if (oldHolder != null && oldHolder != holder) {
			oldHolder.reset();
		}
	}

	/**
	 * Notifies the listener, removes this holder's entry by identity, and stops its scroll items.
	 * The map is keyed by position, so the entry is found by scanning the values; a holder that is
	 * not found leaves position at -1 and nothing is removed.
	 */
	public void releaseHolder(BaseViewHolder holder) {
		listener.onItemRecycled(holder.getItemView());
		int position = -1;
		synchronized (holders) {
			for (Map.Entry<Integer, BaseViewHolder> entry :
					holders.entrySet()) {
				if (entry.getValue() == holder) {
					position = entry.getKey();
				}
			}
			if (position >= 0)
				holders.remove(position);
		}

		holder.stop();
		super.onViewRecycled(holder);
	}

	/**
	 * Only the listener is notified here. The base RecyclerView behaviour decides whether the view
	 * is recycled.
	 */
	public boolean handleFailedRecycle(BaseViewHolder holder) {
		listener.onItemRecycled(holder.getItemView());
		return super.onFailedToRecycleView(holder);
	}

	/**
	 * Synchronized on the adapter, the same monitor used by getRow, getRows, addImages and
	 * addText. The +1 is the header row.
	 */
	@Override
	public synchronized int getItemCount() {
		return rows == null ? 0 : rows.size() + 1; //include the header
	}

	/**
	 * Does nothing when both the story and the rows are equal to the current ones. Otherwise the
	 * header is always notified. Null rows clear the list, first rows or a change in length
	 * refresh everything, and equal lengths are compared index by index.
	 */
	public void updateStory(List<ElementGroup> rows, StorehouseStory newStory) {
		// if the story and the rows are unchanged then don't update
		if (story != null && this.rows != null) {
			if (story.equals(newStory) && this.rows.equals(rows)) {
				return;
			}
		}

		if (newStory == null) {
			throw new NullPointerException("Story cannot be null");
		}

		// The header at position 0 is rebound on every update that gets this far, even when only
		// the rows changed.
		if (!newStory.equals(story) || this.rows == null || !this.rows.equals(rows)) {
			story = newStory;
			notifyItemChanged(0);
			if (rows == null) {
				this.rows = null;
				notifyDataSetChanged();
			} else {
				if (this.rows == null) {
					// Rows are copied, so later changes to the caller's list do not reach the
					// adapter. Each branch that keeps rows then recomputes the centre video.
					this.rows = new ArrayList<ElementGroup>(rows);
					notifyDataSetChanged();
					refreshScrollItems();
				} else {
					List<ElementGroup> newRows = new ArrayList<ElementGroup>(rows);
					// Worked example: old rows [A, B, C] and new rows [A, X, C] give
					// changedPositions {1}, which is notified as adapter position 2 because of the
					// header.
					if (newRows.size() == this.rows.size()) {
						Set<Integer> changedPositions = new HashSet<Integer>();
						for (int i = 0; i < this.rows.size(); i++) {
							if (this.rows.get(i).equals(newRows.get(i))) {
								logger.info( "rows " + i + " didn't change");
							}
							else {
								logger.info( "rows " + i + " changed");
								changedPositions.add(i);
							}
						}
						this.rows = newRows;
						for (int pos : changedPositions) {
							notifyItemChanged(pos + 1);
						}
						refreshScrollItems();
					} else {
						this.rows = newRows;
						notifyDataSetChanged();
						refreshScrollItems();
					}
				}
			}
		}
	}

	public StorehouseStory getStory() {
		return story;
	}

	/**
	 * Null is refused so the listener field never becomes null.
	 */
	public void setListener(EditListener newListener) {
		if (newListener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		listener = newListener;
	}

	/**
	 * The story is edited without any notify call, so the header is not rebound and the text
	 * already in the field stays as typed. setSubtitle works the same way.
	 */
	public void setTitle(String newTitle) {
		story = StorehouseStoryEditor.editTitle(story, newTitle);
	}

	public void setSubtitle(String newSubtitle) {
		story = StorehouseStoryEditor.editSubtitle(story, newSubtitle);
	}

	/**
	 * The content comes before the story in this editor call. The full refresh rebinds the header
	 * and every row.
	 */
	public void setBackground(StorehouseContent content) {
		story = StorehouseStoryEditor.editBackground(content, story);
		notifyDataSetChanged();
	}

	/**
	 * Returns null when no holder is currently bound at that adapter position.
	 */
	public BaseViewHolder getHolder(int position) {
		synchronized (holders) {
			return holders.get(position);
		}
	}

	/**
	 * Takes a row index, not an adapter position, so the header offset is not applied. It expects
	 * rows to be set.
	 */
	public synchronized ElementGroup getRow(int position) {
		return rows.get(position);
	}

	/**
	 * Takes screen coordinates and returns the first resize target it finds. A hit needs the
	 * cell's edit border to be visible, the point to be strictly inside the cell, and the point to
	 * be outside its drag detector. Holders are scanned in hash order.
	 */
	public ElementTouchTarget findEditBorderAt(float x, float y) {
		Set<BaseViewHolder> holdersCopy;
		synchronized (holders) {
			holdersCopy = new HashSet<BaseViewHolder>(holders.values());
		}
		for (BaseViewHolder holder : holdersCopy) {
			if (holder instanceof GroupViewHolder) {
				GroupViewHolder actualHolder = (GroupViewHolder) holder;
				ViewGroup container = (ViewGroup) holder.getItemView();
				ElementGroup theRow = actualHolder.getRow();
				Map<GridGrouper.Placement, View> children = actualHolder.getElementViews();
				for (Map.Entry<GridGrouper.Placement, View> entry : children.entrySet()) {
					View child = entry.getValue();
					GridGrouper.Placement placement = entry.getKey();
					View editBorder = child.findViewById(R.id.border_edit_mode);
					View dragDetector = child.findViewById(R.id.over_image_drag_detector);
					if (dragDetector != null && editBorder != null
							&& editBorder.getVisibility() == View.VISIBLE) {
						int[] viewXY = new int[2];
						child.getLocationOnScreen(viewXY);
						int viewX = viewXY[0];
						int viewY = viewXY[1];

						int viewXEnd = viewX + child.getWidth();
						int viewYEnd = viewY + child.getHeight();

						// Converts 50 dp to pixels for the current display density. This gives the
						// width of the resize strips along the right and bottom edges.
						int fiftyDp = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 50);
						logger.debug("viewX " + viewX);
						logger.debug("viewY " + viewY);
						logger.debug("fiftyDp " + fiftyDp);
						logger.debug("viewXEnd " + viewXEnd);
						logger.debug("viewYEnd " + viewYEnd);
						if (!ViewGeometry.isPointInView(x, y, dragDetector) && x > viewX && x < viewXEnd
								&& y > viewY && y < viewYEnd) {
							logger.debug("x " + x + " y " + y);
							// show the border
							ElementTouchTarget.ResizeAxis type;
							// Worked example with a cell from (0,0) to (1000,600) and a 150 px
							// strip: (900,500) gives BOTH, (500,300) gives Y, and (900,100) gives
							// X. A point left of the right strip is always Y, even near the
							// bottom.
							if (x > viewXEnd - fiftyDp && y > viewYEnd - fiftyDp) {
								type = ElementTouchTarget.ResizeAxis.BOTH;
							}
							else if (x < viewXEnd - fiftyDp) {
								type = ElementTouchTarget.ResizeAxis.Y;
							}
							else
							{
								type = ElementTouchTarget.ResizeAxis.X;
							}
							logger.debug("border type " + type);

							return new ElementTouchTarget(
									child,
									container,
									placement.getElement(),
									type
							);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Never returns null. It returns a copy, or an empty list when rows is null, so callers can
	 * iterate without holding the adapter lock.
	 */
	private synchronized List<ElementGroup> getRows() {
		return rows == null ? new ArrayList<ElementGroup>() : new ArrayList<ElementGroup>(rows);
	}

	/**
	 * Flattens the cells of each row in order. buildStory and buildZoomList both depend on this
	 * ordering.
	 */
	public List<StorehouseElement> getElements() {
		List<StorehouseElement> results = new ArrayList<StorehouseElement>();
		List<ElementGroup> groups = getRows();
		if (groups == null) {
			return new ArrayList<StorehouseElement>();
		}

		for (ElementGroup group : groups) {
			List<GridGrouper.Placement> cells = group.getCells();
			for (GridGrouper.Placement placement : cells) {
				results.add(placement.getElement());
			}
		}
		return results;
	}

	/**
	 * Non-text cells are hit inside their drag detector while the edit border is visible. Text
	 * cells are hit inside their regular-mode border while that border is visible. Both kinds
	 * always resize on BOTH axes.
	 */
	public ElementTouchTarget findRegularBorderAt(float x, float y) {
		Set<BaseViewHolder> holdersCopy;
		synchronized (holders) {
			holdersCopy = new HashSet<BaseViewHolder>(holders.values());
		}
		for (BaseViewHolder holder : holdersCopy) {
			if (holder instanceof GroupViewHolder) {
				GroupViewHolder actualHolder = (GroupViewHolder) holder;
				ViewGroup container = (ViewGroup) holder.getItemView();
				ElementGroup theRow = actualHolder.getRow();
				Map<GridGrouper.Placement, View> children = actualHolder.getElementViews();
				for (Map.Entry<GridGrouper.Placement, View> entry : children.entrySet()) {
					View child = entry.getValue();
					GridGrouper.Placement placement = entry.getKey();
					StorehouseContent content = entry.getKey().getElement().getContent();
					if (!(content.getMedia() instanceof StorehouseText)) {
						View dragDetector = child.findViewById(R.id.over_image_drag_detector);
						View editBorder = child.findViewById(R.id.border_edit_mode);
						if (editBorder.getVisibility() == View.VISIBLE &&
								dragDetector != null &&
								ViewGeometry.isPointInView(x, y, dragDetector))
						{
							return new ElementTouchTarget(
									child,
									container,
									placement.getElement(),
									ElementTouchTarget.ResizeAxis.BOTH
							);
						}
					} else {
						View borderView = child.findViewById(R.id.border_regular_mode);
						if (borderView.getVisibility() == View.VISIBLE &&
								ViewGeometry.isPointInView(x, y, borderView)) {
							return new ElementTouchTarget(
									child,
									container,
									placement.getElement(),
									ElementTouchTarget.ResizeAxis.BOTH
							);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * True when the point lies inside the item view of any bound header holder. With no header
	 * bound it is false.
	 */
	public boolean isOverHeader(int x, int y) {
		Set<BaseViewHolder> holdersCopy;
		synchronized (holders) {
			holdersCopy = new HashSet<BaseViewHolder>(holders.values());
		}
		boolean foundHeader = false;
		for (BaseViewHolder holder : holdersCopy) {
			if (holder instanceof HeaderViewHolder) {
				ViewGroup headerView = (ViewGroup) holder.getItemView();
				if (ViewGeometry.isPointInView(x, y, headerView)) {
					foundHeader = true;
					break;
				}
			}
		}
		return foundHeader;
	}

	/**
	 * Returns the element of the first bound cell view containing the point, or null when no cell
	 * does.
	 */
	public StorehouseElement findElementAt(int x, int y) {
		Set<BaseViewHolder> holdersCopy;
		synchronized (holders) {
			holdersCopy = new HashSet<BaseViewHolder>(holders.values());
		}
		for (BaseViewHolder holder : holdersCopy) {
			if (holder instanceof GroupViewHolder) {
				GroupViewHolder actualHolder = (GroupViewHolder) holder;
				ViewGroup container = (ViewGroup) holder.getItemView();
				ElementGroup theRow = actualHolder.getRow();
				Map<GridGrouper.Placement, View> children = actualHolder.getElementViews();
				for (Map.Entry<GridGrouper.Placement, View> entry : children.entrySet()) {
					View child = entry.getValue();
					GridGrouper.Placement placement = entry.getKey();
					if (ViewGeometry.isPointInView(x, y, child)) {
						return placement.getElement();
					}
				}
			}
		}
		return null;
	}

	public void setSelectedElement(StorehouseElement selectedElement) {
		this.selectedElement = selectedElement;
	}

	/**
	 * Takes at most four items. One item uses the "block" layout and two to four use "grid". Each
	 * element is 3x3 grid units placed in a 2x2 arrangement: item i goes to row (i >= 2 ? 1 : 0)
	 * and column i % 2, both scaled by 3, so three items land at (0,0), (0,3) and (3,0). An empty
	 * list yields "block" and a row with no cells.
	 */
	public ItemPosition addImages(List<StorehouseContent> content) {
		if (content.size() > 4) {
			throw new IllegalArgumentException("cant only add 4 items max at a time");
		}

		List<GridGrouper.Placement> placements = new ArrayList<GridGrouper.Placement>();
		String layoutType;
		if (content.size() > 1) {
			layoutType = "grid";
		} else {
			layoutType = "block";
		}

		for (int i = 0; i < content.size(); i++) {
			StorehouseContent itemContent = content.get(i);
			StorehouseElement element = new StorehouseElement(
					"" + nextElementId--,
					new Size(3.0, 3.0),
					layoutType,
					itemContent,
					1.0,
					new Point(0.5, 0.5),
					new Date(),
					new Date());
			int row = i >= 2 ? 1 : 0;
			int col = i % 2;
			placements.add(new GridGrouper.Placement(row * 3, col * 3, element));
		}

		synchronized (this) {
			// A new grid batch is merged into the last row when that row's first cell is also a
			// grid cell. The old and new elements are grouped again, and the last row is replaced
			// by the first group the grouper returns. If the grouper returns no groups, the row is
			// kept as it was but still notified.
			ElementGroup group = rows.size() > 0 ? rows.get(rows.size() - 1) : null;
			if (group != null &&
					layoutType.equals("grid") &&
					group.getCells().get(0).getElement().getLayoutType().equals("grid")) {
				List<GridGrouper.Placement> oldPlacements = group.getCells();
				List<StorehouseElement> elements = new ArrayList<StorehouseElement>();
				for (int i = 0; i < oldPlacements.size(); i++) {
					elements.add(oldPlacements.get(i).getElement());
				}

				for (int i = 0; i < placements.size(); i++) {
					elements.add(placements.get(i).getElement());
				}

				GridGrouper.GroupingResult result = new GridGrouper().group(elements);
				if (result.getGroups().size() > 0) {
					rows.remove(rows.size() - 1);
					rows.add(result.getGroups().get(0));
				}
				// rows.size() is the adapter position of the last row because of the header, so
				// the merged or newly appended row is the one notified.
				notifyItemChanged(rows.size());
			} else {
				rows.add(new ElementGroup(placements, 6)); //TODO: hard coded grid units
				notifyItemInserted(rows.size());
			}

			// The adapter position of the last row, for the caller to scroll to, always with
			// offset 0.
			return new ItemPosition(rows.size(), 0);
		}
	}

	/**
	 * Wraps the text in content of type "text" inside a 2x2-unit "block" element with zoom 1.0 and
	 * focal point (0.5, 0.5). It appends the element as its own one-cell row, triggers a full
	 * refresh, and returns the new row's adapter position.
	 */
	public ItemPosition addText(String text) {
		List<GridGrouper.Placement> placements = new ArrayList<GridGrouper.Placement>();
		StorehouseText textObject = new StorehouseText(
				"",
				"",
				text,
				"left",
				new ArrayList<StorehouseTextModifier>(),
				"");
		StorehouseContent fakeContent = new StorehouseContent(
				"",
				"",
				"text",
				textObject,
				new Date(),
				new Date()
		);

		StorehouseElement element = new StorehouseElement(
				"" + nextElementId--,
				new Size(2.0, 2.0),
				"block",
				fakeContent,
				1.0,
				new Point(0.5, 0.5),
				new Date(),
				new Date()
		);

		placements.add(new GridGrouper.Placement(0, 0, element));

		synchronized (this) {
			rows.add(new ElementGroup(placements, 6)); //TODO: hard coded grid units
			notifyDataSetChanged();
			return new ItemPosition(rows.size(), 0);
		}
	}

	/**
	 * rowPosition is an adapter position used as the key into holders and converted with -1 for
	 * rows. cellPosition indexes both the row's cells and the layout's children, which match
	 * because bindRow adds one child per cell in cell order. Nothing happens when no group holder
	 * is bound there.
	 */
	public void dispatchElementClick(int rowPosition, int cellPosition) {
		BaseViewHolder holder;
		synchronized (holders) {
			holder = holders.get(rowPosition);
		}

		if (holder != null && holder instanceof GroupViewHolder) {
			GroupViewHolder groupHolder = (GroupViewHolder) holder;
			ElementGroup rowGroup = getRows().get(rowPosition - 1);
			GridGrouper.Placement placement = rowGroup.getCells().get(cellPosition);
			RelativeLayout container = (RelativeLayout) groupHolder.getItemView().findViewById(
					R.id.item_view_holder
			);
			View child = container.getChildAt(cellPosition);
			listener.onElementClicked(rowPosition, placement.getElement(), rowGroup, child, container);
		}
	}

	public boolean isCenterView(View itemView) {
		return centerCallback.call(itemView);
	}

	/**
	 * Scroll items are stopped when their row leaves the window and resumed when it is attached
	 * again.
	 */
	public void detachHolder(BaseViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.stop();
	}

	public void attachHolder(BaseViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		holder.resume();
	}

	/**
	 * Recomputes the centre video, then hands it to every bound holder so each scroll item can
	 * play, pause or reload. A failure to compute the centre is printed and nothing is broadcast.
	 */
	public void refreshScrollItems() {
		centerProvider.refreshCenter();
		try {
			View centerView = centerProvider.getCenterView();
			Map<Integer, BaseViewHolder> holdersCopy;
			synchronized (holders) {
				holdersCopy = new HashMap<Integer, BaseViewHolder>(holders);
			}
			for (BaseViewHolder holder : holdersCopy.values()) {
				holder.onScrollChanged(centerView);
			}
		} catch (llc.ufwa.data.exception.ConversionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops every bound holder's scroll items but leaves them registered in holders, so a later
	 * resume or scroll broadcast still reaches them.
	 */
	public void stopAll() {
		Map<Integer, BaseViewHolder> holdersCopy;
		synchronized (holders) {
			holdersCopy = new HashMap<Integer, BaseViewHolder>(holders);
		}
		for (BaseViewHolder holder : holdersCopy.values()) {
			holder.stop();
		}
	}

	/**
	 * An adapter position plus a pixel offset. The add methods always return offset 0.
	 */
	public static class ItemPosition {
		private final int position;
		private final int offset;

		public ItemPosition(int position, int offset) {
			this.position = position;
			this.offset = offset;
		}

		public int getOffset() {
			return offset;
		}

		public int getPosition() {
			return position;
		}
	}

	/**
	 * Receives the edits and clicks made in the header fields and the cover, the element clicks
	 * made in rows, and recycled views.
	 */
	public interface EditListener {
		void onElementClicked(
				int index, StorehouseElement element, ElementGroup group, View itemView, ViewGroup parent);

		void onItemRecycled(View itemView);

		void onTitleChanged(String title);

		void onSubtitleChanged(String subtitle);

		void onSubtitleFocused(EditText subtitleView);

		void onTitleFocused(EditText titleView);

		void onCoverClicked();

		void onTitleBlurred(EditText titleView);

		void onSubtitleBlurred(EditText subtitleView);

		void onCoverLongClicked();
	}

	/**
	 * Per-cell media control driven by the holder: stop on detach or reset, resume on attach, and
	 * onScrollChanged with the current centre video after each refresh.
	 */
	private interface ScrollItem {
		void stop();

		void resume();

		void onScrollChanged(View centerView);
	}

	/**
	 * Tracks the last centre view it was given and whether its own view is currently the centre
	 * according to centerCallback. onShown and onHidden fire only when that answer changes, and
	 * onScrolled fires only when the centre view changes. The hooks run outside the item's
	 * monitor.
	 */
	private abstract class ScrollItemBase implements ScrollItem {
		private volatile boolean wasShown = false;
		/**
		 * Starts false, so the first broadcast where the callback answers true fires onShown.
		 */
		private volatile boolean onScreen = false;
		private final View view;
		/**
		 * The last centre passed in. stop clears it, so the next non-null centre counts as a
		 * change even if it is the same view.
		 */
		private volatile View scrolledView;
		private final boolean trackCenter;

		public ScrollItemBase(View view, boolean trackCenter) {
			this.view = view;
			this.trackCenter = trackCenter;
		}

		/**
		 * Only scrolledView is cleared. onScreen keeps its value, so a view still marked on screen
		 * gets no new onShown after a stop until it first turns hidden.
		 */
		@Override
		public final void stop() {
			scrolledView = null;
			onStopped();
		}

		@Override
		public final void onScrollChanged(View view) {
			boolean visibilityChanged;
			boolean scrollChanged;
			boolean newScreenState;
			synchronized (this) {
				// A null centre never counts as a scroll change and never overwrites scrolledView,
				// so onScrolled is never called with null. Visibility is still evaluated.
				if (view == null || view.equals(scrolledView)) {
					scrollChanged = false;
				} else {
					scrollChanged = true;
					scrolledView = view;
				}

				if (trackCenter) {
					newScreenState = isCenterView(this.view);
				} else {
					newScreenState = isCenterView(this.view);
				}
				// Worked sequence of callback answers false, true, true, false: the first answer
				// fires nothing, the second fires onShown, the third nothing, and the fourth
				// onHidden.
				if (onScreen != newScreenState) {
					visibilityChanged = true;
					onScreen = newScreenState;
				} else {
					visibilityChanged = false;
				}
			}

			if (visibilityChanged) {
				if (newScreenState) {
					logger.debug("doing on screen");
					onShown();
				} else {
					logger.debug("doing off screen");
					onHidden();
				}
			}

			if (scrollChanged) {
				logger.debug("doScrollChanged");
				onScrolled(view);
			}
		}

		/**
		 * Only delegates to onResumed. The tracked centre and screen state are left unchanged.
		 */
		@Override
		public final void resume() {
			onResumed();
		}

		protected abstract void onScrolled(View view);

		protected abstract void onStopped();

		protected abstract void onResumed();

		protected abstract void onShown();

		protected abstract void onHidden();
	}

	public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Guarded by its own monitor. stop, resume and onScrollChanged copy the set first, so
		 * items run their hooks without the lock.
		 */
		protected final Set<ScrollItem> scrollItems = new HashSet<ScrollItem>();

		public BaseViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * Called by the adapter before every binding. Implementations must stop and drop the
		 * scroll items and views from the previous binding.
		 */
		public abstract void reset();

		public View getItemView() {
			return itemView;
		}

		public void stop() {
			logger.debug("Stopping");
			Set<ScrollItem> workingItems;
			synchronized (scrollItems) {
				workingItems = new HashSet<ScrollItem>(scrollItems);
			}
			for (ScrollItem item : workingItems) {
				item.stop();
			}
		}

		public void resume() {
			Set<ScrollItem> workingItems;
			synchronized (scrollItems) {
				workingItems = new HashSet<ScrollItem>(scrollItems);
			}
			for (ScrollItem item : workingItems) {
				item.resume();
			}
		}

		public void onScrollChanged(View centerView) {
			Set<ScrollItem> workingItems;
			synchronized (scrollItems) {
				workingItems = new HashSet<ScrollItem>(scrollItems);
			}
			for (ScrollItem item : workingItems) {
				item.onScrollChanged(centerView);
			}
		}
	}

	/**
	 * The width from its parent at creation sets the cover image container, which is that width by
	 * 300 dp.
	 */
	public class HeaderViewHolder extends BaseViewHolder {

		private final View headerView;
		private final int width;
		/**
		 * Kept so that rebinding removes the previous watcher before adding a new one, leaving a
		 * single watcher on each field.
		 */
		private TextWatcher titleWatcher;
		private TextWatcher subtitleWatcher;

		public HeaderViewHolder(View itemView, int width) {
			super(itemView);
			this.width = width;
			headerView = itemView;
		}

		/**
		 * In editable mode it wires focus, text and cover gestures to the listener and styles the
		 * fields for input. In read-only mode it disables the fields and makes a cover tap open
		 * the zoom activity. Both modes then fill in text and fonts and bind the cover image or
		 * video.
		 */
		public void bindStory(final StorehouseStory story) {
			final EditText titleView = (EditText) headerView.findViewById(R.id.title);
			final EditText subtitleView = (EditText) headerView.findViewById(R.id.subtitle);
			final ImageView backgroundView =
					(ImageView) headerView.findViewById(R.id.header_background);
			if (editable) {
				titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							listener.onTitleFocused(titleView);
						} else {
							listener.onTitleBlurred(titleView);
						}
					}
				});
				backgroundView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onCoverClicked();
					}
				});
				backgroundView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onCoverLongClicked();
						return true;
					}
				});
				titleView.removeTextChangedListener(titleWatcher);
				titleWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						listener.onTitleChanged(s.toString());
					}
				};
				titleView.addTextChangedListener(titleWatcher);
				subtitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							listener.onSubtitleFocused(subtitleView);
						} else {
							listener.onSubtitleBlurred(subtitleView);
						}
					}
				});
				subtitleView.removeTextChangedListener(subtitleWatcher);
				subtitleWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(
							CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						listener.onSubtitleChanged(s.toString());
					}
				};
				subtitleView.addTextChangedListener(subtitleWatcher);

				titleView.setHint(activity.getResources().getString(R.string.title));

				subtitleView.setHint(activity.getResources().getString(R.string.subtitle));

				titleView.setBackgroundResource(R.color.white_20_opaque);

				subtitleView.setBackgroundResource(R.color.white_20_opaque);

			} else {
				titleView.setEnabled(false);
				subtitleView.setEnabled(false);
				// Acts only when the cover is an image. It sends a zoom item built from the
				// story's focal point and zoom, the list from buildZoomList(null), and a crop
				// request keyed by the image URL sized to the header container.
				backgroundView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, StorehouseImageZoomActivity.class);
						StorehouseContent content = story.getCoverMedia();
						if (content != null && content.getMedia() instanceof StorehouseImage) {
							StorehouseImage image = (StorehouseImage) content.getMedia();
							StorehouseImageZoomActivity.ZoomItem zoomItem =
									new StorehouseImageZoomActivity.ZoomItem(
									image.getUrl(),
									story.getFocalPoint(),
									(float) story.getZoom(),
									image.getSize(),
									StorehouseImageZoomActivity.ZoomItem.ZoomItemType.IMAGE,
									null);
							ArrayList<StorehouseImageZoomActivity.ZoomItem> selectedItems =
									buildZoomList(null);
							Size containerSize = new Size(width, llc.ufwa.util.DisplayUtils.dpToPx(
									activity.getResources(),
									300
							));
							Size neededSize = ImageUtils.computeNeededSize(image.getSize(), containerSize);
							ZoomRequest request = new ZoomRequest(
									containerSize,
									neededSize,
									image,
									story.getZoom(),
									story.getFocalPoint()
							);
							HashMap<String, ZoomRequest> requestHashMap =
									new HashMap<String, ZoomRequest>();
							requestHashMap.put(image.getUrl(), request);
							intent.putExtra("storehouse.cropping.key.extra", requestHashMap);
							intent.putExtra(
									"storehouse.images.selected.extra",
									zoomItem
							);

							intent.putExtra(
									"storehouse.images.list.extra",
									selectedItems
							);
							activity.startActivity(intent);
						}
					}
				});
				String subtitle = story.getSubtitle();
				// In read-only mode a null or empty subtitle hides the field. Editable mode leaves
				// the field's visibility unchanged.
				if (subtitle == null || TextUtils.isEmpty(subtitle)) {
					subtitleView.setVisibility(View.GONE);
				} else {
					subtitleView.setVisibility(View.VISIBLE);
				}
			}

			// Watchers are attached before this point, so in editable mode setting the text itself
			// fires onTitleChanged and onSubtitleChanged with the story's current values.
			titleView.setText(story.getTitle());
			subtitleView.setText(story.getSubtitle());

			try {
				// A font that fails to load is logged, and the field keeps the typeface it already
				// had. The same applies to the subtitle below.
				titleView.setTypeface(
						FontLoader.loadTypeface(
								activity,
								activity.getResources().getString(R.string.font_MarkOffcPro_Bold)
						)
				);
			} catch (FontLoader.FontLoadException e) {
				logger.error("ERROR getting font", e);
			}

			try {
				subtitleView.setTypeface(
						FontLoader.loadTypeface(
								activity,
								activity.getResources().getString(R.string.font_MarkOffcPro)
						)
				);
			} catch (FontLoader.FontLoadException e) {
				logger.error("ERROR getting font", e);
			}

			// Picks the bitmap source for the background: the cover image itself, the poster of a
			// cover video, or nothing when there is no cover or it is another media type.
			final StorehouseImage image;
			if (story.getCoverMedia() != null && story.getCoverMedia().getMedia() instanceof StorehouseImage) {
				image = (StorehouseImage) story.getCoverMedia().getMedia();
			}
			else if (story.getCoverMedia() != null && story.getCoverMedia().getMedia() instanceof StorehouseVideo) {
				backgroundView.setVisibility(View.GONE);
				final StorehouseVideo video = (StorehouseVideo) story.getCoverMedia().getMedia();
				image = video.getPosterImage();
				final SwitchingVideoView videoView =
						(SwitchingVideoView) headerView.findViewById(R.id.item_video);
				videoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onCoverClicked();
					}
				});
				videoView.setVisibility(View.VISIBLE);
				final StorehouseMediaRepresentation preferredRep = video.getPreferredRepresentation();
				// The "local" representation is tried first, with the preferred one as fallback.
				// With neither, the video view stays visible but gets no scroll item, so it never
				// plays.
				StorehouseMediaRepresentation rep = video.getRepresentations().get("local");
				if (rep == null) {
					rep = preferredRep;
				}
				if (rep != null) {
					videoView.setVideoScaleType(TextureVideoView.ScaleType.CENTER_CROP);
					videoView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

					if (!editable) {
						// In read-only mode these listeners replace the cover-click listener set
						// above. A tap opens the zoom activity on the video at focal point (0,0)
						// and zoom 1 with an empty crop map.
						videoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										activity,
										StorehouseImageZoomActivity.class
								);
								StorehouseImageZoomActivity.ZoomItem zoomItem =
										new StorehouseImageZoomActivity.ZoomItem(
										video.getUrl(),
										new Point(
												0.0,
												0.0
										),
										1.0f,
										video.getSize(),
										StorehouseImageZoomActivity.ZoomItem.ZoomItemType.VIDEO,
										video
								);

								HashMap<String, ZoomRequest> requestHashMap =
										new HashMap<String, ZoomRequest>();
								intent.putExtra("storehouse.images.selected.extra", zoomItem);
								intent.putExtra("storehouse.cropping.key.extra", requestHashMap);
								intent.putExtra(
										"storehouse.images.list.extra",
										buildZoomList(null)
								);
								activity.startActivity(intent);
							}
						});
						backgroundView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										activity,
										StorehouseImageZoomActivity.class
								);
								StorehouseImageZoomActivity.ZoomItem zoomItem =
										new StorehouseImageZoomActivity.ZoomItem(
										video.getUrl(),
										new Point(
												0.0,
												0.0
										),
										1.0f,
										video.getSize(),
										StorehouseImageZoomActivity.ZoomItem.ZoomItemType.VIDEO,
										video
								);

								HashMap<String, ZoomRequest> requestHashMap =
										new HashMap<String, ZoomRequest>();
								intent.putExtra("storehouse.images.selected.extra", zoomItem);
								intent.putExtra("storehouse.cropping.key.extra", requestHashMap);
								intent.putExtra(
										"storehouse.images.list.extra",
										buildZoomList(null)
								);
								activity.startActivity(intent);
							}
						});
					}

					// Tracks the header's item view, which is the same view computeCenterView
					// collects for a video cover. Playback therefore follows whether the header is
					// the centre video.
					ScrollItem theItem = new ScrollItemBase(itemView, true) {

						@Override
						public void onStopped() {
							logger.debug("header image video stop");
							videoView.stop();
							videoView.removeAllViews();
						}

						@Override
						public void onScrolled(View centerView) {
							logger.debug("header image scroll");
							// Plays when the header is the centre and not already playing. When it
							// is not the centre and is playing, it stops, clears and shows the
							// poster. A stopped, non-centre header is left as it is.
							if (itemView.equals(centerView)) {
								if (!videoView.isPlaying()) {
									videoView.playVideo(video,
											story.getZoom(),
											story.getFocalPoint(),
											true);
								}
							} else {
								if (videoView.isPlaying()) {
									videoView.stop();
									videoView.removeAllViews();
									videoView.showPoster(
											video,
											story.getZoom(),
											story.getFocalPoint()
									);
								}
							}
						}

						@Override
						public void onResumed() {
							logger.debug("header image resume");
						}

						@Override
						protected void onShown() {
							logger.debug("header image video on screen");
							try {
								// Reads the cached centre, computing it if none is cached. Unlike
								// onScrolled, this path shows the poster even when the video was
								// not playing.
								View centerView = centerProvider.getCenterView();
								if (itemView.equals(centerView)) {
									if (!videoView.isPlaying()) {
										videoView.playVideo(
												video,
												story.getZoom(),
												story.getFocalPoint(),
												true
										);
									}
								} else {
									if (videoView.isPlaying()) {
										videoView.stop();
										videoView.removeAllViews();
									}
									videoView.showPoster(
											video,
											story.getZoom(),
											story.getFocalPoint()
									);
								}
							} catch (llc.ufwa.data.exception.ConversionException e) {
								logger.error("ERROR:", e);
							}
						}

						@Override
						protected void onHidden() {
							logger.debug("header image video off screen");
							videoView.stop();
							videoView.removeAllViews();
						}
					};
					theItem.resume();
					synchronized (theItem) {
						scrollItems.add(theItem);
					}
				}
			} else {
				image = null;
			}

			if (image != null) {
				try {
					// The id combines the current time and the image's string form. Results apply
					// only while the tag still holds this same String object (== compares
					// identity), so results from a reset or a newer binding are dropped.
					final String imageRequestId = System.currentTimeMillis() + " " + image;
					backgroundView.setTag(R.id.image_request, imageRequestId);
					Size containerSize = new Size(width, llc.ufwa.util.DisplayUtils.dpToPx(
							activity.getResources(),
							300
					));
					// The cover is loaded at the size needed to fill a full-width, 300 dp
					// container with the story's zoom and focal point.
					Size neededSize = ImageUtils.computeNeededSize(image.getSize(), containerSize);
					llc.ufwa.data.resource.loader.LoadHandle backgroundImageRequest = llc.ufwa.image.AsyncImageLoader.load(
							new llc.ufwa.concurrency.ActivityScope(activity),
							StorehouseApplication.getServiceLocator().getThumbnailLoader(),
							requestGroup,
							new Callback<Object, llc.ufwa.data.resource.result.ResourceResult<Bitmap>>() {

								@Override
								public Object call(final llc.ufwa.data.resource.result.ResourceResult<Bitmap> result) {
									if (result.getValue() != null && backgroundView
											.getTag(R.id.image_request) ==
											imageRequestId) {
										final Bitmap bitmap = result.getValue();
										try {
											mainExecutor.execute(new Runnable() {
												@Override
												public void run() {
													backgroundView.setImageBitmap(bitmap);
													backgroundView.setScaleType(
															ImageView.ScaleType.CENTER_CROP
													);
												}
											});
										} catch (Throwable error) {
											logger.error("ERROR WITH CROPPING", error);
										}
									}
									return null;
								}
							},
							new ZoomRequest(containerSize, neededSize, image, story.getZoom(), story
									.getFocalPoint())
					);
					// Stored so reset can cancel the load if it is still pending.
					backgroundView.setTag(R.id.image_request_control, backgroundImageRequest);
				} catch (llc.ufwa.data.exception.ConversionException e) {
					logger.error("ERROR:", e);
				}
			}
		}

		@Override
		public void reset() {
			// Scroll items are stopped before they are dropped, so a playing cover video is halted
			// before the holder is reused.
			stop();
			synchronized (scrollItems) {
				scrollItems.clear();
			}

			final ImageView headerImage = (ImageView) headerView.findViewById(R.id.header_background);
			SwitchingVideoView videoView = (SwitchingVideoView) headerView.findViewById(R.id.item_video);
			headerImage.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);

			llc.ufwa.data.resource.loader.LoadHandle loadingRequest =
					(llc.ufwa.data.resource.loader.LoadHandle) headerImage.getTag(R.id.image_request_control);
			// Cancels any pending cover load, then clears both tags so any late callback fails its
			// identity check.
			if (loadingRequest != null) {
				loadingRequest.cancel();
			}
			headerImage.setTag(R.id.image_request, null);
			headerImage.setTag(R.id.image_request_control, null);
			headerImage.setImageBitmap(null);
		}
	}

	/**
	 * Lays out one row of cells inside item_view_holder. elementViews maps each placement to its
	 * view for the adapter's hit tests and is rebuilt on every bind.
	 */
	public class GroupViewHolder extends BaseViewHolder {

		private final int gridWidth;
		private ElementGroup currentRow;
		private final Map<GridGrouper.Placement, View>  elementViews =
				new HashMap<GridGrouper.Placement, View>();
		private final ViewGroup container;

		public GroupViewHolder(View itemView, int gridWidth) {
			super(itemView);
			this.gridWidth = gridWidth;
			this.container = (ViewGroup) itemView;
		}

		public Map<GridGrouper.Placement, View> getElementViews() {
			return elementViews;
		}

		public ElementGroup getRow() {
			return currentRow;
		}

		/**
		 * Expects reset to have emptied the layout, as the adapter's bindRow does; views are only
		 * added here. A row whose single cell is "block" gets no side padding, and every other row
		 * gets 5 dp sides. All rows get 10 dp top and bottom.
		 */
		public void bindRow(final ElementGroup group) {
			currentRow = group;
			elementViews.clear();
			final RelativeLayout itemLayout =
					(RelativeLayout) container.findViewById(R.id.item_view_holder);
			int largePadding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 10);
			int smallPadding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 5);
			if (group.getCells().size() == 1) {
				// single item adjust the padding
				GridGrouper.Placement item = group.getCells().get(0);
				if (item.getElement().getLayoutType().equals("block")) {
					itemLayout.setPadding(0, largePadding, 0, largePadding);
				} else {
					itemLayout.setPadding(smallPadding, largePadding, smallPadding, largePadding);
				}
			} else {
				itemLayout.setPadding(smallPadding, largePadding, smallPadding, largePadding);
			}

			// Worked example: gridWidth 1080 with 15 px side padding gives availableWidth 1050.
			int availableWidth = gridWidth - itemLayout.getPaddingLeft()
					- itemLayout.getPaddingRight();

			for (final GridGrouper.Placement placement : group.getCells()) {
				// find each element and make a view for it
				final StorehouseElement element = placement.getElement();
				final StorehouseContent content = element.getContent();
				// Width uses the grid width truncated to whole units; height does not. With 6
				// columns, a 3-unit cell gives 3/6 x 1050 = 525 px for both.
				int width = (int) ((((int) element.getGridSize().getWidth()) / (float) group.getColumns()) * availableWidth);
				int height = (int)((element.getGridSize().getHeight() / (float) group.getColumns()) * availableWidth);
				if (element.getLayoutType().trim().toLowerCase().equals("block")) {
					// A height of -1 tells the create methods to use block mode and derive the
					// height from the media's aspect ratio.
					final View contentView = createContentView(
							content,
							availableWidth,
							-1,
							element.getZoom(),
							element.getFocalPoint(),
							placement
					);
					elementViews.put(placement, contentView);
					contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is read when the click happens, so it reflects where
							// the row is at that moment.
							listener.onElementClicked(
									getAdapterPosition(),
									placement.getElement(),
									group,
									contentView,
									itemLayout
							);
						}
					});
					// Image and video views come with layout params already set. Text and
					// unsupported cells have none, so they get full width and wrap height.
					itemLayout.addView(
							contentView,
							contentView.getLayoutParams() != null ?
									((RelativeLayout.LayoutParams) contentView
											.getLayoutParams()) :
									new RelativeLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT
									)
					);
				} else if (element.getLayoutType().trim().toLowerCase().equals("grid")) {
					// take care of correctly adding margins for the smaller items
					int leftMargin = 0;
					int rightMargin = 0;
					int margin = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 4);
					// A 4 dp gap is added on the left unless the cell starts in column 0, and on
					// the right unless the cell reaches the last column. Both gaps come out of the
					// cell's width.
					if (placement.getColIndex() > 0) {
						leftMargin = margin;
					}
					if (element.getGridSize().getWidth() + placement.getColIndex() < group.getColumns()) {
						rightMargin = margin;
					}

					final View contentView = createContentView(
							content,
							width - leftMargin - rightMargin,
							height,
							element.getZoom(),
							element.getFocalPoint(),
							placement
					);
					elementViews.put(placement, contentView);
					contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onElementClicked(
									getAdapterPosition(),
									element,
									group,
									contentView,
									itemLayout
							);
						}
					});
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							width - leftMargin - rightMargin,
							height
					);
					// Worked example: 1050 / 6 = 175 px per unit. A cell at column 3 with a 12 px
					// left gap starts at x = 175 x 3 + 12 = 537 and is 525 - 12 = 513 px wide. Its
					// top is 175 times its row index.
					int smallWidth = availableWidth / group.getColumns();
					int smallHeight = (int) (availableWidth / ((float) group.getColumns()));
					params.setMargins(
							(smallWidth * placement.getColIndex()) + leftMargin,
							smallHeight * placement.getRowIndex(),
							0,
							0
					);
					itemLayout.addView(contentView, params);
				}
			}
		}

		/**
		 * Returns the layout to the state bindRow expects: no children, no row, no element views,
		 * and the default 10 dp vertical padding. It also stops and drops every scroll item.
		 */
		@Override
		public void reset() {
			currentRow = null;
			elementViews.clear();
			RelativeLayout itemLayout =
					(RelativeLayout) container.findViewById(R.id.item_view_holder);
			View holder = container.findViewById(R.id.item_view_holder);
			int largePadding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 10);
			holder.setPadding(0, largePadding, 0, largePadding);
			itemLayout.removeAllViews();
			stop();
			synchronized (scrollItems) {
				scrollItems.clear();
			}
		}

		/**
		 * Sets the bottom padding to 10 times 10 dp and replaces all four paddings, including the
		 * side padding bindRow set.
		 */
		public void expandBottomPadding() {
			View holder = container.findViewById(R.id.item_view_holder);
			int largePadding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 10);
			holder.setPadding(0, largePadding, 0, largePadding * 10);
		}

		/**
		 * A negative boundsHeight selects the block layout, with height from the image's aspect
		 * ratio. For example, width 1050 and a 2000x1500 image give 787. The bitmap itself is
		 * loaded only when the scroll item is shown.
		 */
		private View createImageView(final StorehouseImage image,
				int boundsWidth, int boundsHeight, final double desiredZoom, final Point desiredFocalPoint,
				final GridGrouper.Placement placement) {
			View inflated;
			if (boundsHeight < 0) {
				inflated = inflater.inflate(R.layout.story_image_item_block, null, false);
			} else {
				inflated = inflater.inflate(R.layout.story_image_item, null, false);
			}
			final ImageView imageView = (ImageView) inflated.findViewById(R.id.item_image);
			View borderView = inflated.findViewById(R.id.border_edit_mode);
			final View spinnerView = inflated.findViewById(R.id.item_image_spinner);
			borderView.setVisibility(View.GONE);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Same identity-checked request id scheme as the header. This one is built from the
			// current time and the image URL.
			final String imageRequest = System.currentTimeMillis() + " " + image.getUrl();
			imageView.setTag(R.id.image_request, imageRequest);
			final int width;
			if (boundsHeight < 0) {
				width = boundsWidth;
				int height = (int) (width * image.getSize().getHeight() /
						image.getSize().getWidth());
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				));
				inflated.setLayoutParams(new RelativeLayout.LayoutParams(boundsWidth, height));
				boundsHeight = height;
			} else {
				width = boundsWidth;
				inflated.setLayoutParams(new RelativeLayout.LayoutParams(width, boundsHeight));
			}
			Size container = new Size(width, boundsHeight);
			Size neededSize = ImageUtils.computeNeededSize(image.getSize(), container);
			// The same request drives both the thumbnail load and the zoom activity's crop entry
			// for this URL.
			final ZoomRequest zoomRequest = new ZoomRequest(
					container,
					neededSize,
					image,
					desiredZoom,
					desiredFocalPoint
			);

			if (!editable) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, StorehouseImageZoomActivity.class);
						StorehouseImageZoomActivity.ZoomItem zoomItem =
								new StorehouseImageZoomActivity.ZoomItem(
								image.getUrl(),
								desiredFocalPoint,
								(float) desiredZoom,
								image.getSize(),
								StorehouseImageZoomActivity.ZoomItem.ZoomItemType.IMAGE,
								null);
						HashMap<String, ZoomRequest> requestHashMap =
								new HashMap<String, ZoomRequest>();
						requestHashMap.put(image.getUrl(), zoomRequest);
						intent.putExtra("storehouse.images.selected.extra", zoomItem);
						intent.putExtra("storehouse.cropping.key.extra", requestHashMap);
						// The zoom list starts from this cell's element, so it holds the run of
						// images and videos around it.
						intent.putExtra(
								"storehouse.images.list.extra",
								buildZoomList(placement.getElement())
						);
						activity.startActivity(intent);
					}
				});
			}

			// Tracks the ImageView itself, so centerCallback decides when this image counts as
			// shown.
			ScrollItem theItem = new ScrollItemBase(imageView, true) {
				private volatile llc.ufwa.data.resource.loader.LoadHandle pendingRequest;

				@Override
				public void onStopped() {

				}

				@Override
				public void onScrolled(View centerView) {

				}

				@Override
				public void onResumed() {

				}

				@Override
				protected void onShown() {
					logger.debug("image on screen");
					// A selected element shows a gradient drawable instead of its image.
					if (selectedElement != null && placement.getElement().getID().equals(selectedElement.getID())) {
						imageView.setImageDrawable(activity.getResources().
								getDrawable(R.drawable.bg_gradient_1));
					} else {
						// A load starts only when the view has no drawable, so repeated shows do
						// not reload. onHidden clears the drawable, and the next show loads again.
						if (imageView.getDrawable() == null) {
							try {
								logger.debug("requesting image ");
								pendingRequest = llc.ufwa.image.AsyncImageLoader.load(
										mainExecutor,
										StorehouseApplication.getServiceLocator().getThumbnailLoader(),
										requestGroup,
										new Callback<Object, llc.ufwa.data.resource.result.ResourceResult<Bitmap>>() {

											@Override
											public Object call(final llc.ufwa.data.resource.result.ResourceResult<Bitmap> result) {
												logger.debug("got result " + result.getValue());
												if (result.getValue() != null &&
														imageView.getTag(R.id.image_request) ==
																imageRequest) {
													try {
														mainExecutor.execute(new Runnable() {
															@Override
															public void run() {
																spinnerView.setVisibility(View.GONE);
																imageView.setImageBitmap(result.getValue());
															}
														});
													} catch (Throwable error) {
														logger.error("ERROR WITH CROPPING", error);
													}
												}
												return null;
											}
										},
										zoomRequest
								);
							} catch (llc.ufwa.data.exception.ConversionException e) {
								logger.error("ERROR:", e);
							}
						}
					}
				}

				@Override
				protected void onHidden() {
					// Cancels any load still pending, brings back the spinner, and empties the
					// view so memory is freed while hidden.
					if (pendingRequest != null) {
						pendingRequest.cancel();
						pendingRequest = null;
					}
					spinnerView.setVisibility(View.VISIBLE);
					imageView.setImageDrawable(null);
				}
			};
			theItem.resume();
			synchronized (scrollItems) {
				scrollItems.add(theItem);
			}
			return inflated;
		}

		/**
		 * Dispatches on the media type. Any other type gets a plain TextView with fixed
		 * placeholder text, 15 dp side padding and no layout params.
		 */
		private View createContentView(StorehouseContent content,
				int boundsWidth, int boundsHeight, double desiredZoom, final Point desiredFocalPoint,
				final GridGrouper.Placement placement) {
			StorehouseMedia media = content.getMedia();
			View mediaView;
			if (media instanceof StorehouseImage) {
				mediaView = createImageView(
						(StorehouseImage) media, boundsWidth, boundsHeight, desiredZoom,
						desiredFocalPoint, placement
				);
			} else if (media instanceof StorehouseText) {
				mediaView = createTextView((StorehouseText) media, placement);
			} else if (media instanceof StorehouseVideo) {
				mediaView = createVideoView(
						(StorehouseVideo) media, boundsWidth, boundsHeight, desiredZoom,
						desiredFocalPoint, placement
				);
			} else {
				final TextView view = new TextView(activity);
				mediaView = view;
				view.setText("unsupported media type");
				int padding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 15);
				view.setPadding(padding, 0, padding, 0);
			}

			return mediaView;
		}

		/**
		 * Picks the representation the same way as the header, local first. In block mode the
		 * height comes from that representation's aspect ratio. Without a representation, nothing
		 * is set to play: no scale types, no click handling and no scroll item.
		 */
		private View createVideoView(final StorehouseVideo video,
				int boundsWidth, int boundsHeight, final double desiredZoom, final Point desiredFocalPoint,
				final GridGrouper.Placement placement) {
			View inflated;
			if (boundsHeight < 0) {
				inflated =
						inflater.inflate(R.layout.story_video_item_block, null, false);
			} else {
				inflated =
						inflater.inflate(R.layout.story_video_item, null, false);
			}
			final SwitchingVideoView videoView =
					(SwitchingVideoView) inflated.findViewById(R.id.item_video);
			View borderView = inflated.findViewById(R.id.border_edit_mode);
			borderView.setVisibility(View.GONE);
			final StorehouseMediaRepresentation preferredRep = video.getPreferredRepresentation();
			StorehouseMediaRepresentation rep = video.getRepresentations().get("local");
			if (rep == null) {
				rep = preferredRep;
			}
			Size repSize = rep != null ? rep.getSize() : null;
			// In block mode without a representation, the -1 height goes into the layout params,
			// where -1 is the MATCH_PARENT value.
			if (boundsHeight < 0 && repSize != null) {
				boundsHeight = (int) ((boundsWidth * repSize.getHeight()) / repSize.getWidth());
				inflated.setLayoutParams(new RelativeLayout.LayoutParams(
						boundsWidth,
						boundsHeight
				));
			} else {
				inflated.setLayoutParams(new RelativeLayout.LayoutParams(
						boundsWidth,
						boundsHeight
				));
			}
			if (rep != null) {
				videoView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
				// Cell videos keep their aspect ratio inside the frame, while the header video is
				// center-cropped.
				videoView.setVideoScaleType(TextureVideoView.ScaleType.MAINTAIN_ASPECT);
				if (!editable) {
					videoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, StorehouseImageZoomActivity.class);
							StorehouseImageZoomActivity.ZoomItem zoomItem =
									new StorehouseImageZoomActivity.ZoomItem(
									video.getUrl(),
									new Point(
											0.0,
											0.0
									),
									1.0f,
									video.getSize(),
									StorehouseImageZoomActivity.ZoomItem.ZoomItemType.VIDEO,
									video
							);

							HashMap<String, ZoomRequest> requestHashMap =
									new HashMap<String, ZoomRequest>();
							intent.putExtra("storehouse.images.selected.extra", zoomItem);
							intent.putExtra("storehouse.cropping.key.extra", requestHashMap);
							intent.putExtra(
									"storehouse.images.list.extra",
									buildZoomList(placement.getElement())
							);
							activity.startActivity(intent);
						}
					});
				}
				final View inflatedOutsideScope = inflated;
				// The comparison with the centre view is a match only when the centre is this
				// cell's inflated root view.
				ScrollItem theItem = new ScrollItemBase(inflated, true) {
					@Override
					public void onStopped() {
						videoView.stop();
						videoView.removeAllViews();
					}

					@Override
					public void onScrolled(View centerView) {
						logger.debug("video scroll changed");
						// While this element is selected, scroll changes neither start nor stop
						// its video. onShown shows the gradient instead.
						if (selectedElement != null && placement.getElement().getID().equals(selectedElement.getID())) {
							// do nothing
						} else {
							if (inflatedOutsideScope.equals(centerView)) {
								logger.debug("we are center");
								if (!videoView.isPlaying()) {
									videoView.playVideo(
											video,
											desiredZoom, desiredFocalPoint,
											true
									);
								}
							} else {
								if (videoView.isPlaying()) {
									videoView.stop();
									videoView.removeAllViews();
									videoView.showPoster(video, desiredZoom, desiredFocalPoint);
								}
							}
						}
					}

					@Override
					public void onResumed() {

					}

					@Override
					protected void onShown() {
						try {
							View centerView = centerProvider.getCenterView();
							logger.debug("was on screen");
							if (selectedElement != null && placement.getElement().getID().equals(selectedElement.getID())) {
								videoView.setImageDrawable(activity.getResources().
										getDrawable(R.drawable.bg_gradient_1));
							} else {
								if (inflatedOutsideScope.equals(centerView)) {
									logger.debug("we are center");
									if (!videoView.isPlaying()) {
										videoView.playVideo(
												video,
												desiredZoom, desiredFocalPoint,
												true
										);
									}
								} else {
									if (videoView.isPlaying()) {
										videoView.stop();
										videoView.removeAllViews();
									}
									videoView.showPoster(video, desiredZoom, desiredFocalPoint);
								}
							}
						} catch (llc.ufwa.data.exception.ConversionException e) {
							logger.error("Couldnt detect center video view");
						}
					}

					@Override
					protected void onHidden() {
						logger.debug("wasn't on screen");
						videoView.stop();
						videoView.removeAllViews();
					}
				};
				theItem.resume();
				synchronized (scrollItems) {
					scrollItems.add(theItem);
				}
			}

			return inflated;
		}

		/**
		 * Builds two text views, a display one and an editable one, with the same text, spans,
		 * font, size, alignment, padding and colour. The editable one and the regular-mode border
		 * start hidden.
		 */
		private View createTextView(StorehouseText text, final GridGrouper.Placement placement) {
			View textView = inflater.inflate(R.layout.story_text_item, null);
			final TextView originalText = (TextView) textView.findViewById(R.id.text_uneditable);
			if (!editable) {
				originalText.setClickable(true);
				originalText.setMovementMethod(new LinkMovementMethod());
			}
			final TextView editableTextView = (TextView) textView.findViewById(R.id.text_editable);
			final View dragBlankout = textView.findViewById(R.id.dragging_blankout);

			// A line-height multiplier of 2 doubles the spacing between lines.
			originalText.setLineSpacing(0, 2);
			editableTextView.setLineSpacing(0, 2);

			// set up modifiers
			List<StorehouseTextModifier> modifiers = text.getModifiers();
			final SpannableString theText;
			// Read-only text gets its modifiers and clickable links. Editable text starts plain.
			// In both modes bold, italic and strikethrough spans are then added over each
			// modifier's range.
			if (!editable) {
				theText = TextModifierUtils.buildTextWithModifiers(
						text.getPlainText(),
						modifiers
				);
			} else {
				theText = new SpannableString(text.getPlainText());
			}

			for (StorehouseTextModifier mod : modifiers) {
				List<String> styleList = mod.getStyleList();
				int rangeStart = mod.getRangeStart();
				int rangeEnd = mod.getRangeEnd();
				if (styleList != null) {
					if (styleList.contains("bold")) {
						// SPAN_EXCLUSIVE_INCLUSIVE extends the span over text typed at its end,
						// but not over text inserted at its start.
						theText.setSpan(new StyleSpan(Typeface.BOLD), rangeStart, rangeEnd, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					if (styleList.contains("italic")) {
						theText.setSpan(new StyleSpan(Typeface.ITALIC), rangeStart, rangeEnd, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					if (styleList.contains("strikethrough")) {
						theText.setSpan(new StrikethroughSpan(), rangeStart, rangeEnd, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}
			originalText.setText(theText);
			editableTextView.setText(theText);

			// apply text styles
			String font;
			int size;
			// Style names are matched without regard to case. header gives 21 with the bold font,
			// body gives 16 with the book font, pull_quote gives 26 with the extra-light font, and
			// anything else gives 16 with the regular font.
			if (text.getTextStyle().equalsIgnoreCase("header")) {
				font = activity.getResources().getString(R.string.font_MarkOffcPro_Bold);
				size = 21;
			} else if (text.getTextStyle().equalsIgnoreCase("body")) {
				font = activity.getResources().getString(R.string.font_MarkOffcPro_Book);
				size = 16;
			} else if (text.getTextStyle().equalsIgnoreCase("pull_quote")) {
				font = activity.getResources().getString(R.string.font_MarkOffcPro_ExtraLight);
				size = 26;
			} else {
				font = activity.getResources().getString(R.string.font_MarkOffcPro);
				size = 16;
			}

			try {
				Typeface typeface = FontLoader.loadTypeface(activity, font);
				originalText.setTypeface(typeface);
				editableTextView.setTypeface(typeface);
			} catch (FontLoader.FontLoadException e) {
				logger.error("ERROR:", e);
			}

			// The int overload of setTextSize uses scaled pixels, so sizes follow the user's font
			// scale.
			originalText.setTextSize(size);
			editableTextView.setTextSize(size);

			// An alignment other than right, left or center leaves the gravity from the layout.
			if (text.getAlignment().equalsIgnoreCase("right")) {
				originalText.setGravity(Gravity.RIGHT);
				editableTextView.setGravity(Gravity.RIGHT);
			} else if (text.getAlignment().equalsIgnoreCase("left")) {
				originalText.setGravity(Gravity.LEFT);
				editableTextView.setGravity(Gravity.LEFT);
			} else if (text.getAlignment().equalsIgnoreCase("center")) {
				originalText.setGravity(Gravity.CENTER);
				editableTextView.setGravity(Gravity.CENTER);
			}

			int horizontalPadding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 15);
			int verticalPadding = llc.ufwa.util.DisplayUtils.dpToPx(activity.getResources(), 8);
			originalText.setPadding(
					horizontalPadding,
					verticalPadding,
					horizontalPadding,
					verticalPadding
			);
			editableTextView.setPadding(
					horizontalPadding,
					verticalPadding,
					horizontalPadding,
					verticalPadding
			);
			originalText.setTextColor(activity.getResources().getColor(R.color.text_black));
			editableTextView.setTextColor(activity.getResources().getColor(R.color.text_black));
			editableTextView.setVisibility(View.GONE);
			textView.findViewById(R.id.border_regular_mode).setVisibility(View.GONE);

			// deal with selected state
			if (selectedElement != null && placement.getElement().getID().equals(selectedElement.getID())) {
				dragBlankout.setVisibility(View.VISIBLE);
			} else {
				dragBlankout.setVisibility(View.GONE);
			}

			return textView;
		}
	}

	/**
	 * Collects zoom items for the run of images and videos around the given element, with a null
	 * element counting as index 0. An element not found gives an empty list. The cover, when it is
	 * an image or video, comes first. A non-media element at or after the index ends the list, and
	 * one before it clears everything collected so far, cover included.
	 */
	private ArrayList<StorehouseImageZoomActivity.ZoomItem> buildZoomList(StorehouseElement element) {
		ArrayList<StorehouseImageZoomActivity.ZoomItem> selectedItems =
				new ArrayList<StorehouseImageZoomActivity.ZoomItem>();
		List<StorehouseElement> allElements = getElements();

		int index;
		if (element == null) {
			index = 0;
		}
		else {
			index = allElements.indexOf(element);
		}

		if (index >= 0) {
			if (story.getCoverMedia() != null && story.getCoverMedia().getMedia() instanceof StorehouseImage) {
				StorehouseImage image = (StorehouseImage) story.getCoverMedia().getMedia();
				selectedItems.add(new StorehouseImageZoomActivity.ZoomItem(
						image.getUrl(),
						story.getFocalPoint(),
						(float) story.getZoom(),
						image.getSize(),
						StorehouseImageZoomActivity.ZoomItem.ZoomItemType.IMAGE,
						null
				));
			} else if (story.getCoverMedia() != null && story.getCoverMedia().getMedia() instanceof StorehouseVideo) {
				StorehouseVideo video = (StorehouseVideo) story.getCoverMedia().getMedia();
				selectedItems.add(new StorehouseImageZoomActivity.ZoomItem(
						video.getUrl(),
						new Point(
								0.0,
								0.0
						),
						1.0f,
						video.getSize(),
						StorehouseImageZoomActivity.ZoomItem.ZoomItemType.VIDEO,
						video
				));
			}

			// Worked example: for elements [A img, T text, B img, C img, U text, D img] and
			// selected C (index 3), A is added, T at 1 clears the list, B and C are added, and U
			// at 4 ends the list, leaving [B, C].
			for (int i = 0; i < allElements.size(); i++) {
				StorehouseElement e = allElements.get(i);
				if (e.getContent().getMedia() instanceof StorehouseImage) {
					StorehouseImage image = (StorehouseImage) e.getContent().getMedia();
					selectedItems.add(new StorehouseImageZoomActivity.ZoomItem(
							image.getUrl(),
							e.getFocalPoint(),
							(float) e.getZoom(),
							image.getSize(),
							StorehouseImageZoomActivity.ZoomItem.ZoomItemType.IMAGE,
							null
					));
				}
				else if (e.getContent().getMedia() instanceof StorehouseVideo) {
					StorehouseVideo video = (StorehouseVideo) e.getContent().getMedia();
					selectedItems.add(new StorehouseImageZoomActivity.ZoomItem(
							video.getUrl(),
							new Point(
									0.0,
									0.0
							),
							1.0f,
							video.getSize(),
							StorehouseImageZoomActivity.ZoomItem.ZoomItemType.VIDEO,
							video
					));
				}
				else {
					if (i >= index) {
						// we hit a non-image type
						break;
					} else {
						// we hit a non-image type but were before the starting point choice so clear
						selectedItems.clear();
					}
				}
			}
		}
		return selectedItems;
	}
}
