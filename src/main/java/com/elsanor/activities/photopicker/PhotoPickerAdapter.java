/*
 * Shows media files as square thumbnails in a RecyclerView and keeps a selection of them.
 * onCreateViewHolder inflates a cell and bindItem fills it: a click on the cell's top panel
 * toggles the item in selectedItems, redraws its border and reports a copy of the selection to the
 * listener. Thumbnails load off the main thread, videos through a shared single-thread executor
 * and other files through the image loader. Each result is applied only if the view's tag still
 * matches the tag set in that bind. In single-selection mode, picking a new item first clears the
 * previous one and refreshes its row.
 */
package com.elsanor.activities.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.ImageRequest;
import com.elsanor.utils.DateFormatter;
import com.elsanor.utils.DateFormatter.DateFormatHolder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final Logger logger = LoggerFactory.getLogger(PhotoPickerAdapter.class);

    /**
     * Used for video durations; the pattern holds only minute and second fields after a leading
     * 00.
     */
    private static final DateFormatHolder DATE_FORMAT = new DateFormatHolder("00:mm:ss");

    /**
     * Per-adapter queue handed to the image loader for photo thumbnails; video thumbnails use the
     * static executor instead.
     */
    private final ImageLoadExecutor taskQueue = new ImageLoadExecutor();

    /**
     * Copied from the list passed to the constructor, so later changes to the caller's list don't
     * alter positions or the count.
     */
    private final List<PhotoItem> items;
    /**
     * Selected items in click order; PhotoItem doesn't override equals, so contains and remove
     * match by object identity, which works because items holds the caller's own PhotoItem
     * objects.
     */
    private final List<PhotoItem> selectedItems = new ArrayList<PhotoItem>();

    final Activity activity;
    private final OnSelectionChangedListener selectionListener;
    private final boolean singleSelection;
    /**
     * Side length in pixels of every thumbnail, set once in the constructor.
     */
    private final int thumbnailSize;
    /**
     * Static, so every adapter instance shares one background thread and video thumbnails are
     * decoded one at a time, in the order their binds queued them.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder is the only source of holders.
        bindItem((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row uses the same layout, so there is one holder type.
        return createItemViewHolder(viewGroup, i);
    }

    /**
     * Receives a new HashSet copy of the selection after each click, so changing it leaves the
     * adapter's selection as it is.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(Set<PhotoItem> selectedItems);
    }

    /**
     * Caches the cell's thumbnail, selection border and clickable top panel, so a bind needs no
     * lookups for them.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final View borderView;
        private final View topPanel;

        public PhotoViewHolder(View view, ImageView thumbnail, View borderView,
                View topPanel) {
            super(view);
            this.topPanel = topPanel;
            this.borderView = borderView;
            this.thumbnail = thumbnail;
        }
    }

    public PhotoPickerAdapter(Activity activity, List<PhotoItem> items,
            OnSelectionChangedListener selectionListener, boolean singleSelection) {
        this.activity = activity;
        this.selectionListener = selectionListener;
        this.singleSelection = singleSelection;
        this.items = new ArrayList<PhotoItem>(items);

        Display display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A third of the display width, so three thumbnails fit across it; on a 1080-pixel-wide
        // screen each is 360 by 360.
        this.thumbnailSize = size.x / 3;
    }

    /**
     * Returns a copy in selection order, so callers can't change the adapter's selection through
     * it.
     */
    public List<PhotoItem> getSelectedItems() {
        return new ArrayList<PhotoItem>(selectedItems);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Runs on each bind, including when a holder is reused for another position, so it resets
     * every piece of per-item state: click listener, border, tag, size, video label and image.
     */
    public void bindItem(final PhotoViewHolder holder, final int position) {
        final PhotoItem item = items.get(position);
        final PhotoViewHolder finalHolder = holder;

        // The listener captures this bind's item and a rebind replaces it, so a reused holder
        // never toggles the item it showed before.
        holder.topPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                    finalHolder.borderView.setVisibility(View.GONE);
                } else {
                    // With single selection the list holds at most one item; it is cleared and
                    // that item's row, passed as its adapter position, is redrawn so its border
                    // goes away.
                    if (PhotoPickerAdapter.this.singleSelection && selectedItems.size() > 0) {
                        PhotoItem lastItem = selectedItems.iterator().next();
                        selectedItems.clear();
                        notifyItemChanged(lastItem.getRow());
                    }
                    selectedItems.add(item);
                    finalHolder.borderView.setVisibility(View.VISIBLE);
                }
                selectionListener.onSelectionChanged(new HashSet<PhotoItem>(selectedItems));
            }
        });

        // Restores the border from the selection, since a reused holder may still show another
        // item's state.
        holder.borderView.setVisibility(selectedItems.contains(item) ? View.VISIBLE : View.GONE);

        try {

            // A new String on each bind; later checks compare it with ==, so a rebind makes every
            // pending load for the old tag drop its result even when the text is equal, as with
            // two binds in the same millisecond.
            final String tag = System.currentTimeMillis() + item.getFileName();
            holder.thumbnail.setTag(tag);

            // Needs the thumbnail's parent to be a RelativeLayout; forces the square size before
            // any image arrives.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnail
                    .getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;

            ((RelativeLayout) holder.thumbnail.getParent()).updateViewLayout(holder.thumbnail,
                    layoutParams);
            if (item.getMimeType().startsWith("video")) {
                // Cleared first so a reused holder doesn't show the previous item's image while
                // the thumbnail decodes.
                holder.thumbnail.setImageBitmap(null);

                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Skip the work if the holder has been rebound in the meantime
                        if (holder.thumbnail.getTag() == tag) {
                            // ThumbnailUtils decodes a frame on the background thread; the bitmap
                            // is then posted to the main looper, because views may only be changed
                            // on the main thread.
                            final Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(
                                    (new File(item.getFileName())).getPath(),
                                    Thumbnails.MINI_KIND);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Checked again because the holder may have been rebound while
                                    // the frame was decoding.
                                    if (holder.thumbnail.getTag() == tag) {
                                        holder.thumbnail.setImageBitmap(thumbnailBitmap);
                                    }
                                }
                            });
                        }
                    }
                });
                // A duration of 0, the value set by the three-argument constructor, hides the
                // duration label.
                int duration = item.getDuration();
                if (duration > 0) {
                    holder.itemView.findViewById(R.id.photoPicker_videoDetailsContainer).setVisibility(
                            View.VISIBLE);

                    // The duration is read as milliseconds since the epoch and formatted with
                    // DATE_FORMAT.
                    Date date = new Date();
                    date.setTime(duration);
                    String durationText = DateFormatter.formatAbsoluteDate(date, DATE_FORMAT);

                    ((TextView)holder.itemView.findViewById(R.id.photoPicker_videoDetails_videoDuration)).setText(durationText);
                } else {
                    holder.itemView.findViewById(R.id.photoPicker_videoDetailsContainer).setVisibility(View.GONE);
                }
                
                
                
            } else {
                // Hides the video label that a reused holder may still show from a video item.
                holder.itemView.findViewById(R.id.photoPicker_videoDetailsContainer).setVisibility(View.GONE);
                holder.thumbnail.setImageBitmap(null);
                AsyncImageLoader
                        .load(new ActivityScope(activity), StorehouseApplication.getServiceLocator()
                                .getImageLoader(),
                                taskQueue,
                                new Callback<Object, ResourceResult<Bitmap>>() {
                                    public Object call(final ResourceResult<Bitmap> result) {
                                        if (result.getValue() != null
                                                && holder.thumbnail.getTag() == tag) {
                                            holder.thumbnail.setImageBitmap(result.getValue());
                                        }
                                        return null;
                                    }
                                }, new ImageRequest(thumbnailSize, thumbnailSize, "file://"
                                        + item.getFileName(), false));
            }
        } catch (ConversionException e) {
            // The exception is only logged; the cell keeps its size and its cleared image.
            logger.error("ERROR:", e);
        }
    }

    /**
     * Inflates one cell without attaching it to the parent, as RecyclerView expects, and hides the
     * border until bindItem sets it.
     */
    public PhotoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = activity.getLayoutInflater().inflate(R.layout.photo_picker_item, parent, false);
        ImageView thumbnail = (ImageView) view
                .findViewById(R.id.item_image);

        View borderView = view.findViewById(R.id.border_selected);
        View topView = view.findViewById(R.id.topPanel);
        borderView.setVisibility(View.GONE);

        return new PhotoViewHolder(view, thumbnail, borderView, topView);
    }

    /**
     * One media file: its path, MIME type, the row passed to notifyItemChanged on deselection, and
     * a duration.
     */
    public static class PhotoItem implements Serializable {

        private final int row;
        private final String fileName;
        private final String mimeType;
        private final int duration;

        public PhotoItem(String fileName, String mimeType, int row) {
            this.row = row;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.duration = 0;
        }
        
        /**
         * bindItem reads duration as milliseconds and shows the label only when it is above zero.
         */
        public PhotoItem(String fileName, String mimeType, int row, int duration) {
            this.row = row;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.duration = duration;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public int getRow() {
            return row;
        }

        public int getDuration() {
            return duration;
        }
    }
}
