/*
 * Player operations AbstractVideoView drives, namely listeners, data source, scale type, play,
 * stop and restart, plus the View it places in its layout.
 */
package com.elsanor.widget;

import android.media.MediaPlayer;
import android.view.View;

import com.dd.crop.TextureVideoView;

public interface VideoPlayer {

    void setOnCompletionListener(MediaPlayer.OnCompletionListener l);

    void stop();

    void setOnErrorListener(MediaPlayer.OnErrorListener l);

    View getView();

    void setDataSource(String path);

    void setScaleType(TextureVideoView.ScaleType scaleType);

    void play();

    boolean isPlaying();

    void restart();

}
