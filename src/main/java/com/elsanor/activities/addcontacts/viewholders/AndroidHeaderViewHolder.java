/*
 * Header row above the device contacts section; updateCount shows its empty-state container when
 * the section has no entries and hides it otherwise.
 */
package com.elsanor.activities.addcontacts.viewholders;

import android.view.View;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.recycler.BindableViewHolder;

public class AndroidHeaderViewHolder extends BindableViewHolder {

    private TextView headerText = null;
    private View emptyContainer = null;

    @Override
    public void bind(Object o) {
        this.updateCount((Integer) o);
    }

    public AndroidHeaderViewHolder(View root) {
        super(root);

        this.headerText = (TextView) root.findViewById(R.id.viewholder_addFromContacts_androidHeader_text);
        this.emptyContainer = root.findViewById(R.id.viewholder_addFromContacts_androidHeader_emptyContainer);
    }

    /**
     * The count is unboxed for the comparison, so it must be non-null; zero or a negative value
     * shows the empty state.
     */
    public void updateCount(Integer count) {
        if (count <= 0) {
            this.emptyContainer.setVisibility(View.VISIBLE);
        } else {
            this.emptyContainer.setVisibility(View.GONE);
        }
    }
}
