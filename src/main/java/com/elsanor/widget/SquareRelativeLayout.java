package com.elsanor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Ensure this view is equal in width and height
 * 
 */
public class SquareRelativeLayout extends RelativeLayout {
  
  /**
   * Height is measured with the width spec in onMeasure, so the height always follows the width.
   */
  public SquareRelativeLayout(Context context) {
    super(context);
  }
  
  public SquareRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // for width to equal height
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

}
