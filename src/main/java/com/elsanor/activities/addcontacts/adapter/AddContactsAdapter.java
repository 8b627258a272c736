/*
 * Feeds a RecyclerView one flat list built from two sections, each preceded by a header row: app
 * users found among the device contacts, then the device contacts themselves. setData fixes the
 * section boundaries. getItemViewType maps a position to one of four row kinds by comparing it
 * with those boundaries. onCreateViewHolder and onBindViewHolder delegate to
 * createBindableViewHolder and bindViewHolder, which pick the holder class and the list element
 * for that kind. Until setData runs the adapter reports no rows, so no type lookup or bind happens
 * against the unset -1 boundaries.
 */
package com.elsanor.activities.addcontacts.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elsanor.R;
import com.elsanor.activities.addcontacts.model.ContactEntry;
import com.elsanor.activities.addcontacts.viewholders.AndroidContactViewHolder;
import com.elsanor.activities.addcontacts.viewholders.AndroidHeaderViewHolder;
import com.elsanor.activities.addcontacts.viewholders.StorehouseContactViewHolder;
import com.elsanor.activities.addcontacts.viewholders.StorehouseHeaderViewHolder;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;

public class AddContactsAdapter extends RecyclerView.Adapter {

    // --- Private Members
    private final Executor executor = new MainLooperScheduler();
    /**
     * One scheduler and one task executor per adapter, together with the field above. Every
     * storehouse row holder this adapter creates receives them and uses them for avatar loading.
     */
    private final ExecutorProvider taskExecutor = new ImageLoadExecutor();

    /**
     * Stays null with the no-argument constructor; holders created in that case never get a click
     * listener on their add-friend button.
     */
    private Callback<Void, StorehouseUser> addFriendCallback = null;
    /**
     * False until the first setData call; getItemCount returns 0 while it is false.
     */
    private boolean dataLoaded = false;
    private List<StorehouseUser> storehouseUsers = null;
    private List<ContactEntry> androidContacts = null;

    /**
     * Adapter positions of the two header rows, -1 until setData; once data is set the storehouse
     * header is at 0.
     */
    private int storehouseHeaderPosition = -1;
    private int androidHeaderPosition = -1;

    // --- RecyclerView.Adapter
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BindableViewHolder bindableViewHolder = (BindableViewHolder) holder;
        bindViewHolder(bindableViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBindableViewHolder(parent, viewType);
    }

    public AddContactsAdapter() {
    }

    public AddContactsAdapter(Callback<Void, StorehouseUser> addFriendCallback) {
        this.addFriendCallback = addFriendCallback;
    }

    /**
     * Lays out the rows as a header at 0, storehouse users at 1..n, the device header at n+1, then
     * the device contacts. With 3 users the device header lands at 0+3+1 = 4. Null lists become
     * empty lists, so both headers still show. The lists are kept by reference, and nothing here
     * notifies the RecyclerView, so it shows new data only after it is notified.
     */
    public void setData(List<StorehouseUser> storehouseUsers, List<ContactEntry> androidContacts) {
        this.storehouseHeaderPosition = 0;

        if (storehouseUsers == null) {
            this.storehouseUsers = Collections.emptyList();
        } else {
            this.storehouseUsers = storehouseUsers;
        }

        this.androidHeaderPosition = this.storehouseHeaderPosition + this.storehouseUsers.size() + 1;

        if (androidContacts == null) {
            this.androidContacts = Collections.emptyList();
        } else {
            this.androidContacts = androidContacts;
        }

        this.dataLoaded = true;
    }

    /**
     * Row kind ids returned by getItemViewType and switched on when creating holders; they only
     * need to be distinct.
     */
    private static class Resources {
        private static final int TYPE_STOREHOUSE_HEADER = 0;
        private static final int TYPE_STOREHOUSE_CONTACT = 1;
        private static final int TYPE_ANDROID_HEADER = 2;
        private static final int TYPE_ANDROID_CONTACT = 3;
    }

