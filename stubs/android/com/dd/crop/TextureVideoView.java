// Stand-in for com.dd.crop.TextureVideoView (a video view library served by no registry): plays a
// file through MediaPlayer on a TextureView and scales the picture per ScaleType.
package com.dd.crop;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Video on a TextureView. The player is prepared once both the data source and the view's surface
 * are there; play() before that starts playback as soon as it is prepared. The player is released
 * when the view's surface goes away (the view is removed from the window).
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        /** Fills the view, cutting off what overflows. */
        CENTER_CROP,
        /** Fits the whole picture into the view. */
        MAINTAIN_ASPECT
    }

    private MediaPlayer player;
    private Surface surface;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private boolean preparing;
    private boolean prepared;
    private boolean playRequested;
    private int videoWidth;
    private int videoHeight;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setDataSource(String path) {
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playRequested) {
                    mp.start();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateTransform();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            MediaPlayer failed = player;
            player = null;
            if (errorListener != null) {
                errorListener.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            failed.release();
            return;
        }
        prepareIfReady();
    }

    public void play() {
        playRequested = true;
        if (prepared) {
            player.start();
        }
    }

    /**
     * Halts playback and rewinds, so a later play() starts from the beginning.
     */
    public void stop() {
        playRequested = false;
        if (prepared) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.seekTo(0);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    private void prepareIfReady() {
        if (player != null && surface != null && !preparing) {
            preparing = true;
            player.setSurface(surface);
            player.prepareAsync();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        preparing = false;
        prepared = false;
    }

    /**
     * A TextureView stretches the picture over the whole view; this matrix scales it back to the
     * video's proportions, either covering the view or fitting inside it, centred.
     */
    private void updateTransform() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float widthRatio = viewWidth / videoWidth;
        float heightRatio = viewHeight / videoHeight;
        float scale = scaleType == ScaleType.CENTER_CROP ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2, viewHeight / 2);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        updateTransform();
        prepareIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
