/*
 * Overlay layout that turns a long press on a story element into a drag of a copy of that element.
 * onInterceptTouchEvent asks the element touch detector whether a down lands on an element; if so
 * it records the press and steals the gesture. From then on, onTouchEvent forwards events to the
 * lifecycle listener until the press either leaves a 100-pixel box or lasts 750 ms. A long enough
 * press inflates a copy of the text, image or video item, adds it to this layout over the original
 * and moves it with the finger by changing its margins. On up or cancel it removes the copy and
 * reports the drop point through the element moved listener.
 */
package com.elsanor.activities.storycreation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.view.ViewGeometry;
import com.elsanor.widget.SwitchingVideoView;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReorderingRelativeLayout extends RelativeLayout {
    /**
     * reorderingInitiated fires as soon as a down hits an element, before any long press is
     * recognized. reorderingDone fires on every release or cancel that ends a press or drag.
     * forwardTouchEvent receives the events of a press that has not become a drag.
     */
    public interface ReorderingLifecycleListener {
        void reorderingInitiated();

        void reorderingDone();

        void forwardTouchEvent(MotionEvent event);
    }

    private static final Logger logger = LoggerFactory.getLogger(ReorderingRelativeLayout.class);
    /**
     * True from the moment the long press is recognized until up or cancel. While true, every
     * event is intercepted and used to move the copy.
     */
    private boolean reordering;
    /**
     * The inflated copy added to this layout; its margins are rewritten on every move.
     */
    private View draggedView;
    /**
     * Raw position at the event that started the drag, not at the original down; movement is
     * measured from here.
     */
    private float downX, downY;
    /**
     * Latches once the press leaves the 100-pixel box, so a later pause can no longer start a drag
     * in the same gesture. It is reset by a new down or by a release seen in
     * onInterceptTouchEvent.
     */
    private boolean moved;
    /**
     * -1 means no pending press; otherwise the time of the down that hit an element.
     */
    private long pressTime = -1;
    /**
     * Raw position of the initial down, used only for the 100-pixel movement threshold.
     */
    private int downRawX, downRawY;
    /**
     * Hit result captured at the down; supplies the view to copy and the element to report.
     */
    private ElementTouchTarget dragTarget;
    /**
     * Margins of the copy at drag start, in this layout's coordinates.
     */
    private int startLeft, startTop;
    /**
     * Set when a drag starts; invoked once on release and then cleared.
     */
    private Callback<Void, DroppedOn> dropCallback;
    /**
     * Supplies an extra vertical amount subtracted when placing the copy; a null result counts as
     * 0. It must be set before a drag starts, because it is called without a null check.
     */
    private Callback<Integer, Void> offsetFromTop;
    /**
     * Default reports no hit, so nothing is intercepted until a real detector is set.
     */
    private ElementTouchDetector elementTouchDetector = new ElementTouchDetector() {
        @Override
        public ElementTouchTarget isElementClickDown(float x, float y) {
            return null;
        }
    };
    /**
     * No-op default so lifecycle calls never need a null check.
     */
    private ReorderingLifecycleListener lifecycleListener = new ReorderingLifecycleListener() {
        @Override
        public void reorderingInitiated() {

        }

        @Override
        public void reorderingDone() {

        }

        @Override
        public void forwardTouchEvent(MotionEvent event) {

        }
    };
    private ElementMovedListener elementMovedListener = new ElementMovedListener() {
        @Override
        public void elementDropped(StorehouseElement element, int rawX, int rawY) {

        }

        @Override
        public void elementDraggedOver(StorehouseElement element, int rawX, int rawY) {

        }
    };

    public ReorderingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReorderingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReorderingRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Unlike the other setters, null is accepted here and replaced by a no-op listener.
     */
    public void setReorderingLifecycleListener(ReorderingLifecycleListener lifecycleListener) {
        if (lifecycleListener == null) {
            lifecycleListener = new ReorderingLifecycleListener() {
                @Override
                public void reorderingInitiated() {
                }

                @Override
                public void reorderingDone() {

                }

                @Override
                public void forwardTouchEvent(MotionEvent event) {

                }
            };
        }

        this.lifecycleListener = lifecycleListener;
    }

    public void setOffsetFromTop(Callback<Integer, Void> offsetFromTop) {
        logger.debug("offset set to " + offsetFromTop);
        this.offsetFromTop = offsetFromTop;
    }

    /**
     * Null is rejected so the detector field always holds a usable object.
     */
    public void setElementTouchDetector(ElementTouchDetector elementTouchDetector) {
        if (elementTouchDetector == null) {
            throw new NullPointerException("Detector must not be null");
        }
        this.elementTouchDetector = elementTouchDetector;
    }

    public void setElementMovedListener(ElementMovedListener elementMovedListener) {
        if (elementMovedListener == null) {
            throw new NullPointerException("listener cannot be null");
        }

        this.elementMovedListener = elementMovedListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        logger.debug("dispatch event");

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        logger.debug("intercept event");

        if (!reordering) {
            // A release before any drag clears the pending press. Returning false lets children
            // still receive the release.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                pressTime = -1;
                moved = false;
                lifecycleListener.reorderingDone();
                return false;
            }

            // The detector receives raw screen coordinates, not coordinates relative to this
            // layout.
            final ElementTouchTarget touchTarget = elementTouchDetector.isElementClickDown(ev.getRawX(), ev.getRawY());
            if (touchTarget != null) {
                // Only the first down starts a pending press, so a second down while one is
                // pending does not restart the timer.
                if (pressTime < 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    logger.debug("delay 1");
                    pressTime = System.currentTimeMillis();
                    moved = false;

                    downRawX = (int) ev.getRawX();
                    downRawY = (int) ev.getRawY();
                    dragTarget = touchTarget;

                    lifecycleListener.reorderingInitiated();
                    // Returning true makes Android route the rest of this gesture to onTouchEvent
                    // instead of the children.
                    return true;
                }
            } else {
                return super.onInterceptTouchEvent(ev);
            }

            return super.onInterceptTouchEvent(ev);
        }

        // While dragging, this layout keeps all touch events for itself.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        logger.debug("touch event " + reordering);
        boolean handled = false;

        if (reordering) {
            handled = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    reordering = false;
                    // Removes every child of this layout, which includes the dragged copy.
                    removeAllViews();

                    if (dropCallback != null) {
                        // Reports the release point in raw coordinates; clearing the callback
                        // afterwards stops a second report.
                        dropCallback.call(new DroppedOn((int) event.getRawX(), (int) event.getRawY()));
                        dropCallback = null;
                    }
                    lifecycleListener.reorderingDone();
                    break;
                default: {
                    // The copy follows the finger relative to where the drag started. For example,
                    // with startLeft 40 and downX 200, a finger at raw x 260 gives dx -60 and
                    // leftMargin 100, so the copy has moved 60 pixels right.
                    float dx = downX - event.getRawX();
                    float dy = downY - event.getRawY();

                    LayoutParams layoutParams = (LayoutParams) draggedView.getLayoutParams();
                    int left = (int) (startLeft - dx);
                    int top = (int) (startTop - dy);
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;
                    updateViewLayout(draggedView, layoutParams);

                    elementMovedListener.elementDraggedOver(dragTarget.getElement(), (int) event.getRawX(), (int) event.getRawY());
                    break;
                }
            }
        } else if (pressTime > 0) {
            logger.debug("downbeforedragging");
            // A release before the long press cancels it and still hands the release to the
            // listener.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressTime = -1;
                lifecycleListener.reorderingDone();
                lifecycleListener.forwardTouchEvent(event);
            } else if (Math.abs(event.getRawX() - downRawX) > 100 || Math.abs(event.getRawY() - downRawY) > 100 || moved) {
                logger.debug("delay 3");
                moved = true;
                lifecycleListener.forwardTouchEvent(event);
            } else if (System.currentTimeMillis() - pressTime < 750) {
                logger.debug("delay 2");
                lifecycleListener.forwardTouchEvent(event);
                handled = true;
            } else {
                logger.debug("delay 4");
                // Resetting pressTime and setting reordering sends every later event to the drag
                // branch above.
                pressTime = -1;
                reordering = true;
                downX = event.getRawX();
                downY = event.getRawY();

                final View itemView = dragTarget.getItemView();
                final ViewGroup group = dragTarget.getGroup();

                // The layout to inflate is chosen by the item view's id: text, image or video.
                switch (itemView.getId()) {
                    case R.id.story_item_text: {
                        // The copy gets the original item's layout width and height.
                        final int width = itemView.getLayoutParams().width;
                        final int height = itemView.getLayoutParams().height;

                        LayoutParams layoutParams = new LayoutParams(width, height);

                        TextView originalEditableView = (TextView) itemView.findViewById(R.id.text_uneditable);
                        // Shows the original item's dragging_blankout view while its copy is
                        // dragged.
                        itemView.findViewById(R.id.dragging_blankout).setVisibility(VISIBLE);
                        final CharSequence editableText = originalEditableView.getText();
                        // Inflating with group as parent resolves the layout's params, and
                        // attachToRoot false keeps it out of group; it is added to this layout
                        // instead.
                        View generatedView = ((LayoutInflater) getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.story_text_item, group, false);
                        // Making the copy non-focusable keeps the floating view from taking focus.
                        generatedView.setFocusableInTouchMode(false);
                        generatedView.setFocusable(false);
                        generatedView.setLayoutParams(layoutParams);
                        TextView uneditableView = (TextView) generatedView.findViewById(R.id.text_uneditable);
                        TextView editableView = (TextView) generatedView.findViewById(R.id.text_editable);
                        View border = generatedView.findViewById(R.id.border_regular_mode);
                        uneditableView.setText(editableText);
                        uneditableView.setTypeface(originalEditableView.getTypeface());
                        uneditableView.setLineSpacing(0, 2.0f);
                        uneditableView.setBackgroundColor(getResources().getColor(R.color.general_white_background));
                        // getTextSize returns pixels, so setting the size in pixel units keeps it
                        // equal; a scaled unit would enlarge it again.
                        uneditableView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalEditableView.getTextSize());
                        uneditableView.setGravity(originalEditableView.getGravity());
                        // The copy's text gets 15dp of padding on the left and right and 8dp on
                        // the top and bottom.
                        int extraWidthOnLeft = llc.ufwa.util.DisplayUtils.dpToPx(getResources(), 15);
                        int extraHeightOnTop = llc.ufwa.util.DisplayUtils.dpToPx(getResources(), 8);
                        uneditableView.setPadding(extraWidthOnLeft, extraHeightOnTop, extraWidthOnLeft, extraHeightOnTop);
                        uneditableView.setTextColor(getResources().getColor(R.color.text_black));

                        // Hiding the editable field leaves only the styled read-only text visible
                        // in the copy.
                        editableView.setVisibility(GONE);
                        View currentEditMode = itemView.findViewById(R.id.border_regular_mode);
                        // The border state moves to the copy: if the original's border is visible,
                        // the copy shows its own border. The original's border is hidden in both
                        // branches.
                        if (currentEditMode.getVisibility() == VISIBLE) {
                            currentEditMode.setVisibility(GONE);
                            border.setVisibility(VISIBLE);
                        } else {
                            currentEditMode.setVisibility(GONE);
                            border.setVisibility(GONE);
                        }

                        // Screen position is converted to this layout's margins by subtracting the
                        // status bar height and the offset. For example, a screen top of 400 with
                        // a 24-pixel status bar and an offset of 56 gives a topMargin of 320.
                        startLeft = ViewGeometry.getLeftOnScreen(originalEditableView);
                        Integer offset = offsetFromTop.call(null);
                        startTop = ViewGeometry.getTopOnScreen(originalEditableView) - ViewGeometry.getStatusBarHeight(getContext()) - (offset != null ? offset : 0);
                        // The callback reads the dragTarget field when the drop happens and passes
                        // its element with the release point.
                        dropCallback = new Callback<Void, DroppedOn>() {
                            @Override
                            public Void call(DroppedOn droppedOn) {
                                elementMovedListener.elementDropped(dragTarget.getElement(), droppedOn.getX(), droppedOn.getY());
                                return null;
                            }
                        };
                        layoutParams.topMargin = startTop;
                        layoutParams.leftMargin = startLeft;

                        draggedView = generatedView;
                        addView(generatedView, layoutParams);
                        break;
                    }

                    case R.id.story_item_image: {
                        final int width = itemView.getLayoutParams().width;
                        final int height = itemView.getLayoutParams().height;

                        LayoutParams layoutParams = new LayoutParams(width, height);

                        ImageView originalImageView = (ImageView) itemView.findViewById(R.id.item_image);
                        // The drawable is read before the original is given the gradient
                        // placeholder, otherwise the copy would show the placeholder. Both views
                        // then hold the same Drawable object.
                        Drawable temp = originalImageView.getDrawable();
                        View generatedView = ((LayoutInflater) getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.story_image_item, group, false);
                        generatedView.setFocusableInTouchMode(false);
                        generatedView.setFocusable(false);
                        generatedView.setLayoutParams(layoutParams);
                        ImageView imageView = (ImageView) generatedView.findViewById(R.id.item_image);
                        View border = generatedView.findViewById(R.id.border_edit_mode);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageDrawable(temp);

                        View currentEditMode = itemView.findViewById(R.id.border_edit_mode);
                        if (currentEditMode.getVisibility() == VISIBLE) {
                            currentEditMode.setVisibility(GONE);
                            border.setVisibility(VISIBLE);
                        } else {
                            currentEditMode.setVisibility(GONE);
                            border.setVisibility(GONE);
                        }

                        // The original slot shows bg_gradient_1 while its image travels with the
                        // finger.
                        originalImageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_gradient_1));
                        startLeft = ViewGeometry.getLeftOnScreen(originalImageView);
                        Integer offset = offsetFromTop.call(null);
                        startTop = ViewGeometry.getTopOnScreen(originalImageView) - ViewGeometry.getStatusBarHeight(getContext()) - (offset != null ? offset : 0);
                        dropCallback = new Callback<Void, DroppedOn>() {
                            @Override
                            public Void call(DroppedOn droppedOn) {
                                elementMovedListener.elementDropped(dragTarget.getElement(), droppedOn.getX(), droppedOn.getY());
                                return null;
                            }
                        };
                        layoutParams.topMargin = startTop;
                        layoutParams.leftMargin = startLeft;

                        draggedView = generatedView;
                        addView(generatedView, layoutParams);
                        break;
                    }

                    case R.id.story_item_video: {
                        final int width = itemView.getLayoutParams().width;
                        final int height = itemView.getLayoutParams().height;

                        LayoutParams layoutParams = new LayoutParams(width, height);

                        SwitchingVideoView originalImageView = (SwitchingVideoView) itemView.findViewById(R.id.item_video);
                        Drawable temp = originalImageView.getDrawable();
                        View generatedView = ((LayoutInflater) getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.story_video_item, group, false);
                        generatedView.setFocusableInTouchMode(false);
                        generatedView.setFocusable(false);
                        generatedView.setLayoutParams(layoutParams);
                        SwitchingVideoView imageView = (SwitchingVideoView) generatedView.findViewById(R.id.item_video);
                        View border = generatedView.findViewById(R.id.border_edit_mode);
                        imageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

                        // The original video view may have no drawable; the copy's image is only
                        // set when one exists.
                        if (temp != null) {
                            imageView.setImageDrawable(temp);
                        }

                        View currentEditMode = itemView.findViewById(R.id.border_edit_mode);
                        if (currentEditMode.getVisibility() == VISIBLE) {
                            currentEditMode.setVisibility(GONE);
                            border.setVisibility(VISIBLE);
                        } else {
                            currentEditMode.setVisibility(GONE);
                            border.setVisibility(GONE);
                        }

                        // The original video slot is given the same gradient placeholder as the
                        // image case.
                        originalImageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_gradient_1));
                        startLeft = ViewGeometry.getLeftOnScreen(originalImageView);
                        Integer offset = offsetFromTop.call(null);
                        startTop = ViewGeometry.getTopOnScreen(originalImageView) - ViewGeometry.getStatusBarHeight(getContext()) - (offset != null ? offset : 0);
                        dropCallback = new Callback<Void, DroppedOn>() {
                            @Override
                            public Void call(DroppedOn droppedOn) {
                                elementMovedListener.elementDropped(dragTarget.getElement(), droppedOn.getX(), droppedOn.getY());
                                return null;
                            }
                        };
                        layoutParams.topMargin = startTop;
                        layoutParams.leftMargin = startLeft;

                        draggedView = generatedView;
                        addView(generatedView, layoutParams);
                        break;
                    }
                }

                // Consumes the event that started the drag.
                handled = true;

                logger.debug("initiated reordering");
            }
        } else {
            logger.debug("defaulted ontouch false");
        }

        return handled;
    }

    /**
     * Raw screen coordinates of the release, passed from onTouchEvent to the drop callback.
     */
    private class DroppedOn {
        private final int x;
        private final int y;

        public DroppedOn(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }
    }
}
