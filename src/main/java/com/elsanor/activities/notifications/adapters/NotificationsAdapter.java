/*
 * Feeds a RecyclerView with activity timeline items, adding an empty-list row when the list is set
 * but empty and a trailing loading row when more items are available. setItems stores the list,
 * the more-items flag and a fresh token, and the view-type and count methods derive the row layout
 * from those values. Attaching the loading row to the window hands that token to the load-more
 * callback. Activity rows show a message, relative time, type icon and an asynchronously loaded
 * avatar, and report a click target through the click callback. Each row's timeline connector
 * lines are hidden at the first and last adapter positions.
 */
package com.elsanor.activities.notifications.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.notifications.ActivityIcons;
import com.elsanor.core.data.bean.StorehouseActivity;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.events.NotificationHelper;
import com.elsanor.events.NotificationTarget;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.utils.DateFormatter;
import com.elsanor.view.ImageUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter for the rows of the activities list.
 */
public class NotificationsAdapter extends RecyclerView.Adapter
{
    /**
     * Executor shared by all activity rows and passed to AsyncImageLoader.load for their avatar
     * loads.
     */
    private final Executor executor = new MainLooperScheduler();
    private final ImageLoadExecutor imageExecutor = new ImageLoadExecutor();

    /**
     * Null until setItems is called; while null the count is 0, so getItemViewType is never asked
     * for a position and reads the list without a null check.
     */
    private List<StorehouseSpaceTimelineItem> items = null;
    private boolean hasMoreItems = false;
    /**
     * A fresh random UUID on each setItems call with more items, null otherwise; it is the value
     * passed to loadMoreCallback when the loading row appears.
     */
    private UUID loadingToken = null;
    private Callback<Void, UUID> loadMoreCallback = null;
    private Callback<Void, NotificationTarget> itemClickCallback = null;

    @Override
    public int getItemViewType(int position)
    {
        // A position equal to items.size() exists only when hasMoreItems adds a trailing row. For
        // example, 20 items with more to load give 21 rows: positions 0 to 19 are activities and
        // 20 is the loading row.
        if (items.size() == 0)
            return VIEW_TYPE_EMPTY_LIST;
        else if (!hasMoreItems || position != items.size())
            return VIEW_TYPE_ACTIVITY_ITEM;
        else
            return VIEW_TYPE_LOADING;
    }

    @Override
    public int getItemCount()
    {
        // No list gives 0 rows, and an empty list gives 1 placeholder row even when hasMoreItems
        // is set. A list of n items gives n rows, plus 1 when more can be loaded.
        int count = 0;

        if (items == null)
            count = 0;
        else
        {
            count = items.size();
            if (count == 0)
                count = 1; // force empty list cell
            else if (hasMoreItems)
                count++; // force "loading" cell
        }

        return count;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        handleRecycled((BindableViewHolder)holder);
    }

