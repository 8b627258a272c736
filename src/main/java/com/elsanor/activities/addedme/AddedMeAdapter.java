/*
 * Feeds the follower ListView from a private copy of the user list, binding each row's full name,
 * "@" username, follow button image and circle-cropped avatar. Rows are recycled through a
 * ViewHolder kept in the row view's tag. Each bind clears the row first and gives the avatar a
 * fresh tag, so an image result from an earlier bind of the same row is ignored. Taps on the
 * follow button go to the callback passed in by the activity, which decides what to do with them.
 */
package com.elsanor.activities.addedme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.view.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddedMeAdapter extends BaseAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AddedMeAdapter.class);

    /**
     * Stays null until setUsers is given a non-null list; getCount reports 0 while it is null.
     */
    private List<StorehouseUser> users;

    @Override
    public Object getItem(int i) {
        return getUser(i);
    }

    private final Callback<Void, StorehouseUser> followCallback;
    private final Activity activity;
    /**
     * Executor for avatar loads, kept apart from the activity's cover loads.
     */
    private final ImageLoadExecutor taskGroup = new ImageLoadExecutor();

    public AddedMeAdapter(Activity activity, Callback<Void, StorehouseUser> followCallback) {
        this.followCallback = followCallback;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    public StorehouseUser getUser(int i) {
        // Expects a position from the current list; there is no bounds or null check here.
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the ID, so IDs change whenever the list is replaced.
        return i;
    }

    @Override

    public View getView(int i, View convertView, final ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // false inflates with the parent's layout params without adding the row to it, which
            // the ListView does itself.
            convertView = inflater.inflate(R.layout.added_me_row, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.fullName = (TextView) convertView.findViewById(R.id.full_name);
            viewHolder.username = (TextView) convertView.findViewById(R.id.username);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.user_image);
            viewHolder.addButton = (ImageButton) convertView.findViewById(R.id.add);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Clears the name, username and avatar left by the previous user of a recycled row before
        // the new values and image load arrive.
        viewHolder.reset();

        final StorehouseUser user = users.get(i);
        viewHolder.fullName.setText(user.getFullName());
        // A username of "sam" is shown as "@sam".
        viewHolder.username.setText("@" + user.getUsername());
        if (user.isFollowedByCurrentUser()) {
            viewHolder.addButton.setImageResource(R.drawable.added_user_button_selector);
        } else {
            viewHolder.addButton.setImageResource(R.drawable.add_user_button_selector);
        }

        final ViewHolder _viewHolder = viewHolder;
        // The listener is set again on every bind, so a recycled button always reports the user
        // now bound to it.
        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                followCallback.call(user);
                ImageButton button = (ImageButton) view;
                // The image changes right away without waiting for the action; the next setUsers
                // redraws every row from the refetched flags.
                button.setImageResource(R.drawable.added_user_button_selector);
            }
        });
        // Keeps the button from taking focus, which would otherwise stop the ListView's row click
        // from firing.
        viewHolder.addButton.setFocusable(false);
        final String tag = System.currentTimeMillis() + user.toString();
        // The callback below compares this tag with ==, so after the row is rebound to another
        // user the older avatar result is dropped.
        viewHolder.avatar.setTag(tag);

        final int avatarSize = viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.spaces_storyList_userAvatar_diameter);
        // A missing image or a null URL shows the default avatar at once without a load.
        if (user.getAvatarImage() == null || user.getAvatarImage().getUrl() == null) {
            _viewHolder.showDefaultAvatar();
        } else {
            try {
                AsyncImageLoader.load(new ActivityScope(activity), StorehouseApplication.getServiceLocator().getImageLoader(), taskGroup, new Callback<Object, ResourceResult<Bitmap>>() {

                    @Override
                    public Object call(ResourceResult<Bitmap> bitmapResourceResult) {
                        if (bitmapResourceResult.getValue() != null && _viewHolder.avatar.getTag() == tag) {
                            // The bitmap is cropped to a circle before it is shown.
                            _viewHolder.avatar.setImageBitmap(ImageUtils.circleCrop(bitmapResourceResult.getValue()));
                        } else if (_viewHolder.avatar.getTag() == tag) {
                            _viewHolder.showDefaultAvatar();
                        }
                        return null;
                    }
                }, SizedImageRequest.createAvatar(viewGroup.getContext(), user.getAvatarImage().getUrl()));
            } catch (ConversionException ex) {
                // Request setup failed, so no load was queued and the default avatar is shown
                // right away.
                logger.error("ERROR:", ex);
                viewHolder.showDefaultAvatar();
            }
        }
        return convertView;
    }

    public void setUsers(List<StorehouseUser> suerUsers) {
        if (suerUsers != null) {
            // Copying keeps later changes to the caller's list from reaching the adapter between
            // redraws.
            this.users = new ArrayList<>(suerUsers);
        } else {
            this.users = null;
        }
        // Asks the ListView to redraw, which calls getCount and getView again against the new
        // list.
        notifyDataSetChanged();
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    private static final class ViewHolder {
        public TextView fullName;
        public TextView username;
        public ImageView avatar;
        public ImageButton addButton;

        /**
         * Leaves the add button alone because getView sets its image and listener on every bind.
         */
        public void reset() {
            fullName.setText("");
            username.setText("");
            avatar.setImageDrawable(null);
        }

        public void showDefaultAvatar() {
            avatar.setImageResource(R.mipmap.profile_defaultavatar);
        }
    }
}
