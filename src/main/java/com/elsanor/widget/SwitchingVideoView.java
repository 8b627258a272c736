/*
 * Keeps two AbstractVideoView children made by createContainer, one that only shows a poster and
 * one that plays, and keeps one of them attached at a time. Each is tagged with a string built
 * from the poster or video URL, and showPoster reuses the poster container while its tag matches.
 * Scale types and listeners are stored here and copied onto each new container. Every public
 * method checks that it runs on the main looper and throws otherwise.
 */
package com.elsanor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dd.crop.TextureVideoView;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switches between a container that only shows a video's poster image and a
 * container that plays the video. Must only be used on the main thread.
 */
public abstract class SwitchingVideoView extends RelativeLayout {

	private final static Logger logger = LoggerFactory.getLogger(SwitchingVideoView.class);

	private TextureVideoView.ScaleType videoScaleType;
	private ImageView.ScaleType imageScaleType;
	/**
	 * Only ever asked to showPoster; kept across calls and rebuilt when the tag changes.
	 */
	private AbstractVideoView posterView;
	/**
	 * Used for playback and for setImageDrawable; stop(), isPlaying and getDrawable all go to it.
	 */
	private AbstractVideoView videoView;

	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;


	public SwitchingVideoView(final Context context) {
		super(context);
	}


    public SwitchingVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchingVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: two calls with the same poster URL build the container once. The second call only
     * makes sure the container is attached and that the video container is stopped and detached.
     */
    public void showPoster(final StorehouseVideo video, final double zoom, final Point focalPoint) {
		final String uniqueVideoTag = video.getPosterImage().getUrl() + "-loadImageOnly";

		checkMainThread();

		String savedTag = (posterView != null ? (String) posterView.getTag() : null);
		// A null posterView gives a null savedTag, which equals() rejects, so the first check
		// already covers that case.
		if (!uniqueVideoTag.equals(savedTag) || posterView == null) {
			if (posterView != null && posterView.getParent()==this){
				removeView(posterView);
			}
			posterView = createContainer(getContext());
			posterView.setTag(uniqueVideoTag);

			if (imageScaleType != null){
				posterView.setImageScaleType(imageScaleType);
			}
			if (videoScaleType != null){
				posterView.setVideoScaleType(videoScaleType);
			}
			if (errorListener != null){
				posterView.setOnErrorListener(errorListener);
			}
			if (completionListener != null){
				posterView.setOnCompletionListener(completionListener);
			}

			posterView.showPoster(video, zoom, focalPoint);
		}

		logger.debug("load image only");

		if (posterView.getParent() != this) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(posterView, layoutParams);
		}

		// The video container is stopped before it is removed, so its video does not keep running
		// once detached.
		if (videoView != null && videoView.getParent()==this){
			stop();
			removeView(videoView);
		}

	}

    public void playVideo(final StorehouseVideo video, final double zoom, final Point focalPoint, final boolean looping) {
		final String uniqueVideoTag = video.getUrl() + "-loadVideo";

		checkMainThread();

		String savedTag = (videoView != null ? (String) videoView.getTag() : null);
		// A matching tag means the same video, so the container is kept and restart is posted to
		// run after the current main-thread work.
		if (uniqueVideoTag.equals(savedTag) && videoView != null) {
			videoView.post(new Runnable(){
				@Override
				public void run() {
					videoView.restart();
				}
			});
		} else {
			// For any other video, the old container is stopped and detached before a new one is
			// made.
			if (videoView != null && videoView.getParent()==this){
				stop();
				removeView(videoView);
			}
			videoView = createContainer(getContext());
			videoView.setTag(savedTag);

			if (imageScaleType != null){
				videoView.setImageScaleType(imageScaleType);
			}
			if (videoScaleType != null){
				videoView.setVideoScaleType(videoScaleType);
			}
			if (errorListener != null){
				videoView.setOnErrorListener(errorListener);
			}
			if (completionListener != null){
				videoView.setOnCompletionListener(completionListener);
			}

			videoView.playVideo(video, zoom, focalPoint, looping);
		}

		logger.debug("load video");

		if (videoView.getParent() != this) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(videoView, layoutParams);
		}

		// The poster container is detached but kept, so a later showPoster with the same poster
		// reuses it.
		if (posterView != null && posterView.getParent()==this){
			removeView(posterView);
		}
    }

    /**
     * Updates the stored value used for later containers and the current video container; the
     * poster container keeps its value until it is rebuilt.
     */
    public void setVideoScaleType(final TextureVideoView.ScaleType videoScaleType) {
        checkMainThread();
        this.videoScaleType = videoScaleType;
        if (videoView != null) {
        	videoView.setVideoScaleType(videoScaleType);
        }
    }

    public void setImageScaleType(final ImageView.ScaleType imageScaleType) {
        checkMainThread();
        this.imageScaleType = imageScaleType;
        if (videoView != null) {
        	videoView.setImageScaleType(imageScaleType);
        }
    }

    /**
     * Clears every child, the poster container included, stops the old video container and
     * replaces it with a new one that shows only the drawable. The new container has no tag, so
     * the next playVideo builds a fresh one.
     */
    public void setImageDrawable(final Drawable drawable) {
        
    	checkMainThread();

    	removeAllViews();
    	
    	final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        stop();

        videoView = createContainer(getContext());
        if (imageScaleType!=null){
        	videoView.setImageScaleType(imageScaleType);
        }
        if (videoScaleType!=null){
        	videoView.setVideoScaleType(videoScaleType);
        }       
		if (errorListener != null){
			videoView.setOnErrorListener(errorListener);
		}
		if (completionListener != null){
			videoView.setOnCompletionListener(completionListener);
		}

		addView(videoView, relativeParams);
        
        videoView.setImageDrawable(drawable);
    }

    /**
     * Compares loopers, so a thread with no looper fails as well.
     */
    private void checkMainThread() {
		if ((Looper.getMainLooper() != Looper.myLooper())){
			throw new RuntimeException("not main thread");
		}
    }

    public boolean isPlaying() {
		checkMainThread();
		if (videoView != null){
			return videoView.isPlaying();
		}
        return false;
    }

    /**
     * Stops only the video container; the show methods also call it before they detach that
     * container.
     */
    public void stop() {
		logger.debug("stopped");
		checkMainThread();
		if (videoView != null){
			videoView.stop();
		}
    }

    public Drawable getDrawable() {
		checkMainThread();
        return videoView != null ? videoView.getDrawable() : null;
    }
    
    public void setOnErrorListener(final OnErrorListener onErrorListener) {
		checkMainThread();
    	this.errorListener = onErrorListener;
    	if (videoView != null){
    		videoView.setOnErrorListener(onErrorListener);
    	}
	}

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		checkMainThread();
    	this.completionListener = onCompletionListener;
    	if (videoView != null){
    		videoView.setOnCompletionListener(onCompletionListener);
    	}
	}

    protected abstract AbstractVideoView createContainer(final Context context);

}