    /**
     * Clears the avatar background when an activity row is recycled; the image itself is hidden
     * and reset on the next bind.
     */
    protected void handleRecycled(BindableViewHolder holder)
    {
        if (holder instanceof ActivityViewHolder)
            ((ActivityViewHolder)holder).avatarImage.setBackground(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindViewHolder((BindableViewHolder)holder, position);
    }

    protected void bindViewHolder(BindableViewHolder holder, int position)
    {
        // Only activity rows are bound; the empty and loading rows carry no data.
        if (getItemViewType(position) == VIEW_TYPE_ACTIVITY_ITEM)
        {
            ActivityViewHolder activityHolder = (ActivityViewHolder)holder;
            // Hidden before binding so the previous item's avatar is never seen; it becomes
            // visible again only when a loaded bitmap or the default avatar is shown.
            activityHolder.avatarImage.setVisibility(View.INVISIBLE);

            holder.bind(items.get(position));
            // The lines are hidden at position 0 and at the last counted row, which is the loading
            // row when one exists. So 3 items without more hide the bottom line at position 2,
            // while 3 items with more hide no activity's bottom line.
            activityHolder.setTopLineHidden(position == 0);
            activityHolder.setBottomLineHidden(position == (getItemCount() - 1));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createBindableViewHolder(parent, viewType);
    }

    /**
     * The click callback is captured at creation; unknown view types fall back to an activity row.
     */
    protected BindableViewHolder createBindableViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BindableViewHolder vh = null;
        switch(viewType)
        {
            case VIEW_TYPE_EMPTY_LIST:
                vh = new EmptyListViewHolder(inflater.inflate(R.layout.viewholder_notifications_activity_empty_list, parent, false));
                break;
            case VIEW_TYPE_LOADING:
                vh = new LoadingViewHolder(inflater.inflate(R.layout.viewholder_notifications_loading_item, parent, false));
                break;
            case VIEW_TYPE_ACTIVITY_ITEM:
            default:
                vh = new ActivityViewHolder(
                        inflater.inflate(R.layout.viewholder_notifications_activity_item, parent, false),
                        executor,
                        imageExecutor,
                        itemClickCallback
                );
                break;
        }
        return vh;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        handleAttached((BindableViewHolder)holder);
    }

    /**
     * Each time a loading row is attached to the window, the callback receives the token from the
     * latest setItems call, so a row detached and attached again triggers another call with the
     * same token.
     */
    protected void handleAttached(BindableViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        if ((holder instanceof LoadingViewHolder) && (loadMoreCallback != null))
            loadMoreCallback.call(loadingToken);
    }

    /**
     * Either callback may be null: then no load-more calls are made, or activity rows get no click
     * listener.
     */
    public NotificationsAdapter(
            Callback<Void, UUID> loadMoreCallback,
            Callback<Void, NotificationTarget> itemClickCallback)
    {
        super();
        this.loadMoreCallback = loadMoreCallback;
        this.itemClickCallback = itemClickCallback;
    }

    /**
     * Does not notify the RecyclerView, so the caller must notify afterwards for counts and view
     * types to match the new list; each call with more items makes a new token, so tokens from
     * different calls differ.
     */
    public void setItems(List<StorehouseSpaceTimelineItem> items, boolean hasMoreItems)
    {
        this.items = items;
        this.hasMoreItems = hasMoreItems;
        if (hasMoreItems) {
            loadingToken = UUID.randomUUID();
        } else {
            loadingToken = null;
        }
    }



    /////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////////////////////////

    private static final int VIEW_TYPE_ACTIVITY_ITEM = 0;
    private static final int VIEW_TYPE_EMPTY_LIST = 1;
    private static final int VIEW_TYPE_LOADING = 2;



    /**
     * A ViewHolder for an activity row.
     */
    public static class ActivityViewHolder extends BindableViewHolder<StorehouseSpaceTimelineItem>
    {
        /**
         * Date pattern handed to DateFormatter.getRelativeTime together with the item's update
         * time.
         */
        private static final DateFormatter.DateFormatHolder dateFormatter = new DateFormatter.DateFormatHolder("MMM d, yyyy");
        private static final Logger logger = LoggerFactory.getLogger(ActivityViewHolder.class);

        private Executor executor;
        private ExecutorProvider imageQueue;
        private Callback<Void, NotificationTarget> clickCallback = null;

        private View activityTypeIconContainer = null;
        private View topLine = null;
        private View bottomLine = null;
        private ImageView activityTypeIcon = null;
        private TextView descriptionView = null;
        private TextView timeView = null;
        /**
         * Also read by the adapter in bindViewHolder and handleRecycled, which hide it and clear
         * its background.
         */
        private ImageView avatarImage = null;

        public ActivityViewHolder(
                View itemView,
                Executor executor,
                ExecutorProvider imageQueue,
                Callback<Void, NotificationTarget> callback)
        {
            super(itemView);
            this.executor = executor;
            this.imageQueue = imageQueue;
            this.clickCallback = callback;

            activityTypeIconContainer =
                    itemView.findViewById(R.id.viewholder_activity_activityTypeIconContainer);
            final View view = itemView;
            // Runs once after the first layout pass: the listener removes itself, then sets the
            // icon container's minimum height to the row's height. The removal call differs by API
            // level because removeOnGlobalLayoutListener exists only from Jelly Bean on.
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            else
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int height = view.getHeight();
                            activityTypeIconContainer.setMinimumHeight(height);
                            activityTypeIconContainer.invalidate();
                        }
                    }
            );

            topLine = itemView.findViewById(R.id.viewholder_activity_typeIcon_topLine);
            bottomLine = itemView.findViewById(R.id.viewholder_activity_typeIcon_bottomLine);
            activityTypeIcon = (ImageView)itemView.findViewById(R.id.viewholder_activity_activityTypeIcon);

            avatarImage = (ImageView)itemView.findViewById(R.id.viewholder_activity_avatarImage);

