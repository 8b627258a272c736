/*
 * Tests the editor's two gesture layouts on their own. A real inflated item sits in a
 * RelativeLayout under a FrameLayout, the layout under test is stacked on top of it, and touch
 * events built by hand are dispatched to that layout. Each layout gets lambdas for its hit
 * testing, so every touch lands on the single element and item, and listeners record what the
 * layout reports. For ReorderingRelativeLayout the tests read its child count (1 while a dragged
 * copy floats), the recorded drops and the forwarded events. For InterceptingRelativeLayout they
 * record the sizes passed to its two resize callbacks.
 */
package com.elsanor.activities.storycreation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elsanor.R;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;
import com.elsanor.widget.InterceptingRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The story editor's gestures: a long press drags an element (ReorderingRelativeLayout), a border
 * drag resizes it along its axis (InterceptingRelativeLayout).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutGesturesTest {

    /**
     * One element shared by every test; the drop listener asserts that it is the very object the
     * touch detector hands back.
     */
    private final StorehouseElement element = new StorehouseElement("e1", new Size(3.0, 3.0), "block", null, 1.0, new Point(0.5, 0.5), new Date(), new Date());
    private Activity activity;
    private RelativeLayout group;
    private View item;

    @Before
    public void setUp() {
        // A plain Activity set up by Robolectric gives a real Context and window for inflating and
        // laying out views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new RelativeLayout(activity);
        item = LayoutInflater.from(activity).inflate(R.layout.story_image_item, group, false);
        // 200 by 100 px, the size the resize test measures against.
        item.setLayoutParams(new RelativeLayout.LayoutParams(200, 100));
        group.addView(item);
    }

    /**
     * Down time and event time are both now, with no meta state; x and y also serve as the raw
     * coordinates, since the event carries no offset.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Builds a fresh layout and installs it as content on top of the item's group; drops and
     * forwarded events go into the caller's lists.
     */
    private ReorderingRelativeLayout reordering(List<int[]> drops, List<MotionEvent> forwarded) {
        ReorderingRelativeLayout layout = new ReorderingRelativeLayout(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(group);
        root.addView(layout);
        activity.setContentView(root);
        // A top offset of 0 keeps the raw coordinates reported on drop equal to the event's own x
        // and y.
        layout.setOffsetFromTop(unused -> 0);
        // Every touch point hits the element with a null resize axis, so this layout only ever
        // sees a drag target.
        layout.setElementTouchDetector((x, y) -> new ElementTouchTarget(item, group, element, null));
        layout.setElementMovedListener(new ElementMovedListener() {
            @Override
            public void elementDropped(StorehouseElement dropped, int rawX, int rawY) {
                assertEquals(element, dropped);
                drops.add(new int[] {rawX, rawY});
            }

            @Override
            public void elementDraggedOver(StorehouseElement e, int rawX, int rawY) {
            }
        });
        layout.setReorderingLifecycleListener(new ReorderingRelativeLayout.ReorderingLifecycleListener() {
            public void reorderingInitiated() {
            }

            public void reorderingDone() {
            }

            public void forwardTouchEvent(MotionEvent e) {
                forwarded.add(e);
            }
        });
        return layout;
    }

    @Test
    public void aHeldPressDragsTheElementAndReportsWhereItWasDropped() throws Exception {
        List<int[]> drops = new ArrayList<>();
        ReorderingRelativeLayout layout = reordering(drops, new ArrayList<>());
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        // The 800 ms pause before the first move is what makes this a held press; the next test
        // moves before pausing and gets no drag.
        Thread.sleep(800);
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 60));
        // One child after the first move means the floating copy has been added.
        assertEquals(1, layout.getChildCount());
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 120, 300));
        assertEquals(1, layout.getChildCount());
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 120, 300));
        // Release removes the copy and reports one drop at the release point, 120, 300.
        assertEquals(0, layout.getChildCount());
        assertEquals(1, drops.size());
        assertEquals(120, drops.get(0)[0]);
        assertEquals(300, drops.get(0)[1]);
    }

    @Test
    public void aShortPressIsATapAndAnEarlyMoveIsAScroll() throws Exception {
        List<int[]> drops = new ArrayList<>();
        List<MotionEvent> forwarded = new ArrayList<>();
        ReorderingRelativeLayout layout = reordering(drops, forwarded);
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, 50));
        // With no pause the press is a tap, so the release is passed on through forwardTouchEvent.
        assertEquals(MotionEvent.ACTION_UP, forwarded.get(forwarded.size() - 1).getAction());

        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        // Moving 150 px before the pause makes the gesture a scroll, so the later pause and move
        // start no drag.
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 200));
        Thread.sleep(800);
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 50));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, 50));
        assertEquals(0, layout.getChildCount());
        assertEquals(0, drops.size());
    }

    @Test
    public void aBorderDragResizesOnlyAlongItsAxis() {
        InterceptingRelativeLayout layout = new InterceptingRelativeLayout(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(group);
        root.addView(layout);
        activity.setContentView(root);
        float[] last = new float[2];
        float[] done = new float[2];
        layout.setOffsetFromTop(unused -> 0);
        // Only x == 200, the right edge of the 200 px wide item, counts as a border, and then only
        // on the X axis.
        layout.setBorderTouchDetector((x, y) -> x == 200 ? new ElementTouchTarget(item, group, element, ElementTouchTarget.ResizeAxis.X) : null);
        layout.setElementUpdatedListener(new ElementResizedListener() {
            public void elementResizing(StorehouseElement e, float w, float h, ElementTouchTarget.ResizeAxis axis) {
                done[0] = w;
                done[1] = h;
            }

            public void elementResized(StorehouseElement e, float w, float h, ElementTouchTarget.ResizeAxis axis) {
                last[0] = w;
                last[1] = h;
            }
        });
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 100));
        // The pointer moves 100 px right and 80 px down from 200, 100. Resizing along X only, the
        // width goes from 200 to 300 px, a factor of 300 / 200 = 1.5, while the height factor
        // stays 1.
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 300, 180));
        assertEquals(1.5f, last[0], 0.001);
        assertEquals(1f, last[1], 0.001);
        // One child: a copy floats while the border is dragged.
        assertEquals(1, layout.getChildCount());
        // The release is at x = 250, not the last move's 300, so a result of 1.5 cannot come from
        // the release point.
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 250, 180));
        assertEquals(0, layout.getChildCount());
        // The final scale, reported once at release, is the copy's last size: 200 + 100 px wide.
        assertEquals(1.5f, done[0], 0.001);
        assertEquals(1f, done[1], 0.001);
    }
}
