/*
 * Displays a video's poster image and plays the video from a copy in the app cache directory.
 * playVideo clears the children and adds the poster ImageView and a centered spinner.
 * loadVideoFile then either reuses the file held in cacheFile or fetches the video through the
 * async loader, copies the stream into the cache directory and posts a PlaybackTask to the main
 * looper. PlaybackTask wires error and completion handling onto the current VideoPlayer, adds its
 * view and starts it unless stop() was called. A fresh player is made on every load, and callbacks
 * compare their captured player with the field to drop results from older loads.
 */
package com.elsanor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dd.crop.TextureVideoView;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.di.ImageRequest;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.HashUtil;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;
import com.elsanor.view.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.result.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the poster image of a video and plays the video from a copy
 * cached on disk.
 */
public abstract class AbstractVideoView extends RelativeLayout {

	private final static Logger logger = LoggerFactory.getLogger(VideoLog.class);
	private final static Executor backgroundExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Video file last copied by loadVideoFile. When the next video hashes to the same name,
	 * playback starts from it without fetching, and PlaybackTask reads its path as the data
	 * source.
	 */
	private File cacheFile;
    /**
     * One request group shared by the poster and video loads of this view; both pass it to
     * AsyncImageLoader.load.
     */
    private final llc.ufwa.concurrency.ImageLoadExecutor requestGroup = new llc.ufwa.concurrency.ImageLoadExecutor();
	/**
	 * Replaced on every loadVideoFile call. This initializer runs after the RelativeLayout
	 * constructor, so createPlayer can already use getContext().
	 */
	private VideoPlayer player = createPlayer();
	private TextureVideoView.ScaleType videoScaleType;
	private ImageView.ScaleType imageScaleType;
	/**
	 * Set by stop() and cleared by playVideo and restart. PlaybackTask checks it just before play,
	 * so a stop that arrives while the file is still loading keeps the player from starting.
	 */
	private boolean stopped;
	/**
	 * Caller listeners. PlaybackTask's own listeners read these fields when an event fires, so a
	 * listener set after playback began still receives later events.
	 */
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;

	/**
	 * Only this constructor paints the black background; the attribute-based constructors leave
	 * the background as it is.
	 */
	public AbstractVideoView(final Context context) {
		super(context);
		init();
		setBackgroundColor(getResources().getColor(R.color.general_black_background));
		
	}

