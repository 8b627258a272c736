/*
 * Concrete container whose player wraps a TextureVideoView and forwards each VideoPlayer call to
 * it.
 */
package com.elsanor.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.dd.crop.TextureVideoView;
import com.elsanor.R;

/**
 * Only the Context constructor is declared, so this class cannot be inflated from XML layouts.
 */
public class TextureVideoContainer extends AbstractVideoView {

	public TextureVideoContainer(final Context context) {
		super(context);
	}

	/**
	 * Each call builds a new TextureVideoView, so every load in AbstractVideoView gets a fresh
	 * view to attach. It also runs during the superclass field initialization.
	 */
	@Override
    protected VideoPlayer createPlayer() {

        final TextureVideoView texture = new TextureVideoView(getContext());

        VideoPlayer player = new VideoPlayer() {
            @Override
            public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l) {
                texture.setOnCompletionListener(l);
            }

            @Override
            public void stop() {
                texture.stop();
            }

            @Override
            public void setOnErrorListener(final MediaPlayer.OnErrorListener l) {
                texture.setOnErrorListener(l);
            }

            @Override
            public View getView() {
                return texture;
            }

            @Override
            public void setDataSource(String path) {
                texture.setDataSource(path);
            }

            @Override
            public void setScaleType(TextureVideoView.ScaleType scaleType) {
                texture.setScaleType(scaleType);
            }

            @Override
            public void play() {
                texture.play();
            }

            @Override
            public boolean isPlaying() {
                return texture.isPlaying();
            }

            // Restarting seeks the same view to 0 and plays it again, without setting the data
            // source anew.
            @Override
            public void restart() {
                texture.seekTo(0);
                texture.play();
            }
        };
        return player;
    }

    /**
     * Background color shown behind the poster image in this container.
     */
    @Override
    protected int getBackgroundColorResourceID() {
        return R.color.default_image_background;
    }
}
