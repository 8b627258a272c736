/*
 * Builds a space's story timeline as one sequence of rows: an optional header, an optional
 * new-story button, one row per story, and a final loading row when the timeline reports more
 * items. The position helpers place the leading rows, and getItemViewType, getItemId and
 * bindViewHolder subtract getLeadingCount to turn a position into a story index. Subclasses change
 * the layout through hasHeader, canPost, createHeaderHolder and hasInlineHeader. Video holders
 * share one videoPositions map and are tracked while attached, so pauseVideos can suspend them.
 */
package com.elsanor.activities.spaces.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.R;
import com.elsanor.activities.spaces.holders.LoadingView;
import com.elsanor.activities.spaces.holders.PlaceholderHolder;
import com.elsanor.activities.spaces.holders.StoryVideoViewHolder;
import com.elsanor.activities.spaces.holders.StoryViewHolder;
import com.elsanor.activities.spaces.timeline.TimelineStories;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.recycler.BaseViewHolder;
import com.elsanor.recycler.BindableViewHolder;

import java.util.HashMap;

import llc.ufwa.concurrency.ActivityScope;

public class TimelineAdapter extends RecyclerView.Adapter {
    private static final int ITEM_TIMELINE_HEADER = 0;
    private static final int ITEM_STORY = 1;
    private static final int ITEM_NEW_STORY = 2;
    private static final int ITEM_STORY_VIDEO = 3;
    private static final int ITEM_LOADING = 4;

