/*
 * Lets the user resize a story element by dragging its border. When the border detector recognises
 * a touch, the layout builds a copy of the touched video or image item, lays it over the original
 * at the same screen position, and takes over every later event of that gesture.
 * dispatchTouchEvent starts the gesture and fills the shared state: start point, target, original
 * size, overlay view and finish callback. While intercepting is true, onInterceptTouchEvent pulls
 * events away from the children and onTouchEvent resizes the overlay on each step. On ACTION_UP or
 * ACTION_CANCEL the overlay is removed, the original item is restored and the final ResizeScale is
 * passed on.
 */
package com.elsanor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elsanor.R;
import com.elsanor.activities.storycreation.BorderTouchDetector;
import com.elsanor.activities.storycreation.ElementResizedListener;
import com.elsanor.activities.storycreation.ElementTouchTarget;
import com.elsanor.activities.storycreation.ElementTouchTarget.ResizeAxis;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.view.ViewGeometry;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterceptingRelativeLayout extends RelativeLayout {

  private static final Logger logger = LoggerFactory.getLogger(InterceptingRelativeLayout.class);

  /**
   * The default detector returns null for every point, so no touch starts a resize until
   * setBorderTouchDetector is called.
   */
  private BorderTouchDetector borderTouchDetector = new BorderTouchDetector() {

    @Override
    public ElementTouchTarget detectBorderTouch(float x, float y) {
      return null;
    }
  };

  /**
   * A no-op default, so onTouchEvent and the finish callback can call the listener without null
   * checks before setElementUpdatedListener is called.
   */
  private ElementResizedListener elementResizedListener = new ElementResizedListener() {

    @Override
    public void elementResizing(StorehouseElement element, float scaleX, float scaleY,
        ElementTouchTarget.ResizeAxis resizeAxis) {
      // No-op
    }

    @Override
    public void elementResized(StorehouseElement element, float scaleX, float scaleY,
        ElementTouchTarget.ResizeAxis resizeAxis) {
      // No-op
    }
  };

  /**
   * Set from the touch that starts a resize until ACTION_UP or ACTION_CANCEL. While it is set,
   * onInterceptTouchEvent claims events and onTouchEvent does the resizing.
   */
  private boolean intercepting;

  public InterceptingRelativeLayout(Context context) {
    super(context);
  }

  public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Called without a null check each time a video or image resize starts, so it must be set before
   * that. A null result counts as 0.
   */
  private Callback<Integer, Void> offsetFromTop;

  public void setOffsetFromTop(Callback<Integer, Void> offsetCallback) {
    logger.debug("offset set to " + offsetCallback);
    offsetFromTop = offsetCallback;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    logger.debug("onInterceptTouchEvent " + intercepting);
    // Returning the flag makes ViewGroup send the rest of a resize gesture to onTouchEvent instead
    // of the children.
    return intercepting;
  }

  /**
   * Null throws NullPointerException, which keeps the field non-null so dispatchTouchEvent can
   * call it unchecked.
   */
  public void setBorderTouchDetector(BorderTouchDetector detector) {
    if (detector == null) {
      throw new NullPointerException("Detector must not be null");
    }
    borderTouchDetector = detector;
  }

  /**
   * Null is rejected for the same reason, so the listener calls in onTouchEvent need no check.
   */
  public void setElementUpdatedListener(ElementResizedListener listener) {
    if (listener == null) {
      throw new NullPointerException("listener cannot be null");
    }
    elementResizedListener = listener;
  }

  /**
   * Gesture state written in dispatchTouchEvent and read in onTouchEvent. The original item's
   * layout-params size is the base for all scales.
   */
  private float touchStartX;
  private float touchStartY;
  private ElementTouchTarget currentTarget;
  private View resizingView;
  private int originalWidth;
  private int originalHeight;

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    logger.debug("dispatch touch event");
    // Once a resize is under way, no new border detection happens, and super hands each event to
    // onTouchEvent through interception.
    if (intercepting) {
      return super.dispatchTouchEvent(event);
    }
    // Raw screen coordinates are used here and in onTouchEvent, so the start point and later move
    // points share one frame whatever this layout's position.
    ElementTouchTarget detectedTarget =
        borderTouchDetector.detectBorderTouch(event.getRawX(), event.getRawY());
    if (detectedTarget == null) {
      return super.dispatchTouchEvent(event);
    }
    // From here on every event of the gesture is intercepted, including this starting one, which
    // is passed to super below.
    intercepting = true;
    currentTarget = detectedTarget;
    touchStartX = event.getRawX();
    touchStartY = event.getRawY();
    final ElementTouchTarget target = detectedTarget;
    View itemView = target.getItemView();
    ViewGroup group = target.getGroup();
    switch (itemView.getId()) {
      case R.id.story_item_video: {
        // The original's layout-params size is both the overlay's starting size and the base for
        // the width and height scales.
        originalWidth = itemView.getLayoutParams().width;
        originalHeight = itemView.getLayoutParams().height;
        final LayoutParams newParams = new LayoutParams(originalWidth, originalHeight);
        logger.debug("image switched");
        final SwitchingVideoView videoItem =
            (SwitchingVideoView) itemView.findViewById(R.id.item_video);
        final Drawable drawable = videoItem.getDrawable();
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the group so its root gets that parent's type of layout params, but it
        // is not attached; it is added to this layout further down.
        View newView = inflater.inflate(R.layout.story_video_item, group, false);
        newView.setFocusableInTouchMode(false);
        newView.setFocusable(false);
        newView.setLayoutParams(newParams);
        final SwitchingVideoView newVideoItem =
            (SwitchingVideoView) newView.findViewById(R.id.item_video);
        View newBorder = newView.findViewById(R.id.border_edit_mode);
        // The copy shows the edit-mode border while the original's border is hidden below, so only
        // the moving copy looks selected.
        newBorder.setVisibility(View.VISIBLE);
        newVideoItem.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        if (drawable != null) {
          newVideoItem.setImageDrawable(drawable);
        }
        final View border = itemView.findViewById(R.id.border_edit_mode);
        border.setVisibility(View.GONE);
        // The original shows a placeholder gradient during the drag; the finish callback puts the
        // captured drawable back.
        videoItem.setImageDrawable(getResources().getDrawable(R.drawable.bg_gradient_1));
        int left = ViewGeometry.getLeftOnScreen(videoItem);
        Integer baseOffset = offsetFromTop.call(null);
        // Top margin is the getTopOnScreen value minus the status bar and the caller's offset.
        // Example: 900 - 50 - 100 = 750.
        int top =
            ViewGeometry.getTopOnScreen(videoItem) - ViewGeometry.getStatusBarHeight(getContext())
                - (baseOffset != null ? baseOffset : 0);
        // Runs once, at ACTION_UP or ACTION_CANCEL, with the final scales. It restores the
        // original's drawable and border, then reports elementResizing.
        resizeCallback = new Callback<Void, InterceptingRelativeLayout.ResizeScale>() {

          @Override
          public Void call(ResizeScale newSize) {
            videoItem.setImageDrawable(drawable);
            border.setVisibility(View.VISIBLE);
            elementResizedListener.elementResizing(target.getElement(), newSize.getWidthScale(),
                newSize.getHeightScale(), target.getDirection());
            return null;
          }

        };
        // The new params carry no alignment rules, so these margins alone place the copy exactly
        // over the original.
        newParams.topMargin = top;
        newParams.leftMargin = left;
        resizingView = newView;
        addView(newView, newParams);
        break;
      }
      case R.id.story_item_image: {
        originalWidth = itemView.getLayoutParams().width;
        originalHeight = itemView.getLayoutParams().height;
        final LayoutParams newParams = new LayoutParams(originalWidth, originalHeight);
        logger.debug("image switched");
        final ImageView imageItem = (ImageView) itemView.findViewById(R.id.item_image);
        final Drawable drawable = imageItem.getDrawable();
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newView = inflater.inflate(R.layout.story_image_item, group, false);
        newView.setFocusableInTouchMode(false);
        newView.setFocusable(false);
        newView.setLayoutParams(newParams);
        ImageView newImageItem = (ImageView) newView.findViewById(R.id.item_image);
        View newBorder = newView.findViewById(R.id.border_edit_mode);
        newBorder.setVisibility(View.VISIBLE);
        newImageItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
        newImageItem.setImageDrawable(drawable);
        final View border = itemView.findViewById(R.id.border_edit_mode);
        border.setVisibility(View.GONE);
        imageItem.setImageDrawable(getResources().getDrawable(R.drawable.bg_gradient_1));
        int left = ViewGeometry.getLeftOnScreen(imageItem);
        Integer baseOffset = offsetFromTop.call(null);
        int top =
            ViewGeometry.getTopOnScreen(imageItem) - ViewGeometry.getStatusBarHeight(getContext())
                - (baseOffset != null ? baseOffset : 0);
        resizeCallback = new Callback<Void, InterceptingRelativeLayout.ResizeScale>() {
          @Override
          public Void call(ResizeScale newSize) {
            imageItem.setImageDrawable(drawable);
            border.setVisibility(View.VISIBLE);
            elementResizedListener.elementResizing(target.getElement(), newSize.getWidthScale(),
                newSize.getHeightScale(), target.getDirection());
            return null;
          }
        };
        newParams.topMargin = top;
        newParams.leftMargin = left;
        resizingView = newView;
        addView(newView, newParams);
        break;
      }
    }
    // With intercepting now true, this starting event reaches onTouchEvent through super.
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    logger.debug("onTouchEvent");
    if (!intercepting) {
      return super.onTouchEvent(event);
    }
    // Every action other than up or cancel is treated as a resize step. Listing default first does
    // not change which actions it matches.
    switch (event.getAction()) {
      default:
        float currentTouchX = event.getRawX();
        float currentTouchy = event.getRawY();
        // Deltas are start minus current, so dragging right or down gives a negative delta and a
        // larger size. Example: originalWidth 400, start x 500, current x 560 gives deltaX -60,
        // newWidth 460 and widthScale 460 / 400 = 1.15.
        float deltaX = touchStartX - currentTouchX;
        float deltaY = touchStartY - currentTouchy;
        LayoutParams layoutParams = (LayoutParams) resizingView.getLayoutParams();
        int newWidth = (int) (originalWidth - deltaX);
        int newHeight = (int) (originalHeight - deltaY);
        // Dragging past the opposite edge would give a negative size, so it is clamped to 0 and
        // the scale bottoms out at 0.
        if (newWidth < 0) {
          newWidth = 0;
        }
        if (newHeight < 0) {
          newHeight = 0;
        }
        // Only the axes the target allows are changed. On an X-only drag the height keeps
        // originalHeight, so heightScale stays 1.
        if (currentTarget.getDirection() == ResizeAxis.BOTH
            || currentTarget.getDirection() == ResizeAxis.X) {
          layoutParams.width = newWidth;
        }
        if (currentTarget.getDirection() == ResizeAxis.BOTH
            || currentTarget.getDirection() == ResizeAxis.Y) {
          layoutParams.height = newHeight;
        }
        // This is float division, so a zero original size gives Infinity or NaN, not an exception.
        float heightScale = (float) layoutParams.height / (float) originalHeight;
        float widthScale = (float) layoutParams.width / (float) originalWidth;
        updateViewLayout(resizingView, layoutParams);
        if (currentTarget != null) {
          logger.debug("size updating");
          elementResizedListener.elementResized(currentTarget.getElement(), widthScale, heightScale,
              currentTarget.getDirection());
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // The gesture state is cleared first, so the next touch goes through border detection
        // again.
        intercepting = false;
        currentTarget = null;
        // Removes every child, the overlay copy included. resizingView is still referenced, so its
        // final layout params can still be read below.
        removeAllViews();
        // Null when the gesture built no copy. It is cleared after use, so it runs at most once
        // per gesture.
        if (resizeCallback != null) {
          float newHeightScale = (float) resizingView.getLayoutParams().height / (float) originalHeight;
          float widthnewScale = (float) resizingView.getLayoutParams().width / (float) originalWidth;
          resizeCallback.call(new ResizeScale(widthnewScale, newHeightScale));
          resizeCallback = null;
        }
        break;
    }
    return true;
  }

  /**
   * Final width and height scales of one resize, passed to the finish callback; a value of 1 means
   * that side is unchanged.
   */
  public class ResizeScale {

    private final float widthScale;
    private final float heightScale;

    public ResizeScale(float widthScale, float heightScale) {
      this.widthScale = widthScale;
      this.heightScale = heightScale;
    }

    public float getHeightScale() {
      return heightScale;
    }

    public float getWidthScale() {
      return widthScale;
    }

  }

  /**
   * Created for each gesture in dispatchTouchEvent and used up on up or cancel. It holds on to the
   * original item's views and drawable.
   */
  private Callback<Void, ResizeScale> resizeCallback;
}
