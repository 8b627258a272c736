/*
 * A SwitchingVideoView whose createContainer supplies a TextureVideoContainer. It is the textured
 * counterpart to PlainSwitchingSingleShotVideoView, and the rest of its behaviour comes from
 * SwitchingVideoView.
 */
package com.elsanor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TexturedSwitchingSingleShotVideoView extends SwitchingVideoView {

  public TexturedSwitchingSingleShotVideoView(Context context) {
    super(context);
  }

  public TexturedSwitchingSingleShotVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TexturedSwitchingSingleShotVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected AbstractVideoView createContainer(Context context) {
    return new TextureVideoContainer(context);
  }

}