    /**
     * Inflates the layout for the row kind and wraps it in the matching holder. Each storehouse
     * row holder also receives the shared executors and the add-friend callback. An unknown
     * viewType returns null.
     */
    public BindableViewHolder createBindableViewHolder(ViewGroup parent, int viewType) {
        BindableViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case Resources.TYPE_STOREHOUSE_HEADER:
                holder = new StorehouseHeaderViewHolder(
                        inflater.inflate(R.layout.viewholder_add_from_contacts_storehouse_header,
                                parent,
                                false));
                break;
            case Resources.TYPE_STOREHOUSE_CONTACT:
                holder = new StorehouseContactViewHolder(
                        inflater.inflate(R.layout.viewholder_add_from_contacts_storehouse_item,
                                parent,
                                false),
                        executor, taskExecutor, this.addFriendCallback);
                break;
            case Resources.TYPE_ANDROID_HEADER:
                holder = new AndroidHeaderViewHolder(
                        inflater.inflate(R.layout.viewholder_add_from_contacts_android_header,
                                parent,
                                false));
                break;
            case Resources.TYPE_ANDROID_CONTACT:
                holder = new AndroidContactViewHolder(
                        inflater.inflate(R.layout.viewholder_add_from_contacts_android_item,
                                parent,
                                false));
                break;
            default:
                break;
        }

        return holder;
    }

    /**
     * Binds by row kind: headers get the size of their section, and content rows get the element
     * whose index is derived from the position.
     */
    public void bindViewHolder(BindableViewHolder holder, int position) {
        StorehouseContactViewHolder storehouseContactViewHolder = null;
        AndroidContactViewHolder androidContactViewHolder = null;

        switch (getItemViewType(position)) {
            case Resources.TYPE_STOREHOUSE_HEADER:
                ((StorehouseHeaderViewHolder) holder).updateCount(this.storehouseUsers.size());
                break;

            case Resources.TYPE_STOREHOUSE_CONTACT:
                storehouseContactViewHolder = (StorehouseContactViewHolder) holder;
                // Storehouse users start right after the header at 0, so position 1 maps to index
                // 0.
                int storehouseIndex = position - 1;
                storehouseContactViewHolder.bindUser(this.storehouseUsers.get(storehouseIndex));
                // The last storehouse row is the one directly above the device header, e.g.
                // position 3 when that header is at 4.
                storehouseContactViewHolder.setLastItem((this.androidHeaderPosition == position + 1 ? true : false));
                break;

            case Resources.TYPE_ANDROID_HEADER:
                ((AndroidHeaderViewHolder) holder).updateCount(this.androidContacts.size());
                break;

            case Resources.TYPE_ANDROID_CONTACT:
                androidContactViewHolder = (AndroidContactViewHolder) holder;
                // Offset past the device header: with the header at 4, position 5 gives index 0
                // and position 6 gives index 1.
                int androidIndex = position - this.androidHeaderPosition - 1;
                androidContactViewHolder.bindContact(this.androidContacts.get(androidIndex));
                // Only the final adapter position is the last device contact; with 3 users and 2
                // contacts the count is 7, so that is position 6.
                androidContactViewHolder.setLastItem((position == this.getItemCount() - 1 ? true : false));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Two header rows plus every element of both lists, so 3 users and 2 contacts give 2 + 3 +
        // 2 = 7 rows.
        return !this.dataLoaded ? 0 : 2 + this.storehouseUsers.size() + this.androidContacts.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Headers are tested first. Anything after the device header is a device contact, and
        // anything between the two headers is a storehouse user. With no storehouse users the
        // device header sits at 1, so no position falls in the storehouse range.
        if (position == this.storehouseHeaderPosition) {
            return Resources.TYPE_STOREHOUSE_HEADER;
        } else if (position == this.androidHeaderPosition) {
            return Resources.TYPE_ANDROID_HEADER;
        } else if (position > this.androidHeaderPosition) {
            return Resources.TYPE_ANDROID_CONTACT;
        } else {
            return Resources.TYPE_STOREHOUSE_CONTACT;
        }
    }
}
