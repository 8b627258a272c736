/*
 * Feeds a RecyclerView with a list of spaces: position 0 is a new-space button, and each later
 * position shows one StorehouseSpace from the list given to setSpaces. The RecyclerView callbacks
 * forward to public createHolder, bindViewHolder, attachHolder, detachHolder and recycleHolder
 * methods, which also call the matching BaseViewHolder hooks. Stable ids come from the numeric
 * space ids. A nested decoration spaces the items evenly.
 */
package com.elsanor.activities.spaces.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.R;
import com.elsanor.activities.spaces.holders.PlaceholderHolder;
import com.elsanor.activities.spaces.holders.SpaceListItemHolder;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.recycler.BaseViewHolder;
import com.elsanor.recycler.BindableViewHolder;

import java.util.List;

import llc.ufwa.concurrency.ActivityScope;

public class SpaceListAdapter extends RecyclerView.Adapter {
    private static final int ITEM_NEW_SPACE = 0;
    private static final int ITEM_SPACE = 1;

    /**
     * Built once from the activity and passed to every SpaceListItemHolder this adapter creates.
     */
    private final ActivityScope backgroundRunner;
    private List<StorehouseSpace> spaces = null;
    private View.OnClickListener clickListener = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((BaseViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((BaseViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * Stable ids are turned on, so getItemId must return a distinct, lasting id for each row.
     */
    public SpaceListAdapter(Activity activity, View.OnClickListener listener) {
        this.backgroundRunner = new ActivityScope(activity);
        this.clickListener = listener;
        setHasStableIds(true);
    }

    /**
     * Only replaces the list reference; this method sends no change notification to the
     * RecyclerView.
     */
    public void setSpaces(List<StorehouseSpace> spaces) {
        this.spaces = spaces;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, so even the new-space button stays hidden until a list is
        // set. An empty list gives one row, the button alone, and three spaces give four rows.
        return this.spaces==null ? 0 : this.spaces.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_NEW_SPACE
                : ITEM_SPACE;
    }

    @Override
    public long getItemId(int position) {
        long itemId = position;

        switch (getItemViewType(position)) {
            case ITEM_SPACE:
                // Shifts past the button row: position 3 maps to spaces index 2.
                int storyIndex = position - 1;

                try {
                    // Uses the space id as the row id when it parses as a long; a non-numeric id
                    // falls back to the position.
                    itemId = Long.parseLong(spaces.get(storyIndex).getID());
                } catch (NumberFormatException nfe) {
                    itemId = position;
                }
                break;
            default:
                // negative ids derived from the position, so they don't overlap with the space ids
                itemId = (position + 1) * -13;
                break;
        }

        return itemId;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM_NEW_SPACE: // new space button
                holder = new PlaceholderHolder(inflater.inflate(R.layout.viewholder_spaces_list_new_space, parent, false));
                // Only the new-space button gets the listener; with a null listener it is not
                // clickable.
                if (this.clickListener != null) {
                    holder.itemView.setOnClickListener(this.clickListener);
                }
                break;
            default: // existing space
                holder = new SpaceListItemHolder(backgroundRunner, inflater.inflate(R.layout.viewholder_spaces_list_item, parent, false));
                break;
        }

        return holder;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        // Position 0 is the button, which has no data to bind.
        if (position != 0) {
            int storyIndex = position - 1;
            if (holder instanceof BindableViewHolder) {
                StorehouseSpace space = this.spaces.get(storyIndex);
                ((BindableViewHolder)holder).bind(space);
            }
        }
    }

    public void attachHolder(BaseViewHolder holder) {
        // The base call runs before the holder's hook here, and after it in detachHolder and
        // recycleHolder, so the holder's work nests inside the base class's handling.
        super.onViewAttachedToWindow(holder);
        holder.onViewAttached();
    }

    public void detachHolder(BaseViewHolder holder) {
        holder.onViewDetached();
        super.onViewDetachedFromWindow(holder);
    }

    public void recycleHolder(BaseViewHolder holder) {
        holder.onViewRecycled();
        super.onViewRecycled(holder);
    }

    /**
     * Each item gets the vertical spacing above and below it and the horizontal spacing on both
     * sides, so two neighbouring items end up twice the value apart.
     */
    public static class SpaceListItemDecoration extends RecyclerView.ItemDecoration {
        private final int horizontalSpacing;
        private final int verticalSpacing;

        public SpaceListItemDecoration(Context c) {
            Resources r = c.getResources();
            this.verticalSpacing = r.getDimensionPixelSize(R.dimen.spaces_list_itemDecorator_verticalSpacing);
            this.horizontalSpacing = r.getDimensionPixelSize(R.dimen.spaces_list_itemDecorator_horizontalSpacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = this.verticalSpacing;
            outRect.bottom = this.verticalSpacing;
            outRect.left = this.horizontalSpacing;
            outRect.right = this.horizontalSpacing;
        }
    }
}
