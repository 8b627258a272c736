/*
 * A SwitchingVideoView whose createContainer returns a StorehousePlainVideoView, so playback runs
 * through the plain VideoView-based container rather than a textured one.
 */
package com.elsanor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PlainSwitchingSingleShotVideoView extends SwitchingVideoView {

  public PlainSwitchingSingleShotVideoView(Context context) {
    super(context);
  }

  public PlainSwitchingSingleShotVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PlainSwitchingSingleShotVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected AbstractVideoView createContainer(Context context) {
    return new StorehousePlainVideoView(context);
  }
}
