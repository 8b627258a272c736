/*
 * Binds a story into a list cell: its title, an optional circular avatar, a background cover image
 * cropped to the story's zoom and focal point, and a click that opens StoryActivity. Background
 * and avatar bitmaps load asynchronously through AsyncImageLoader. Each callback compares a
 * per-request key stored in the view's tag with the one it captured, so results that arrive after
 * a rebind are dropped. A second tag remembers the URL of the loaded background, so rebinding to
 * the same cover skips the reload. showLoading sets the flag that decides whether bindStory shows
 * the avatar, and setSpace supplies the space passed on to the activity.
 */
package com.elsanor.activities.spaces.holders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseMedia;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Size;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.ImageUtils;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryViewHolder extends BindableViewHolder implements View.OnClickListener, LoadingView {
    private static final Logger logger = LoggerFactory.getLogger(StoryViewHolder.class);

    @Override
    public void bind(Object o) {
        // Any object that is not a StorehouseStory makes this cast throw ClassCastException.
        bindStory((StorehouseStory) o);
    }

    /**
     * One executor per holder is shared by the background and avatar loads.
     */
    private final ImageLoadExecutor asyncHelper = new ImageLoadExecutor();
    /**
     * Handle of the latest background load; it is cancelled before a new load starts and on
     * detach.
     */
    private LoadHandle backgroundRequest = null;

    private StorehouseStory story = null;
    private StorehouseSpace space = null;
    private boolean showAvatar = false;

    private ImageView backgroundView = null;
    private TextView titleView = null;
    private ImageView overlayView = null;
    private ImageView avatarView = null;

    /**
     * screenSize is filled once in the constructor, and imageSize is derived from it as the square
     * target for background bitmaps.
     */
    Point screenSize = new Point();
    Point imageSize = new Point();

    private final Executor callbackExecutor;
    private final ActivityScope scheduler;

    public StoryViewHolder(ActivityScope scheduler, View v) {
        super(v);

        // The cropped background bitmap is handed to the views through this executor.
        this.callbackExecutor = new MainLooperScheduler();
        this.scheduler = scheduler;

        // Image
        backgroundView = (ImageView) v.findViewById(R.id.viewHolder_story_backgroundImage);
        titleView = (TextView) v.findViewById(R.id.viewHolder_story_storyTitle);
        avatarView = (ImageView) itemView.findViewById(R.id.viewHolder_story_userInfo_avatarImage);
        overlayView = (ImageView) itemView.findViewById(R.id.viewHolder_story_overlay);

        itemView.setOnClickListener(this);

        // Set Image Size
        ((WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);

        // Half the screen width is used for both sides; for example, a screen 1080 px wide gives a
        // 540x540 target.
        imageSize.x = (int) ((float) screenSize.x / 2f);
        imageSize.y = imageSize.x;

        // The gradient drawable is set once here; later loads and clears only toggle the overlay's
        // visibility.
        showGradient();
    }

    public void bindStory(StorehouseStory story) {
        this.story = story;

        titleView.setText(story.getTitle());

        // showAvatar changes only through showLoading, so a new value takes effect at the next
        // bind.
        if (showAvatar) {
            StorehouseUser user = story.getUser();
            // A missing user or avatar image leads to a null URL, which loadAvatar turns into the
            // default avatar.
            StorehouseImage avatar = user == null ? null : user.getAvatarImage();

            loadAvatar(avatar != null ? avatar.getUrl() : null);

            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }

        // This tag holds the URL of the background that was last requested. The image is reset and
        // reloaded unless both the tag and the cover are non-null and the URLs match.
        final String backgroundImageUrl = (String) backgroundView.getTag(R.id.spaceTimelineItem_backgroundImageUrl);

        StorehouseImage bgImage = getCoverImage();

        if (backgroundImageUrl == null || bgImage == null || !backgroundImageUrl.equals(bgImage.getUrl())) {
            resetBackground();
            backgroundView.setTag(R.id.spaceTimelineItem_backgroundImageUrl, null);
            // The pending load is cancelled; the new cacheKey tag set in loadBackground would also
            // make its late callback a no-op.
            if (backgroundRequest != null) {
                backgroundRequest.cancel();
                backgroundRequest = null;
            }

            // The result is null when the story has no cover image or the load request fails with
            // ConversionException.
            backgroundRequest = loadBackground(bgImage, this.story.getZoom(), this.story.getFocalPoint());
        }
    }

    @Override
    public void onViewRecycled() {
        super.onViewRecycled();
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
    }

    @Override
    public void onViewDetached() {
        // Clearing the URL tag here forces the next bindStory to reload the background. The handle
        // is not nulled when a load completes, so this also runs after a finished load.
        if (backgroundRequest != null) {
            backgroundRequest.cancel();
            backgroundRequest = null;
            backgroundView.setTag(R.id.spaceTimelineItem_backgroundImageUrl, null);
        }

        super.onViewDetached();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void resetBackground() {
        backgroundView.setImageDrawable(null);
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            backgroundView.setBackground(null);
        } else {
            backgroundView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        Intent intent = new Intent(context, StoryActivity.class);
        // The story ID is always sent, and the space is added only when setSpace provided one.
        intent.putExtra("storehouse.story.id", story.getID());

        if (space != null) {
            intent.putExtra("storehouse.space.data", space);
        }

        context.startActivity(intent);
    }

    @Override
    public void showLoading(boolean loading) {
        // Stores the flag that bindStory reads to show or hide the avatar; nothing is redrawn
        // here.
        showAvatar = loading;
    }

    public void setSpace(StorehouseSpace space) {
        this.space = space;
    }

    /**
     * Returns the cover image itself, or the poster image of a video cover, or null when there is
     * no cover or it is some other media type.
     */
    private StorehouseImage getCoverImage() {
        StorehouseImage bgImage = null;

        StorehouseContent coverContent = story.getCoverMedia();
        if (coverContent != null) {
            StorehouseMedia media = coverContent.getMedia();
            if (media instanceof StorehouseImage) {
                bgImage = (StorehouseImage) media;
            } else if (media instanceof StorehouseVideo) {
                bgImage = ((StorehouseVideo) media).getPosterImage();
            }
        }

        return bgImage;
    }

    private LoadHandle loadBackground(StorehouseImage image, final double zoom,
                                              final com.elsanor.core.util.Point focalPoint) {
        // Clearing first leaves the default background colour showing while the new bitmap loads.
        clearBackground();

        LoadHandle result = null;

        if (image != null) {
            try {
                // The default tag (not the URL tag) gets a new String built from the current time
                // and the URL. The callback compares with ==, so only the String object from the
                // newest request matches, even when two requests share a URL.
                final String cacheKey = System.currentTimeMillis() + image.getUrl();
                backgroundView.setTag(cacheKey);
                backgroundView.setTag(R.id.spaceTimelineItem_backgroundImageUrl, image.getUrl());

                final Size desiredPixelDims = new Size(imageSize.x, imageSize.y);

                final Size origDimensions = image.getSize();
                // scaledSize is both the size requested from the loader and the input for
                // computing the crop origin below.
                final Size scaledSize = ImageUtils.computeNeededSize(origDimensions, desiredPixelDims);

                result = AsyncImageLoader.load(scheduler,
                    StorehouseApplication.getServiceLocator().getImageLoader(),
                    asyncHelper,
                    new Callback() {

                        @SuppressWarnings("unused")
                        @Override
                        public Object call(Object arg) {
                            ResourceResult<Bitmap> resourceResult = (ResourceResult) arg;

                            return handleResult(resourceResult);
                        }

                        public Object handleResult(ResourceResult<Bitmap> resourceResult) {
                            // The result is ignored when a newer loadBackground call or bind has
                            // replaced the tag.
                            if (backgroundView.getTag() == cacheKey) {
                                Bitmap dispImage = resourceResult.getValue();

                                if (dispImage == null) {
                                    clearBackground();
                                } else {
                                    try {
                                        // The pixel offset is worked out from the focal point,
                                        // zoom, fetched size and target size, and then the bitmap
                                        // is cropped to exactly desiredPixelDims.
                                        com.elsanor.core.util.Point pixelOffset = ImageUtils.computeZoomOrigin(focalPoint,
                                                                         zoom,
                                                                         scaledSize,
                                                                         desiredPixelDims);

                                        final Bitmap croppedBitmap = ImageUtils.zoomBitmap(
                                            (float) pixelOffset.getX(),
                                            (float) pixelOffset.getY(),
                                            (float) zoom,
                                            (int) desiredPixelDims.getWidth(),
                                            (int) desiredPixelDims.getHeight(),
                                            dispImage);

                                        // Only the success path goes through callbackExecutor; the
                                        // null-bitmap path above calls clearBackground directly.
                                        callbackExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                backgroundView.setImageBitmap(croppedBitmap);
                                                backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
                                                backgroundView.setVisibility(View.VISIBLE);
                                                overlayView.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } catch (Throwable e) {
                                        // Any failure while cropping is only logged, so the
                                        // background keeps its cleared placeholder colour.
                                        logger.error("ERROR WITH CROPPING", e);
                                    }
                                }
                            }

                            return null;
                        }
                    }, new SizedImageRequest((int) scaledSize.getWidth(),
                                             (int) scaledSize.getHeight(), image.getUrl(), false));
            } catch (ConversionException e) {
                // The placeholder is kept and null is returned, so there is no handle to cancel
                // later.
                clearBackground();
                logger.error("Error: Unable to load background Image", e);
                result = null;
            }
        }

        return result;
    }

    private void clearBackground() {
        // Hides the gradient and shows the placeholder colour, used when no bitmap is shown.
        overlayView.setVisibility(View.GONE);
        backgroundView.setImageBitmap(null);
        backgroundView
            .setBackgroundColor(itemView.getResources().getColor(R.color.default_image_background));
    }

    private void loadAvatar(String url) {
        if (url == null) {
            avatarView.setTag(null);
            avatarView.setImageResource(R.mipmap.profile_defaultavatar);
        } else {
            // Uses the same time-plus-URL key scheme as the background. The load handle is not
            // kept, so avatar loads are never cancelled.
            final String cacheKey = System.currentTimeMillis() + url;
            avatarView.setTag(cacheKey);

            try {
                final Resources resources = itemView.getResources();
                final int pixelDiam = resources
                    .getDimensionPixelSize(R.dimen.spaces_storyList_userAvatar_diameter);

                AsyncImageLoader.load(scheduler,
                    StorehouseApplication.getServiceLocator().getImageLoader(),
                    asyncHelper,
                    new Callback() {

                        @SuppressWarnings("unused")
                        @Override
                        public Object call(Object arg) {
                            ResourceResult<Bitmap> resourceResult = (ResourceResult) arg;

                            return handleResult(resourceResult);
                        }

                        public Object handleResult(ResourceResult<Bitmap> resourceResult) {
                            if (avatarView.getTag() == cacheKey) {
                                Bitmap origBitmap = resourceResult.getValue();
                                // When cropToSquare yields null, the default avatar is shown
                                // instead.
                                Bitmap rectBitmap = ImageUtils.cropToSquare(origBitmap);

                                if (rectBitmap == null) {
                                    avatarView.setImageResource(R.mipmap.profile_defaultavatar);
                                } else {
                                    RoundedBitmapDrawable avatarDrawable = RoundedBitmapDrawableFactory
                                        .create(resources,
                                            Bitmap.createScaledBitmap(rectBitmap, pixelDiam,
                                                pixelDiam, false));

                                    // The radius equals the full diameter, more than half the
                                    // square's side, so the avatar is drawn as a circle.
                                    avatarDrawable.setCornerRadius(pixelDiam);

                                    avatarView.setImageDrawable(avatarDrawable);
                                }
                            }

                            return null;
                        }
                    }, SizedImageRequest.createAvatar(itemView.getContext(), url));
            } catch (ConversionException e) {
                // The default avatar is set only if no newer avatar request has replaced the tag.
                if (avatarView.getTag() == cacheKey) {
                    avatarView.setImageResource(R.mipmap.profile_defaultavatar);
                }

                logger.error("Error: Unable to load avatar image", e);
            }
        }
    }

    private void showGradient() {
        overlayView.setImageResource(R.mipmap.storycovergradient);
    }
}