    public AbstractVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
		init();
    }

    public AbstractVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
		init();
    }

    /**
     * Starts with no children, since each display method adds its own child views.
     */
    private void init() {
		removeAllViews();
    }

	/**
	 * Later children draw over earlier ones, so the player view added by PlaybackTask covers this
	 * spinner without removing it.
	 */
	private void addLoadingIndicator() {
		ProgressBar progressBarRight = new ProgressBar(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		addView(progressBarRight, lp);
	}

    /**
     * Children are cleared first, then the poster and spinner are added in that order, so the
     * spinner sits over the poster. stopped is cleared so that an earlier stop() does not block
     * this playback.
     */
    public synchronized void playVideo(final StorehouseVideo video, final double zoom, final Point focalPoint, final boolean looping) {
		stopped = false;
		removeAllViews();
		loadPoster(video, zoom, focalPoint);
		addLoadingIndicator();
		loadVideoFile(video, zoom, focalPoint, looping);
    }

    /**
     * Shows only the poster and leaves player and stopped unchanged, so no video is loaded.
     */
    public synchronized void showPoster(final StorehouseVideo video, final double zoom, final Point focalPoint) {
		removeAllViews();
		loadPoster(video, zoom, focalPoint);
	}

	/**
	 * Clears stopped and asks the current player to restart; the file is not reloaded and no views
	 * are rebuilt.
	 */
	public void restart() {
		stopped = false;
		if (player != null) {
			player.restart();
		}
	}

	private synchronized void loadVideoFile(final StorehouseVideo video,
                                            final double zoom,
                                            final Point focalPoint,
                                            final boolean looping) {
		// The video is cached under the SHA-1 of its preferred representation's URL
		final String fileName = HashUtil.sha1(video.getPreferredRepresentation().getUrl()) + ".mp4";

		// Any callback still holding an older player now sees loadPlayer != player and gives up.
		player = createPlayer();
		final VideoPlayer loadPlayer = player;

		// A matching name means the same URL hash as the file copied last, so playback is posted
		// at once. Example: A then A reuses the file; A, B, then A fetches A again, and the
		// exists() check below skips the copy if A's file is still on disk.
		if (cacheFile != null && cacheFile.getName().equals(fileName)) {
			MainLooperScheduler handler = new MainLooperScheduler();
			handler.execute(new PlaybackTask(looping, video, zoom, focalPoint));
			return;
		}

		try {
            // The callback receives a ResourceResult holding an InputStream. With a null value it
            // does nothing, so no playback starts and the spinner stays.
            llc.ufwa.image.AsyncImageLoader.load(new MainLooperScheduler(),
                               StorehouseApplication.getServiceLocator().getVideoLoader(),
                               requestGroup,
                               new Callback() {
                                   @SuppressWarnings("unchecked")
                                   @Override
                                   public Object call(final Object value) {
                                       final ResourceResult<InputStream> input = (ResourceResult<InputStream>) value;
                                       if (input.getValue() != null) {
                                           try {
                                               File cacheDir = getContext().getCacheDir();
                                               final File videoFile = new File(cacheDir, fileName);

                                               // An existing file with this name is used as it is;
                                               // only a missing file is written from the stream.
                                               if (!videoFile.exists()) {
                                                   final InputStream input2 = input.getValue();
                                                   try {
                                                       final FileOutputStream output = new FileOutputStream(videoFile);
                                                       try {
                                                           // Copy errors are logged here, not rethrown. A partly
                                                           // written file is deleted and playback is skipped.
                                                           llc.ufwa.io.StreamUtil.copy(input2, output);
                                                       } finally {
                                                           output.close();
                                                       }
                                                   } catch (final FileNotFoundException e) {
                                                       logger.error("ERROR:", e);
                                                   } catch (final IOException e) {
                                                       logger.error("ERROR:", e);
                                                       videoFile.delete();
                                                   } finally {
                                                       // The loader's stream is closed after the copy
                                                       // whether or not it worked; an IOException from
                                                       // close is caught by the outer handler.
                                                       input2.close();
                                                   }
                                               }
                                               // A later load replaced the player, or the copy failed.
                                               if (loadPlayer != player || !videoFile.exists()) {
                                                   return null;
                                               }
                                               // Set only once the file exists and this load is
                                               // still the current one, so PlaybackTask reads the
                                               // path of the file just written.
                                               cacheFile = videoFile;
                                               MainLooperScheduler handler = new MainLooperScheduler();
                                               handler.execute(new PlaybackTask(looping, video, zoom, focalPoint));
                                           } catch (final IOException e) {
                                               logger.error("ERROR:", e);
                                           }
                                       }
                                       return null;
                                   }
                               },
                               video);
		} catch (llc.ufwa.data.exception.ConversionException e) {
			logger.error("ERROR:", e);
		}
	}

	/**
	 * Adds the full-size ImageView at once and fills it when the bitmap arrives. The request asks
	 * for this layout's width and height at the moment of the call.
	 */
	private synchronized void loadPoster(final StorehouseVideo video, final double zoom, final Point focalPoint) {

		final LayoutParams relativeParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final ImageView poster = new ImageView(getContext());

		poster.setBackgroundColor(getResources().getColor(getBackgroundColorResourceID()));

		// The fixed id lets getDrawable find the poster with findViewById.
		poster.setId(R.id.item_image);
		if (imageScaleType != null) {
			poster.setScaleType(imageScaleType);
		}
		addView(poster, relativeParams);

		final StorehouseImage posterImage = video.getPosterImage();

		try {
			llc.ufwa.image.AsyncImageLoader.load(new MainLooperScheduler(),
                               StorehouseApplication.getServiceLocator().getBitmapCacheLoader(),
                               requestGroup,
                               new Callback() {
                                   @SuppressWarnings("unchecked")
                                   @Override
                                   public Object call(final Object value) {
                                       final ResourceResult<Bitmap> result = (ResourceResult<Bitmap>) value;
                                       final Bitmap bitmap = result.getValue();

                                       if (bitmap != null) {
                                           // With MAINTAIN_ASPECT the bitmap is shown as it is.
                                           // Every other scale type, including none set, takes the
                                           // zoom-and-crop path.
                                           if (TextureVideoView.ScaleType.MAINTAIN_ASPECT.equals(videoScaleType)) {
                                               poster.setImageBitmap(bitmap);
                                           } else {
                                               // The target is the poster's size when the bitmap
                                               // arrives, and the needed size is the image's own
                                               // size scaled to fit it. The focal point and zoom
                                               // then set the origin of the crop.
                                               Size finalImagePixelSize = new Size(poster.getWidth(), poster.getHeight());
                                               Size scaledPixelSize = ImageUtils.computeNeededSize(posterImage.getSize(), finalImagePixelSize);

                                               try {

                                                   Point adjustedFocalPoint = ImageUtils.computeZoomOrigin(focalPoint, zoom, scaledPixelSize, finalImagePixelSize);

                                                   Bitmap zoomedBitmap = ImageUtils.zoomBitmap((float) adjustedFocalPoint.getX(),
                                                                                      (float) adjustedFocalPoint.getY(),
                                                                                      (float) zoom,
                                                                                      (int) finalImagePixelSize.getWidth(),
                                                                                      (int) finalImagePixelSize.getHeight(),
                                                                                      bitmap);
                                                   poster.setImageBitmap(zoomedBitmap);
                                               } catch (final Throwable ex) {
                                                   logger.warn("Video poster image cropping failed ... falling back to raw bitmap", ex);
                                                   poster.setImageBitmap(bitmap);
                                               }
                                           }
                                       }
                                       return null;
                                   }
                               },
                               new ImageRequest(getWidth(), getHeight(), posterImage.getUrl(), false));
		} catch (llc.ufwa.data.exception.ConversionException e) {
			logger.error("ERROR:", e);
		}
	}

	/**
	 * Adds an ImageView on top of the children already present, since it does not clear them
	 * first. It reuses the poster id, so getDrawable can return this drawable when no earlier
	 * poster is present.
	 */
	private void showDrawable(final Drawable drawable) {

		final ImageView poster = new ImageView(getContext());

		poster.setId(R.id.item_image);
		if (imageScaleType != null) {
			poster.setScaleType(imageScaleType);
		}

		poster.setBackgroundResource(R.color.default_image_background);

		poster.setImageDrawable(drawable);

		final LayoutParams relativeParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(poster, relativeParams);
	}

	/**
	 * The completion listener becomes a no-op before stopping, so a later completion event neither
	 * restarts a looping video nor reaches the caller's listener. Then every child, the poster
	 * included, is removed.
	 */
	public synchronized void stop() {
		stopped = true;
		if (player != null) {
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			player.stop();
		}
		removeAllViews();
	}

    public void setOnCompletionListener(OnCompletionListener l) {
		this.completionListener = l;
    }

    /**
     * Read when a poster bitmap arrives and when PlaybackTask runs, so it affects loads still
     * pending but not a video already playing.
     */
    public void setVideoScaleType(final TextureVideoView.ScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    /**
     * Read only when a poster or drawable ImageView is created.
     */
    public void setImageScaleType(final ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    /**
     * Returns the drawable of the view found with the poster id, or null when there is none, for
     * example after stop() removed all children.
     */
    public Drawable getDrawable() {
		final ImageView poster = (ImageView) this.findViewById(R.id.item_image);

		Drawable drawable = null;

		if (poster != null) {
			drawable = poster.getDrawable();
		}

        return drawable;
    }

	public void setImageDrawable(final Drawable drawable) {
		showDrawable(drawable);
	}

	public boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	public void setOnErrorListener(final MediaPlayer.OnErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	/**
	 * Posted to the main looper once the video file is in cacheFile.
	 */
	private class PlaybackTask implements Runnable {
		private final boolean looping;
		private final double zoom;
		private final Point focalPoint;
		private final StorehouseVideo video;

		public PlaybackTask(final boolean looping,
                            final StorehouseVideo video,
                            final double zoom,
                            final Point focalPoint) {
			this.looping = looping;
			this.video = video;
			this.zoom = zoom;
			this.focalPoint = focalPoint;
		}

		@Override
		public void run() {
			// Uses the player current when the task runs, not the one current when it was posted.
			final VideoPlayer currentPlayer = AbstractVideoView.this.player;

			currentPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				    // On error every child, the player view included, is removed and only the
				    // poster is shown again. The no-op completion listener stops any looping
				    // restart or caller callback. Returning false makes MediaPlayer call the
				    // completion listener, which is now the no-op.
				    removeAllViews();
				    loadPoster(video, zoom, focalPoint);
				    currentPlayer.setOnCompletionListener(new OnCompletionListener() {
				       @Override
				       public void onCompletion(MediaPlayer mp) {
				       }
				    });

					logger.debug("ERROR WITH VIDEO " + Uri.parse(video.getUrl()));
					if (errorListener!=null){
						errorListener.onError(mp, what, extra);
					}
					return false;
				}
			});

			// Looping is done here: each completion seeks to 0 and starts again, and the caller's
			// completion listener is still told of every pass.
			if (looping) {
				currentPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						logger.debug("onvideo completion");
						mp.seekTo(0);
						mp.start();

						if (completionListener!=null){
							completionListener.onCompletion(mp);
						}
					}
				});
			} else {
				currentPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (completionListener!=null){
							completionListener.onCompletion(mp);
						}
					}
				});
			}

			final LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			final View playerView = currentPlayer.getView();

			// addView throws if the view already has a parent, so the view is detached from any
			// earlier parent first.
			if (playerView.getParent() != null) {
				ViewGroup parent = (ViewGroup)playerView.getParent();
				parent.removeView(playerView);
			}

			addView(playerView, layoutParams);

			if (videoScaleType!=null){
				currentPlayer.setScaleType(videoScaleType);
			}

			// The path comes from cacheFile as it stands when this task runs.
			currentPlayer.setDataSource(cacheFile.getAbsolutePath());

			if (!stopped){
				currentPlayer.play();
			}
		}
	}

    /**
     * Called during field initialization, before the subclass constructor body runs, and again on
     * each loadVideoFile.
     */
    protected abstract VideoPlayer createPlayer();
	
    /**
     * Resource id of the color painted behind the poster image.
     */
    protected abstract int getBackgroundColorResourceID();

}
