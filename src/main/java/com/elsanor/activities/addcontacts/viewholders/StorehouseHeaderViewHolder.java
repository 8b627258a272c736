/*
 * Header row above the app users section; updateCount switches between an empty-state view with
 * its own text and a header text that carries the user count.
 */
package com.elsanor.activities.addcontacts.viewholders;

import android.view.View;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.recycler.BindableViewHolder;

public class StorehouseHeaderViewHolder extends BindableViewHolder {
    private TextView headerText = null;
    private View emptyContainer = null;

    @Override
    public void bind(Object o) {
        this.updateCount((Integer) o);
    }

    public StorehouseHeaderViewHolder(View root) {
        super(root);

        this.headerText = (TextView) root.findViewById(R.id.viewholder_addFromContacts_storehouseHeader_text);
        this.emptyContainer = root.findViewById(R.id.viewholder_addFromContacts_storehouseHeader_emptyContainer);
    }

    /**
     * The count is unboxed, so it must be non-null. Zero or less shows the empty state, while a
     * count such as 3 is formatted into the header string resource.
     */
    public void updateCount(Integer count) {
        if (count <= 0) {
            this.emptyContainer.setVisibility(View.VISIBLE);
            this.headerText.setText(R.string.addFromContacts_storehouseHeader_empty);
        } else {
            this.emptyContainer.setVisibility(View.GONE);
            String text = String.format(this.itemView.getContext().getString(R.string.addFromContacts_storehouseHeader), count);
            this.headerText.setText(text);
        }
    }
}
