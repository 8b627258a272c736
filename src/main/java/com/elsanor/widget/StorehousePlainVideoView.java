/*
 * A video container whose player wraps a plain android.widget.VideoView made in createPlayer. Each
 * VideoPlayer method forwards to that view, and getView hands the same view to AbstractVideoView
 * for display. setScaleType has no effect here, and the background comes from a black colour
 * resource.
 */
package com.elsanor.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.dd.crop.TextureVideoView;
import com.elsanor.R;

public class StorehousePlainVideoView extends AbstractVideoView {

  public StorehousePlainVideoView(Context context) {
    super(context);
  }
  
  public StorehousePlainVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public StorehousePlainVideoView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected VideoPlayer createPlayer() {
    // One VideoView per player. The anonymous VideoPlayer keeps a reference to it, so every method
    // below acts on this same instance.
    final VideoView videoView = new VideoView(getContext());
    return new VideoPlayer() {

      @Override
      public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        videoView.setOnErrorListener(onErrorListener);
      }

      @Override
      public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        videoView.setOnCompletionListener(onCompletionListener);
      }

      @Override
      public void setDataSource(String videoPath) {
        // Only sets the source; playback begins when play or restart is called.
        videoView.setVideoPath(videoPath);
      }
      
      @Override
      public void setScaleType(TextureVideoView.ScaleType scaleType) {
        // ignore for plain view
      }

      @Override
      public void play() {
        videoView.start();
      }

      @Override
      public void stop() {
        videoView.stopPlayback();
      }
      
      @Override
      public boolean isPlaying() {
        return videoView.isPlaying();
      }

      @Override
      public View getView() {
        return videoView;
      }

      @Override
      public void restart() {
        // Seeks to 0 ms before starting, so playback begins at the first frame whether the video
        // had finished or was mid-way.
        videoView.seekTo(0);
        videoView.start();
      }
    };
  }

  @Override
  protected int getBackgroundColorResourceID() {
    return R.color.general_black_background;
  }
}
