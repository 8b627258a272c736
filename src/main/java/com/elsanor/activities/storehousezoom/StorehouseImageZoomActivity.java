/*
 * Pages full-screen through a list of images and videos passed in the intent. onCreate finds the
 * page to open by matching URLs and builds a FragmentStatePagerAdapter with one ZoomItemFragment
 * per item. Each fragment first loads the story's crop from the thumbnail loader, then the full
 * picture at screen size from the image loader. Its fullShown flag keeps a crop that arrives late
 * from covering the full picture. onDestroyView clears the image view, so loads that finish after
 * that are dropped.
 */
package com.elsanor.activities.storehousezoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.video.VideoRenderingActivity;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;
import com.elsanor.di.ImageRequest;
import com.elsanor.di.ZoomRequest;
import com.elsanor.threading.MainLooperScheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen pager over a story's images and videos ("storehouse.images.list.extra"), opened at
 * "storehouse.images.selected.extra". An image page is zoomable and shows the crop the story showed
 * ("storehouse.cropping.key.extra", keyed by URL) until the full image arrives; a tap closes the
 * screen. A video page shows its poster, and a tap plays the video in VideoRenderingActivity.
 */
public class StorehouseImageZoomActivity extends AppCompatActivity {

    /**
     * Static so that the static ZoomItemFragment can log failed image loads.
     */
    private static final Logger logger = LoggerFactory.getLogger(StorehouseImageZoomActivity.class);

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<ZoomItem> items = (ArrayList<ZoomItem>) getIntent().getSerializableExtra("storehouse.images.list.extra");
        final Map<String, ZoomRequest> crops = (Map<String, ZoomRequest>) getIntent().getSerializableExtra("storehouse.cropping.key.extra");
        ZoomItem selected = (ZoomItem) getIntent().getSerializableExtra("storehouse.images.selected.extra");
        // A missing or empty list closes the screen before any layout is set.
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }
        // Scans by URL for the selected item. With no selected item the scan stops at once and the
        // pager opens at page 0.
        int position = 0;
        while (selected != null && position < items.size() && !items.get(position).getUrl().equals(selected.getUrl())) {
            position++;
        }
        // No match leaves position equal to the size: with 3 items and an unknown selection,
        // position is 3, the selection is put in front, and the pager shows 4 pages opened at page
        // 0.
        if (position == items.size()) {
            // the story's list may not hold the tapped item (its row lies past a text element)
            items.add(0, selected);
            position = 0;
        }
        setContentView(R.layout.activity_image_zoom_activity);
        ViewPager viewPager = (ViewPager) findViewById(R.id.imageZoom_viewPager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Fragment getItem(int i) {
                ZoomItem item = items.get(i);
                // With no crop map, or no entry for this URL, the crop is null and only the full
                // picture is loaded.
                return ZoomItemFragment.newInstance(item, crops == null ? null : crops.get(item.getUrl()));
            }
        });
        viewPager.setCurrentItem(position);
    }

    /**
     * One page: a zoomable image, or a video's poster that opens the video player.
     */
    public static class ZoomItemFragment extends Fragment {

        /**
         * Each page has its own queue for its crop and full-picture loads.
         */
        private final ImageLoadExecutor requestQueue = new ImageLoadExecutor();
        private ZoomItem item = null;
        private ImageView imageView = null;
        private PhotoViewAttacher zoomAttacher = null;
        /**
         * Set once the full picture is on screen. From then on, crop results are ignored.
         */
        private boolean fullShown = false;

        /**
         * Item and crop go into the arguments, which Android keeps when it recreates the fragment.
         * For this reason ZoomRequest and ZoomItem must be Serializable.
         */
        static ZoomItemFragment newInstance(ZoomItem item, ZoomRequest crop) {
            ZoomItemFragment fragment = new ZoomItemFragment();
            Bundle args = new Bundle();
            args.putSerializable("arg_item", item);
            args.putSerializable("arg_crop", crop);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.image_zoom_item, container, false);
            item = (ZoomItem) getArguments().getSerializable("arg_item");
            imageView = (ImageView) v.findViewById(R.id.zoom);
            // Video pages get no PhotoViewAttacher, so zoomAttacher stays null for them. load and
            // onDestroyView check for that.
            if (item.getType() == ZoomItem.ZoomItemType.VIDEO) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), VideoRenderingActivity.class);
                        intent.putExtra("video.url.extra", item.getVideo());
                        // The float zoom is widened to double before it goes into the intent.
                        intent.putExtra("poster.zoom.extra", (double) item.getZoom());
                        intent.putExtra("poster.focalpoint.extra", item.getFocalPoint());
                        startActivity(intent);
                    }
                });
            } else {
                // The attacher gives image pages pinch zoom and pan, and it takes over tap
                // handling.
                zoomAttacher = new PhotoViewAttacher(imageView);
                zoomAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        // A tap can arrive after the fragment is detached, when getActivity
                        // returns null.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
            return v;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The screen size in pixels is the size asked for the full picture.
            android.graphics.Point screen = new android.graphics.Point();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
            ZoomRequest crop = (ZoomRequest) getArguments().getSerializable("arg_crop");
            // The crop is requested first, but the two loads finish in any order, and load settles
            // which bitmap stays.
            if (crop != null) {
                load(StorehouseApplication.getServiceLocator().getThumbnailLoader(), crop, false);
            }
            // A video page shows its poster image, not the video's own URL.
            String url = item.getType() == ZoomItem.ZoomItemType.VIDEO ? item.getVideo().getPosterImage().getUrl() : item.getUrl();
            load(StorehouseApplication.getServiceLocator().getImageLoader(), new ImageRequest(screen.x, screen.y, url, false), true);
        }

        /** The crop is shown only while the full image has not arrived. */
        private <K> void load(AsyncResourceLoader<K, Bitmap> loader, K request, final boolean full) {
            try {
                AsyncImageLoader.load(new MainLooperScheduler(), loader, requestQueue, new Callback<Object, ResourceResult<Bitmap>>() {
                    @Override
                    public Object call(ResourceResult<Bitmap> result) {
                        // A full result is always shown. A crop is shown only while fullShown is
                        // false. A null imageView means the view was destroyed, and the result is
                        // dropped.
                        if (imageView != null && result.getValue() != null && (full || !fullShown)) {
                            fullShown |= full;
                            imageView.setImageBitmap(result.getValue());
                            if (zoomAttacher != null) {
                                // The attacher has to measure the new bitmap, or zoom and pan
                                // would keep the old bitmap's bounds.
                                zoomAttacher.update();
                            }
                        }
                        return null;
                    }
                }, request);
            } catch (ConversionException e) {
                // The page keeps whatever it shows already; nothing is shown to the user.
                logger.error("Error loading image", e);
            }
        }

        @Override
        public void onDestroyView() {
            // Frees the attacher's hold on the image view before the view is let go.
            if (zoomAttacher != null) {
                zoomAttacher.cleanup();
                zoomAttacher = null;
            }
            // Load callbacks check for this null, so they do not touch a view that is gone.
            imageView = null;
            super.onDestroyView();
        }
    }

    /**
     * One page's item: an image URL with the focal point and zoom the story shows it at, or a video.
     */
    public static class ZoomItem implements Serializable {

        /**
         * Only VIDEO takes the poster-and-player path; any other type is treated as a zoomable
         * image.
         */
        public enum ZoomItemType { IMAGE, VIDEO }

        private final String url;
        private final Point focalPoint;
        private final float zoom;
        private final Size size;
        private final ZoomItemType type;
        private final StorehouseVideo video;

        public ZoomItem(String url, Point focalPoint, float zoom, Size size, ZoomItemType type, StorehouseVideo video) {
            this.url = url;
            this.focalPoint = focalPoint;
            this.zoom = zoom;
            this.size = size;
            this.type = type;
            this.video = video;
        }

        public String getUrl() {
            return url;
        }

        public Point getFocalPoint() {
            return focalPoint;
        }

        public float getZoom() {
            return zoom;
        }

        public ZoomItemType getType() {
            return type;
        }

        public StorehouseVideo getVideo() {
            return video;
        }
    }
}
