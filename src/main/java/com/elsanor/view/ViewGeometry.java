package com.elsanor.view;

import android.content.Context;
import android.view.View;

/**
 * Positions of views on the screen and within their window, for placing drag and resize copies
 * and for hit tests with raw (screen) touch coordinates.
 */
public final class ViewGeometry {

    private ViewGeometry() {
    }

    public static int getLeftOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    public static int getTopOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Left edge relative to the root view of the view's hierarchy.
     */
    public static int getRelativeLeft(View view) {
        View parent = (View) view.getParent();
        if (parent == null || parent == view.getRootView()) {
            return view.getLeft();
        }
        return view.getLeft() + getRelativeLeft(parent);
    }

    /**
     * Top edge relative to the root view of the view's hierarchy.
     */
    public static int getRelativeTop(View view) {
        View parent = (View) view.getParent();
        if (parent == null || parent == view.getRootView()) {
            return view.getTop();
        }
        return view.getTop() + getRelativeTop(parent);
    }

    /**
     * The system status bar height, or 0 where the platform defines none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Whether the screen point (x, y), e.g. a MotionEvent's raw coordinates, lies on the view.
     */
    public static boolean isPointInView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }
}
