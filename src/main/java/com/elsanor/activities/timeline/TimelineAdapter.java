/*
 * Feeds a ListView with the items of one StorehouseChannelTimeline and reports zero rows until
 * setTimeline supplies one. Each getView inflates a fresh row and fills in the author's full name
 * and the story title. It also starts an asynchronous load of the story's cover image, sized to
 * the screen width and 150 dp high. A tag written on the image view before the load lets the
 * callback drop the bitmap if the view has been tagged anew since. setTimeline swaps the data and
 * calls notifyDataSetChanged so the list redraws.
 */
package com.elsanor.activities.timeline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.ImageRequest;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;
import com.elsanor.core.data.bean.StorehouseChannelTimelineItem;
import com.elsanor.core.data.bean.StorehouseImage;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;
import llc.ufwa.util.DisplayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineAdapter extends BaseAdapter {
    private StorehouseChannelTimeline timeline;
    private final Activity activity;

    /**
     * One executor is shared by every cover load this adapter starts.
     */
    private final ImageLoadExecutor taskGroup = new ImageLoadExecutor();

    public TimelineAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null timeline gives zero rows, so the list never asks getView or getTimelineItem for a
        // position while no timeline is set.
        return timeline == null ? 0 : timeline.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getTimelineItem(position);
    }

    public StorehouseChannelTimelineItem getTimelineItem(int position) {
        // Precondition: a timeline is set and position is below getCount; otherwise the null
        // timeline or the list's get throws.
        return timeline.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can name a different item after setTimeline.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StorehouseChannelTimelineItem timelineItem = timeline.getItems().get(position);

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused: every call inflates a new row without attaching it to parent.
        final View view = inflator.inflate(R.layout.timeline_item, null);

        TextView fullName = (TextView) view.findViewById(R.id.full_name);
        TextView title = (TextView) view.findViewById(R.id.story_title);

        final ImageView backgroundView = (ImageView) view.findViewById(R.id.background_view);

        // Rows for items without a story keep the layout's default text.
        if (timelineItem.getStory() != null) {
            fullName.setText(timelineItem.getStory().getUser().getFullName());
            title.setText(timelineItem.getStory().getTitle());
        }

        try {
            // The callback checks the tag by identity, so only this exact String object passes. A
            // later setTag with a new string, even one with equal text, makes the callback skip
            // the bitmap.
            final String tag = System.currentTimeMillis() + timelineItem.toString();
            backgroundView.setTag(tag);

            if (timelineItem.getStory() != null && timelineItem.getStory().getCoverMedia() != null) {
                // Only image cover media are loaded; other media types and missing covers leave
                // the background as inflated.
                if (timelineItem.getStory().getCoverMedia().getMedia() instanceof StorehouseImage) {
                    final StorehouseImage media = (StorehouseImage) timelineItem.getStory().getCoverMedia().getMedia();
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    // The requested width is the display width in pixels, and the height is 150 dp
                    // converted to pixels with this activity's resources.
                    ImageRequest request = new ImageRequest(point.x, DisplayUtils.dpToPx(activity.getResources(), 150), media.getUrl(), false);
                    // The load is tied to an ActivityScope for this activity and runs through
                    // taskGroup. A result whose value is null is ignored.
                    AsyncImageLoader.load(
                            new ActivityScope(activity),
                            StorehouseApplication.getServiceLocator().getImageLoader(),
                            taskGroup,
                            new Callback<Void, ResourceResult<Bitmap>>() {

                                @Override
                                public Void call(ResourceResult<Bitmap> result) {

                                    // only apply the image if the view has not been reused for another item
                                    if (result.getValue() != null) {
                                        if (backgroundView.getTag() == tag) {
                                            backgroundView.setImageBitmap(result.getValue());
                                        }
                                    }
                                    return null;
                                }
                            },
                            request);
                }
            }
        } catch (ConversionException e) {
            // A ConversionException is only logged; the row is still returned with its text set
            // but no cover image.
            logger.error("ERROR:", e);
        }
        return view;
    }

    public void setTimeline(StorehouseChannelTimeline timeline) {
        if (timeline != null) {
            this.timeline = timeline;
        } else {
            this.timeline = null;
        }

        // The list then re-reads getCount and rebuilds its visible rows, which empties it when the
        // timeline was set to null.
        notifyDataSetChanged();
    }

    private static final Logger logger = LoggerFactory.getLogger(TimelineAdapter.class);
}
