/*
 * Plays a story's cover video muted and looping in a TextureView, layered over the poster image
 * that the parent holder loads. startPlayback releases any earlier player, then creates a new
 * MediaPlayer and TextureView and prepares the player asynchronously. The player starts only after
 * both onPrepared and onSurfaceTextureAvailable have fired, in either order, and synchronized
 * flags make sure it starts once. Video and view sizes feed updateVideoTransform, which scales the
 * texture around the story's focal point. A map of story IDs to error times blocks further
 * attempts after a real player error, and releasePlayer clears all player, view and size state.
 */
package com.elsanor.activities.spaces.holders;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.R;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseMedia;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Point;

import java.io.IOException;
import java.util.HashMap;

import llc.ufwa.concurrency.ActivityScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryVideoViewHolder
    extends StoryViewHolder
    implements MediaPlayer.OnErrorListener,
               MediaPlayer.OnPreparedListener,
               MediaPlayer.OnVideoSizeChangedListener,
               TextureView.SurfaceTextureListener
{
    private static final Logger logger = LoggerFactory.getLogger(StoryVideoViewHolder.class);

    @Override
    public void bind(Object object) {
        // Any object that is not a StorehouseStory makes this cast throw ClassCastException.
        bindStory((StorehouseStory)object);
    }

    private StorehouseStory story = null;
    private StorehouseContent coverContent = null;
    /**
     * Assigned only when the cover media is a StorehouseVideo; the URL and poster image are read
     * from it.
     */
    private StorehouseVideo video = null;

    /**
     * Set by whichever of the two readiness callbacks arrives second, so the player is started at
     * most once per preparation.
     */
    private boolean playbackStarted = false;
    private boolean surfaceReady = false;
    private boolean mediaPrepared = false;
    /**
     * Set only by suspend(); bindStory and onViewRecycled check it to decide whether to start a
     * new player.
     */
    private boolean suspended = false;

    private MediaPlayer mediaPlayer = null;
    private ViewGroup videoContainer = null;
    private TextureView textureView = null;
    private View loadingIndicator = null;

    /**
     * These stay zero until onVideoSizeChanged or a surface callback reports real sizes, and
     * releasePlayer sets them back to zero.
     */
    private float videoWidth = 0;
    private float videoHeight = 0;
    private float viewWidth = 0;
    private float viewHeight = 0;

    /**
     * Keyed by story ID with the error time in milliseconds; the presence of a key alone is enough
     * to suppress playback.
     */
    private HashMap<String, Long> errorTimestamps;

    public StoryVideoViewHolder(ActivityScope scheduler, View v, HashMap<String, Long> errorTimestamps) {
        super(scheduler, v);

        videoContainer = (ViewGroup)v.findViewById(R.id.viewHolder_story_textureViewContainer);
        // When null is passed, a private map is used, so recorded errors are not shared with other
        // holders.
        this.errorTimestamps = errorTimestamps != null ? errorTimestamps : new HashMap<String, Long>();
        loadingIndicator = v.findViewById(R.id.viewHolder_story_loadingIndicator);
    }

    @Override
    public void bindStory(StorehouseStory story) {
        super.bindStory(story);

        this.story = story;
        coverContent = story.getCoverMedia();

        if (coverContent != null) {
            StorehouseMedia media = coverContent.getMedia();
            if (media instanceof StorehouseVideo) {
                video = (StorehouseVideo)media;
            }
        }

        // Drops the player left over from the previous story before this holder shows the new one.
        releasePlayer();

        // Unlike onViewRecycled, this path leaves the suspended flag set.
        if (suspended) {
            drawFrame();
            startPlayback();
        }
    }

    @Override
    public void onViewRecycled() {
        super.onViewRecycled();

        if (suspended) {
            drawFrame();
            startPlayback();

            suspended = false;
        }
    }

    @Override
    public void onViewAttached() {
        releasePlayer();
        super.onViewAttached();
    }

    @Override
    public void onViewDetached() {
        releasePlayer();
        super.onViewDetached();
    }

    /**
     * The player and texture listeners are removed before stop, reset and removeAllViews, so
     * tearing down cannot call back into this holder.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnErrorListener(null);
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The layout must contain the container view, or this line throws.
        videoContainer.removeAllViews();

        textureView = null;

        playbackStarted = false;
        mediaPrepared = false;
        surfaceReady = false;

        videoWidth = 0;
        videoHeight = 0;
        viewWidth = 0;
        viewHeight = 0;

        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Any earlier player is released first. A new MediaPlayer is created even for a story with a
     * recorded error, but it then gets no listeners or data source.
     */
    private void startPlayback() {
        releasePlayer();

        mediaPlayer = new MediaPlayer();

        if (errorTimestamps.containsKey(story.getID())) {
            logger.warn("Already encountered a video playback error.  No need to attempt again");
        }
        else {
            textureView = new TextureView(itemView.getContext());
            textureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textureView.setSurfaceTextureListener(this);

            videoContainer.addView(textureView);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnErrorListener(this);

            // Looping with zero volume on both channels keeps the video playing silently without
            // end.
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.0f, 0.0f);

            try {
                String url = video.getUrl();

                mediaPlayer.setDataSource(url);
                // prepareAsync returns at once and onPrepared runs later. The indicator shown next
                // is hidden again only by an error or by releasePlayer.
                mediaPlayer.prepareAsync();

                loadingIndicator.setVisibility(View.VISIBLE);
            }
            catch (IOException e) {
                // The player is left unprepared, and no error is recorded for the story, so a
                // later attempt will try again.
                logger.error("Unable to set MediaPlayer data source", e);

                loadingIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        boolean startPlayback = false;
        // Only the flags are changed under the lock; the player is started outside it. If prepare
        // finishes first, onPrepared sees surfaceReady false and waits, and this callback then
        // sets surfaceReady, sees mediaPrepared and claims the start.
        synchronized (this) {
            surfaceReady = true;

            if (!playbackStarted && mediaPrepared) {
                playbackStarted = true;
                startPlayback = true;
            }
        }

        viewWidth = width;
        viewHeight = height;
        updateVideoTransform();

        if (startPlayback) {
            startPlayerIfReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateVideoTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the TextureView does not release the SurfaceTexture itself when
        // the surface is destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateVideoTransform();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        boolean startPlayback = false;
        synchronized (this) {
            mediaPrepared = true;

            if (!playbackStarted && surfaceReady) {
                playbackStarted = true;
                startPlayback = true;
            }
        }

        if (startPlayback) {
            startPlayerIfReady();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the one ignored code pair skips the error handling. Any other error records the
        // story and posts the release to the view's handler instead of running it inside the
        // player callback.
        if (isIgnorableError(what, extra)) {
            logger.warn("Ignoring media player error [" + what + "," + extra + "]");
        }
        else {
            logger.error("MediaPlayer error [" + what + "," + extra + "]");

            errorTimestamps.put(story.getID(), System.currentTimeMillis());

            final Handler h = itemView.getHandler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                }
            });

            loadingIndicator.setVisibility(View.GONE);
        }

        // Returning false makes MediaPlayer go on to its completion listener, and none is set
        // here.
        return false;
    }

    private boolean isIgnorableError(int what, int extra) {
        return (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -19);
    }

    /**
     * The error map is checked again because an error may have been recorded after preparation
     * began. A new Surface is wrapped around the current SurfaceTexture each time the player
     * starts.
     */
    private void startPlayerIfReady() {
        if (!(errorTimestamps.containsKey(story.getID()))) {
            if (textureView != null && textureView.getSurfaceTexture() != null) {
                mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
                mediaPlayer.start();
            }
        }
    }

    private void drawFrame() {
        // Does nothing when no TextureView exists, for example right after releasePlayer.
        if (textureView != null) {
            Canvas thisCanvas = new Canvas();

            thisCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            textureView.draw(thisCanvas);

            textureView.invalidate();
        }
    }

    /**
     * Example: with a 1280x720 video, a 600x600 view, the default focal point and zoom 1, the
     * pivot is (300,300), xScale is about 1.778 and yScale is 1, so the frame is stretched
     * horizontally around the centre.
     */
    private void updateVideoTransform() {

        // Adjust to focal point
        if (textureView != null) {
            float xScale = 1;
            float yScale = 1;

            // If we have a custom image and focal point
            Point focalPoint = null;
            double zoom = 1.0;
            // The story's focal point and zoom are used only when the video has a poster image;
            // otherwise the centre (0.5, 0.5) and a zoom of 1.0 apply.
            if (video != null && video.getPosterImage() != null) {
                focalPoint = story.getFocalPoint();
                zoom = story.getZoom();
            }

            if (focalPoint == null) {
                focalPoint = new Point(0.5, 0.5);
            }

            // The focal point is a fraction of the view, and multiplying by the view size gives
            // the scale pivot in pixels, truncated to int.
            int renderedVideoFocalX = (int) (viewWidth * focalPoint.getX());
            int renderedVideoFocalY = (int) (viewHeight * focalPoint.getY());

            // Only the longer side of the video is scaled up, by the ratio of its dimensions,
            // before the zoom multiplies both scales.
            if (videoHeight > videoWidth) {
                yScale = videoHeight / videoWidth;
            }
            else {
                xScale = (videoWidth / videoHeight);
            }

            xScale *= zoom;
            yScale *= zoom;

            Matrix fixAspectMatrix = new Matrix();

            fixAspectMatrix.setScale(xScale, yScale, renderedVideoFocalX, renderedVideoFocalY);

            textureView.setTransform(fixAspectMatrix);
        }
    }

    /**
     * Releases the player on the view's handler when the view has one, and otherwise releases it
     * immediately on the calling thread.
     */
    public void suspend() {
        suspended = true;
        Handler handler = null;
        if (itemView != null) {
            handler = itemView.getHandler();
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                }
            });
        }
        else {
            releasePlayer();
        }
    }
}
