/*
 * Shows a list of image URLs from the launching intent as a swipeable, zoomable pager that starts
 * on the selected image. onCreate reads the intent extras, builds one ZoomFragment per URL through
 * ZoomPagerAdapter, and jumps to the selected index. Each fragment wraps its ImageView in a
 * PhotoViewAttacher in onCreateView. In onActivityCreated it measures the screen and asks the
 * service locator's image loader for a bitmap of that size. The load callback sets the bitmap only
 * if the view still carries the tag made for that load, then refreshes the attacher; tapping the
 * view finishes the activity.
 */
package com.elsanor.activities.zoom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.ImageRequest;
import com.elsanor.threading.MainLooperScheduler;

import java.lang.ref.WeakReference;
import java.util.List;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageZoomActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(ImageZoomActivity.class);

	private ViewPager viewPager = null;
	private ZoomPagerAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// This extra is optional; when it is missing or empty the pager starts on the first image.
		String imageSelected = intent.getStringExtra("images.selected.extra");
		//noinspection unchecked
		List<String> images = (List<String>)intent.getSerializableExtra("images.list.extra");

		// With nothing to show, the activity closes before it inflates any layout, so viewPager
		// and adapter stay null.
		if (images == null || images.isEmpty()) {
			finish();
			return;
		}

		setContentView(R.layout.activity_image_zoom_activity);
		viewPager = (ViewPager)findViewById(R.id.imageZoom_viewPager);
		adapter = new ZoomPagerAdapter(getSupportFragmentManager());
		adapter.setImages(images);
		viewPager.setAdapter(adapter);
		int position = 0;
		// indexOf uses equals, so the selected URL must match a list entry exactly. For example,
		// "b" in ["a","b","c"] gives 1, while an unknown URL gives -1, which falls back to 0.
		if (imageSelected != null && !TextUtils.isEmpty(imageSelected)) {
			position = images.indexOf(imageSelected);
			if (position < 0) {
				position = 0;
			}
		}
		viewPager.setCurrentItem(position);
		viewPager.setVisibility(View.VISIBLE);
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby fragments alive and saves the state of the
	 * others, so each page is rebuilt from its URL argument through newInstance.
	 */
	private class ZoomPagerAdapter extends FragmentStatePagerAdapter {

		private List<String> images = null;

		public ZoomPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setImages(List<String> images) {
			this.images = images;
		}

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a fresh fragment that carries only its URL; the fragment loads the
			// image itself.
			return ZoomFragment.newInstance(images.get(position));
		}

	}

	public static class ZoomFragment extends Fragment {

		/**
		 * Each fragment has its own executor, which it passes to every load it starts.
		 */
		private final ImageLoadExecutor requestQueue = new ImageLoadExecutor();

		private Point screenSize = null;
		private String imageUrl = null;
		private ImageView imageView = null;
		private PhotoViewAttacher zoomAttacher = null;

		public static ZoomFragment newInstance(String imageUrl) {
			ZoomFragment fragment = new ZoomFragment();
			Bundle args = new Bundle();
			args.putString("arg_imageUrl", imageUrl);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The URL comes from the arguments bundle rather than a constructor, so it survives
			// the framework recreating the fragment.
			imageUrl = getArguments().getString("arg_imageUrl");
		}

		@SuppressWarnings("deprecation")
		@Override
		@Nullable
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.image_zoom_item, container, false);
			imageView = (ImageView)v.findViewById(R.id.zoom);
			zoomAttacher = new PhotoViewAttacher(imageView);
			zoomAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {

				}
			});
			// Any tap on the view closes the whole viewer. getActivity can be null once the
			// fragment is detached, hence the check.
			zoomAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
				}
			});
			return v;
		}

		@Override
		public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The full display size is used as the requested width and height, so each image is
			// loaded at screen resolution rather than at the view's laid-out size.
			screenSize = new Point();
			WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getSize(screenSize);

			// This runs here rather than in onCreateView because it needs the activity to look up
			// the window manager; imageView and zoomAttacher are already set by then.
			loadImage(requestQueue, imageView, imageUrl, zoomAttacher, screenSize);
		}

		@Override
		public void onDestroyView() {
			// The null check and reset let this run more than once. The load callback holds only
			// weak references, so it does not keep the view or attacher reachable.
			if (zoomAttacher != null) {
				zoomAttacher.cleanup();
				zoomAttacher = null;
			}
			super.onDestroyView();
		}

		private static void loadImage(ExecutorProvider requestQueue, ImageView imageView, String imageUrl, final PhotoViewAttacher attacher, Point screenSize) {
			// First we want to ensure the ImageView has a dynamic tag id associated with the image itself
			final String imageLoadTag = System.currentTimeMillis() + " " + imageUrl;
			// This tag pairs the view with this load. A later call on the same view stores a
			// different String object, so an earlier result that arrives late fails the reference
			// comparison in the callback and is dropped.
			imageView.setTag(R.id.image_request, imageLoadTag);

			// Get weak references to the ImageView and PhotoViewAttacher
			final WeakReference<ImageView> viewWeakReference = new WeakReference<>(imageView);
			final WeakReference<PhotoViewAttacher> attacherWeakReference = new WeakReference<>(attacher);
			try {
				AsyncImageLoader.load(new MainLooperScheduler(), StorehouseApplication.getServiceLocator().getImageLoader(), requestQueue, new Callback<Object, ResourceResult<Bitmap>>() {
					@Override
					public Object call(ResourceResult<Bitmap> bitmapResourceResult) {
						ImageView imageView = viewWeakReference.get();
						PhotoViewAttacher attacher = attacherWeakReference.get();

						// The tag is compared by reference, not equals, because the identity of
						// the string made above is what marks the current load. A null value means
						// there is nothing to show.
						if (imageView != null && bitmapResourceResult.getValue() != null && imageView.getTag(R.id.image_request) == imageLoadTag) {
							imageView.setImageBitmap(bitmapResourceResult.getValue());
							if (attacher != null) {
								// update makes the attacher re-read the new drawable so that its
								// zoom and bounds match the new image.
								attacher.update();
							}
						}
						return null;
					}
				}, new ImageRequest((int)screenSize.x, (int)screenSize.y, imageUrl, false));
			} catch (ConversionException ce) {
				// A failed load is only logged; the page stays empty and no error reaches the
				// user.
				logger.error("Error loading image", ce);
			}
		}
	}
}