            descriptionView = (TextView)itemView.findViewById(R.id.viewholder_activity_description);
            timeView = (TextView)itemView.findViewById(R.id.viewholder_activity_time);
        }

        @Override
        public void bind(StorehouseSpaceTimelineItem timelineItem)
        {
            bindActivity(timelineItem);
        }

        public void bindActivity(StorehouseSpaceTimelineItem timelineItem)
        {
            final StorehouseModel fields = timelineItem.getResource();
            // Clearing the tag makes any avatar load still pending from an earlier bind discard
            // its result.
            avatarImage.setTag(null);
            // A resource that is not an activity clears the text and the click listener. The icon
            // is left as it was, and the avatar stays invisible from bindViewHolder.
            if (!(fields instanceof StorehouseActivity))
            {
                descriptionView.setText("");
                timeView.setText("");
                itemView.setOnClickListener(null);
            }
            else
            {
                final StorehouseActivity activity = (StorehouseActivity)fields;
                String description = activity.getMessage();
                if (description == null) // if we don't have a description, fill it with something anyway
                    description = "";
                descriptionView.setText(description);

                // The relative time comes from the timeline item's update time, not from the
                // activity.
                String time = DateFormatter.getRelativeTime(itemView.getContext(), timelineItem.getUpdatedAt(), dateFormatter);
                timeView.setText(time);

                activityTypeIcon.setImageResource(
                        ActivityIcons.getActivityIcon(activity));

                // With no image the default avatar is shown, which also makes the avatar visible
                // again after bindViewHolder hid it.
                StorehouseImage imageFields = activity.getImage();
                if (imageFields != null)
                    this.loadAvatar(imageFields.getUrl());
                else
                    this.showDefaultAvatar();

                // only add this when bound and have a callback
                if (clickCallback != null)
                {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // The target is computed at click time from the activity of this bind;
                            // each bind with a callback replaces the listener, so a click always
                            // reports the latest bound activity.
                            NotificationTarget target = NotificationHelper.linkFor(activity);
                            clickCallback.call(target);
                        }
                    });
                }
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the line's space, so the row layout stays the same at
         * the list's ends.
         */
        public void setTopLineHidden(boolean hidden)
        {
            if (hidden)
                topLine.setVisibility(View.INVISIBLE);
            else
                topLine.setVisibility(View.VISIBLE);
        }

        public void setBottomLineHidden(boolean hidden)
        {
            if (hidden)
                bottomLine.setVisibility(View.INVISIBLE);
            else
                bottomLine.setVisibility(View.VISIBLE);
        }

        private void loadAvatar(final String url)
        {
            // A blank URL shows the default avatar without touching the tag, which bindActivity
            // has already cleared.
            if ((url == null) || TextUtils.isEmpty(url.trim()))
                showDefaultAvatar();
            else
            {
                try
                {
                    // the tag marks which load this view is still waiting for
                    final String tag = System.currentTimeMillis() + url;
                    // Compared by reference in the callback, so only this call's String object
                    // matches; a later bind clears or replaces it, and this result is then
                    // dropped.
                    avatarImage.setTag(tag);

                    final Resources resources = itemView.getResources();
                    // The avatar diameter in pixels becomes the corner radius of the rounded
                    // drawable.
                    final int diameter = resources.getDimensionPixelSize(R.dimen.spaces_notifications_userAvatar_diameter);
                    AsyncImageLoader.load(executor, StorehouseApplication.getServiceLocator().getImageLoader(), imageQueue,
                            new Callback<Void, ResourceResult<Bitmap>>() {
                        @Override
                        public Void call(ResourceResult<Bitmap> imageResult)
                        {
                            if (avatarImage.getTag() == tag)
                            {
                                Bitmap bitmap = imageResult.getValue();
                                if (bitmap == null)
                                    showDefaultAvatar();
                                else
                                {
                                    // The bitmap is cropped to a square before rounding; the view
                                    // is then made visible, undoing the hide from bindViewHolder.
                                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(resources, ImageUtils.cropToSquare(bitmap));
                                    roundedDrawable.setCornerRadius(diameter);

                                    avatarImage.setImageDrawable(roundedDrawable);
                                    avatarImage.setVisibility(View.VISIBLE);
                                }
                            }

                            return null;
                        }
                    }, SizedImageRequest.createAvatar(itemView.getContext(), url));
                } catch (ConversionException e)
                {
                    // A ConversionException while starting the load shows the default avatar and
                    // logs the error.
                    showDefaultAvatar();
                    logger.error("Unable to load avatar image", e);
                }
            }
        }

        /**
         * Also makes the avatar visible, since bindViewHolder hides it before each bind.
         */
        private void showDefaultAvatar()
        {
            avatarImage.setImageResource(R.mipmap.profile_defaultavatar);
            avatarImage.setVisibility(View.VISIBLE);
        }
    }



    /**
     * A ViewHolder for the empty activities list.
     */
    public static class EmptyListViewHolder extends BindableViewHolder<StorehouseSpaceTimelineItem>
    {
        /**
         * Never called by bindViewHolder, which binds only activity rows, and does nothing either
         * way.
         */
        @Override
        public void bind(StorehouseSpaceTimelineItem timelineItem)
        {
            bindTimelineItem(timelineItem);
        }

        public void bindTimelineItem(StorehouseSpaceTimelineItem timelineItem)
        {
        }

        public EmptyListViewHolder(View itemView)
        {
            super(itemView);
        }
    }



    /**
     * A ViewHolder for the loading row.
     */
    public static class LoadingViewHolder extends BindableViewHolder<Object>
    {
        /**
         * The loading row holds no data; its effect comes from handleAttached calling
         * loadMoreCallback when the row is attached.
         */
        @Override
        public void bind(Object fields)
        {
        }

        public LoadingViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
