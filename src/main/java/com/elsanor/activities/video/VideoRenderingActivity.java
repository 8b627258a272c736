/*
 * Plays one StorehouseVideo full screen in a SwitchingVideoView, taking the video, poster zoom and
 * poster focal point from intent extras. setUpPresenters finishes at once if the extras or the
 * video are missing. Otherwise it sets the layout and starts playback. A playback error also
 * finishes the activity. onPause and finish both stop the video, and the one registered display
 * finishes the activity on exit.
 */
package com.elsanor.activities.video;

import android.media.MediaPlayer;

import com.elsanor.R;
import com.elsanor.activities.BaseActivity;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Point;
import com.elsanor.widget.SwitchingVideoView;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRenderingActivity extends BaseActivity<VideoCallback> {
    @Override
    protected Set<Binding<?>> getTasks() {
        return null;
    }

    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<Display2>();
        // Each call builds a new anonymous display whose exit simply finishes the activity.
        views.add(new VideoCallback() {
            @Override
            public void exit() {
                finish();
            }
        });
        return views;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SwitchingVideoView) findViewById(R.id.video_view)).stop();
    }

    @Override
    protected void setUpPresenters() {
        // Finishing here skips setContentView, so no video view exists afterwards.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
        } else {
            final StorehouseVideo video = (StorehouseVideo) getIntent().getExtras().getSerializable("video.url.extra");

            // Bundle.getDouble yields 0.0 when the extra is absent. focalPoint may likewise be
            // null and is passed on as it is.
            double posterZoom = getIntent().getExtras().getDouble("poster.zoom.extra");
            Point focalPoint = (Point) getIntent().getExtras().getSerializable("poster.focalpoint.extra");

            if (video == null) {
                finish();
            } else {
                setContentView(R.layout.activity_view_video);
                SwitchingVideoView fullVideoView = (SwitchingVideoView) findViewById(R.id.video_view);

                fullVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Any playback error closes the screen, and returning false reports the
                        // error as not handled.
                        finish();
                        return false;
                    }
                });

                fullVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Reaching the end of the video does not close the activity.
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });

                fullVideoView.playVideo(video,
                        posterZoom,
                        focalPoint,
                        true);
            }
        }
    }

    @Override
    protected Class<VideoCallback> getControllerClass() {
        return VideoCallback.class;
    }

    @Override
    protected void onAppNotReady() {
    }

    @Override
    public void finish() {
        super.finish();
        // super.finish only requests closing, so the view hierarchy is still there for stopping
        // playback.
        SwitchingVideoView videoView = (SwitchingVideoView) findViewById(R.id.video_view);
        // the layout is not set yet when finishing because of missing extras
        if (videoView != null) {
            videoView.stop();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(VideoRenderingActivity.class);
}