    protected final ActivityScope backgroundRunner;
    private final Activity activity;
    private TimelineStories timeline = null;
    private StorehouseSpace space = null;
    private View.OnClickListener clickListener = null;
    /**
     * Holds the video holders that are attached right now, each under a key from nextBoundKey that
     * only grows.
     */
    private SparseArray<StoryVideoViewHolder> boundHolders = new SparseArray<>();
    private int nextBoundKey = 0;
    /**
     * This same map is handed to every StoryVideoViewHolder, so all video rows share its entries.
     */
    private HashMap<String, Long> videoPositions = new HashMap<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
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
        recycleHolder((BaseViewHolder) holder);
    }

    public TimelineAdapter(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.backgroundRunner = new ActivityScope(this.activity);
        this.clickListener = listener;
        setHasStableIds(true);
    }

    /**
     * Wraps the raw timeline with TimelineStories.create. It sends no change notification, and
     * getItemCount stays 0 until this is called.
     */
    public void setTimeline(StorehouseSpaceTimeline timeline) {
        this.timeline = TimelineStories.create(timeline);
    }

    public void setSpace(StorehouseSpace space) {
        this.space = space;
    }

    // positions

    private int getHeaderPosition() {
        // A value of -1 means there is no header; it can never match a real position.
        return hasHeader() ? 0 : -1;
    }

    private int getNewStoryPosition() {
        // With a header and posting this gives 1, and with posting alone it gives 0. Without
        // posting it equals the header position, either 0 or -1. getItemViewType tests the header
        // first, so that overlap still counts as the header.
        return (canPost() ? 1 : 0) + getHeaderPosition();
    }

    private int getLeadingCount() {
        int count = 0;

        if (hasHeader()) {
            count++;
        }
        if (canPost()) {
            count++;
        }

        return count;
    }

    private int getLoadingPosition() {
        // With a header, posting and 10 loaded stories this gives 12, the last of 13 rows.
        if (!timeline.isHasMoreItems()) {
            // no loading item
            return -1;
        } else {
            return getLeadingCount() + timeline.getItemCount();
        }
    }

    protected boolean canPost() {
        // Stays false until setSpace supplies a space that allows the current user to post.
        return this.space != null && space.isCurrentUserCanPost();
    }

    private boolean isVideoItem(int position) {
        int storyIndex = position - getLeadingCount();
        // A story with no cover media counts as a regular story row.
        StorehouseContent storyCover = this.timeline.getStory(storyIndex).getCoverMedia();
        return storyCover != null && storyCover.getMedia() instanceof StorehouseVideo;
    }

    @Override
    public long getItemId(int position) {
        long itemId;

        switch (getItemViewType(position)) {
            case ITEM_STORY:         // fall through
            case ITEM_STORY_VIDEO: {
                // Leading rows are skipped: with a header and posting, position 5 is story 3.
                int storyIndex = position - getLeadingCount();
                StorehouseStory story = this.timeline.getStory(storyIndex);

                try {
                    // A story id that won't parse as a long falls back to the position.
                    itemId = Long.parseLong(story.getID());
                } catch (NumberFormatException nfe) {
                    itemId = position;
                }
                break;
            }
            default: {
                // negative ids derived from the position, so they don't overlap with the story ids
                itemId =  (position + 1) * -17;
                break;
            }
        }

        return itemId;
    }

    @Override
    public int getItemCount() {
        int count;

        // Before setTimeline is called there are no rows at all.
        if (this.timeline == null) {
            count = 0;
        } else {
            count = getLeadingCount() + this.timeline.getItemCount();
            if (this.timeline.isHasMoreItems()) {
                // One extra row for the loading indicator.
                count++;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the tests matters. The non-story positions are ruled out first, so
        // isVideoItem is only reached for real story positions and never looks up a story index
        // that does not exist.
        return position == getHeaderPosition()      ? ITEM_TIMELINE_HEADER
                : position == getNewStoryPosition() ? ITEM_NEW_STORY
                : position == getLoadingPosition()  ? ITEM_LOADING
                : isVideoItem(position) ? ITEM_STORY_VIDEO
                : ITEM_STORY;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM_TIMELINE_HEADER: // header
                // The header holder comes from the subclass; the base version returns null.
                holder = createHeaderHolder(inflater, parent);
                break;
            case ITEM_NEW_STORY: // new story button
                holder = new NewStoryViewHolder(inflater.inflate(R.layout.viewholder_spaces_timeline_new_story_item, parent, false));
                if (this.clickListener != null) {
                    // Only the new-story button gets the click listener.
                    holder.itemView.setOnClickListener(this.clickListener);
                }
                break;
            case ITEM_STORY_VIDEO:
                // Video rows get the shared videoPositions map.
                holder = new StoryVideoViewHolder(backgroundRunner, inflater.inflate(R.layout.viewholder_spaces_timeline_video_item, parent, false), videoPositions);
                break;
            case ITEM_LOADING: // loading indicator
                holder = new PlaceholderHolder(inflater.inflate(R.layout.viewholder_spaces_timeline_loading_item, parent, false));
                break;
            default: // story
                holder = new StoryViewHolder(backgroundRunner, inflater.inflate(R.layout.viewholder_spaces_timeline_item, parent, false));
                break;
        }

        // Any holder that implements LoadingView is told whether the subclass uses an inline
        // header.
        if (holder instanceof LoadingView) {
            ((LoadingView)holder).showLoading(hasInlineHeader());
        }

        return holder;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_TIMELINE_HEADER:
                if (holder instanceof  BindableViewHolder) {
                    ((BindableViewHolder)holder).bind(this.space);
                }
                break;
            case TimelineAdapter.ITEM_NEW_STORY:
                // The new-story and loading rows have no data to bind.
                break;
            case TimelineAdapter.ITEM_LOADING:
                break;
            default:
                int storyIndex = position - getLeadingCount();
                if (holder instanceof BindableViewHolder) {
                    ((BindableViewHolder) holder).bind(timeline.getStory(storyIndex));
                }
                break;
        }

        // Story holders are also given the current space after binding, and get it again on every
        // rebind.
        if (holder instanceof StoryViewHolder) {
            ((StoryViewHolder) holder).setSpace(this.space);
        }
    }

    public void recycleHolder(BaseViewHolder holder) {
        holder.onViewRecycled();
        super.onViewRecycled(holder);
    }

    public void attachHolder(BaseViewHolder holder) {
        // Keyed by a per-attach counter, so pauseVideos reaches only video holders on
        // screen.
        if (holder instanceof StoryVideoViewHolder) {
            // Each attach takes a new key, so one holder attached twice without a detach would sit
            // under two keys.
            boundHolders.put(nextBoundKey++, (StoryVideoViewHolder)holder);
        }
        super.onViewAttachedToWindow(holder);
        holder.onViewAttached();
    }

    public void detachHolder(BaseViewHolder holder) {
        if (holder instanceof StoryVideoViewHolder) {
            // The holder is found by value. A holder that was never recorded leaves the array
            // unchanged.
            int index = boundHolders.indexOfValue((StoryVideoViewHolder) holder);
            if (index >= 0) {
                boundHolders.removeAt(index);
            }
        }
        holder.onViewDetached();
        super.onViewDetachedFromWindow(holder);
    }

    public void pauseVideos() {
        // Reaches only the video holders that are attached; detached or recycled ones have already
        // been removed.
        for(int i = 0; i < boundHolders.size(); i++) {
            boundHolders.valueAt(i).suspend();
        }
    }

    // customization methods

    protected boolean hasHeader() {
        // A subclass that returns true here must also override createHeaderHolder, or createHolder
        // returns null for the header row.
        return false;
    }

    protected BaseViewHolder createHeaderHolder(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    /**
     * Passed to showLoading for every LoadingView holder.
     */
    protected boolean hasInlineHeader() {
        return false;
    }

    // span size lookup for GridLayoutManager

    public static class TimelineSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private final TimelineAdapter adapter;

        public TimelineSpanSizeLookup(TimelineAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getSpanSize(int position) {
            // Every non-header row, including the new-story button and the loading row, takes one
            // column.
            switch (this.adapter.getItemViewType(position)) {
                case TimelineAdapter.ITEM_TIMELINE_HEADER:
                    return 2;       // take up both span columns
                default:
                    return 1;       // take up a single span column
            }
        }
    }

    /**
     * Works like the space list decoration, but reads the story list spacing resources.
     */
    public static class TimelineItemDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpacing;
        private final int horizontalSpacing;

        public TimelineItemDecoration(Context context) {
            Resources r = context.getResources();
            this.verticalSpacing = r.getDimensionPixelSize(R.dimen.spaces_storyList_itemDecorator_verticalSpacing);
            this.horizontalSpacing = r.getDimensionPixelSize(R.dimen.spaces_storyList_itemDecorator_horizontalSpacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = this.verticalSpacing;
            outRect.bottom = this.verticalSpacing;
            outRect.left = this.horizontalSpacing;
            outRect.right = this.horizontalSpacing;
        }
    }

    /**
     * A bare holder for the new-story button layout; bindViewHolder never binds it.
     */
    private static class NewStoryViewHolder extends BaseViewHolder {

        public NewStoryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
