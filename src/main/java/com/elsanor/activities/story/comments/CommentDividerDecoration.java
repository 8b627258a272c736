/*
 * Draws a divider drawable after each visible child of a RecyclerView and reserves room for it,
 * either below each item (vertical) or to its right (horizontal). The constructor loads the
 * drawable and fixes the orientation. getItemOffsets widens every item by the drawable's intrinsic
 * height or width. onDraw then paints the drawable into that gap, offset by the child's current
 * translation so the divider follows items while they are translated.
 */
package com.elsanor.activities.story.comments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elsanor.R;

public class CommentDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once from resources and reused for every child: each draw call only moves it with
     * setBounds.
     */
    private Drawable mDivider;
    private int mOrientation;

    public CommentDividerDecoration(Context context, int orientation) {
        mDivider = context.getResources().getDrawable(R.drawable.decorator_comments_list_divider);
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Only LinearLayoutManager's two constants are accepted. onDraw and getItemOffsets treat
        // any value other than VERTICAL as horizontal, so rejecting other values here keeps that
        // fallback from hiding a bad argument.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // A vertical divider spans the parent's width minus its left and right padding, so it
        // lines up with the padded content.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Worked example: a child with bottom 200, bottomMargin 4 and translationY 10.4 gives
            // top 200 + 4 + 10 = 214, and bottom 214 plus the drawable's intrinsic height.
            final int top = child.getBottom() + params.bottomMargin +
                    Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin +
                    Math.round(ViewCompat.getTranslationX(child));
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // This offset equals the height drawVertical paints, so the divider lands in empty
            // space instead of over the next item; every position gets it, including the last.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
