/*
 * Shows one app user row: full name, @username, a follow-state icon on the add-friend button and a
 * round avatar loaded asynchronously. bindUser fills the views and sets click handlers: one opens
 * the user's profile, and the other passes the user to the callback given at construction.
 * loadAvatar tags the avatar view before starting a load, so a result that arrives after the
 * holder has been rebound is dropped. The executor, task executor and callback are fixed per
 * holder and kept across every rebinding.
 */
package com.elsanor.activities.addcontacts.viewholders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.view.ImageUtils;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorehouseContactViewHolder extends BindableViewHolder {

    private static final Logger logger = LoggerFactory.getLogger(StorehouseContactViewHolder.class);

    /**
     * Set once in the constructor; when null, this holder never gives the add-friend button a
     * click listener.
     */
    private Callback<Void, StorehouseUser> inviteCallback = null;
    private TextView nameText = null;
    private TextView usernameText = null;
    private ImageView avatar = null;
    private ImageButton addFriendButton = null;
    private View divider = null;
    private View fullDivider = null;
    private StorehouseUser user;

    private final Executor executor;
    private final ExecutorProvider taskExecutor;

    @Override
    public void bind(Object o) {
        this.bindUser((StorehouseUser) o);
    }

    public StorehouseContactViewHolder(View root, Executor executor, ExecutorProvider taskExecutor, Callback<Void, StorehouseUser> addFriendCallback) {
        super(root);

        this.executor = executor;
        this.taskExecutor = taskExecutor;
        this.inviteCallback = addFriendCallback;

        this.nameText = (TextView) root.findViewById(R.id.viewholder_addFromContacts_contactName);
        this.usernameText = (TextView) root.findViewById(R.id.viewholder_addFromContacts_username);
        this.avatar = (ImageView) root.findViewById(R.id.viewholder_addFromContacts_avatar);
        this.addFriendButton = (ImageButton) root.findViewById(R.id.viewholder_addFromContacts_username_addFriend);
        this.divider = root.findViewById(R.id.divider_bar);
        this.fullDivider = root.findViewById(R.id.full_divider_bar);
    }

    public void bindUser(final StorehouseUser storehouseUser) {
        this.user = storehouseUser;

        this.nameText.setText(storehouseUser.getFullName());
        // The username is shown with a leading @, so a username abc reads @abc.
        this.usernameText.setText("@" + storehouseUser.getUsername());

        // --- Click Handler
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();

                Intent intent = new Intent(context, OthersProfileActivity.class);
                // Reads the user field at click time, which holds the user from the latest bind,
                // and passes its ID under the extra key other.profile.id.
                intent.putExtra("other.profile.id", StorehouseContactViewHolder.this.user.getID());
                context.startActivity(intent);
            }
        });

        // The icon reflects the follow state at bind time; nothing in this holder changes it after
        // a click.
        if (this.user.isFollowedByCurrentUser()) {
            this.addFriendButton.setImageResource(R.mipmap.button_addedfriend);
        } else {
            this.addFriendButton.setImageResource(R.mipmap.button_addfriend);
        }

        // The callback is fixed per holder, so either every bind sets this listener or none does.
        // Each new listener replaces the old one and passes the user bound at that time.
        if (this.inviteCallback != null) {
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StorehouseContactViewHolder.this.inviteCallback.call(storehouseUser);
                }
            });
        }

        // A missing avatar image yields a null URL, which loadAvatar handles by showing the
        // default picture.
        String imageUrl = this.user.getAvatarImage() != null ? this.user.getAvatarImage().getUrl() : null;
        this.loadAvatar(imageUrl);
    }

    public void setLastItem(boolean last) {
        if (last == true) {
            this.fullDivider.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.GONE);
        } else {
            this.fullDivider.setVisibility(View.GONE);
            this.divider.setVisibility(View.VISIBLE);
        }
    }

    private void loadAvatar(String imageUrl) {
        if (imageUrl == null) {
            // Clearing the tag also makes any load still pending for an earlier URL fail its tag
            // check and discard its result.
            this.avatar.setTag(null);
            this.showDefaultAvatar();
        } else {
            try {
                // The tag lets a late result detect that this view was rebound meanwhile
                final String tag = System.currentTimeMillis() +  imageUrl;
                this.avatar.setTag(tag);

                final android.content.res.Resources resources = this.itemView.getResources();
                final int sideLength = resources.getDimensionPixelSize(R.dimen.spaces_storyList_userAvatar_diameter);

                AsyncImageLoader.load(this.executor,
                        StorehouseApplication.getServiceLocator().getImageLoader(),
                        this.taskExecutor,
                        new Callback() {
                    @Override
                    public Object call(Object o) {
                        ResourceResult<Bitmap> bitmapResourceResult = (ResourceResult<Bitmap>) o;
                        Bitmap bitmap = null;
                        // Reference comparison: each loadAvatar call with a URL builds a new tag
                        // String at run time. Only the callback of the most recent load for this
                        // view passes the check; results from earlier loads return without
                        // touching the view.
                        if (avatar.getTag() != tag) {
                            return null;
                        }
                        // Cropping to a square first keeps the equal-sided scaling below from
                        // distorting the picture; a null crop result falls back to the default
                        // avatar.
                        bitmap = ImageUtils.cropToSquare(bitmapResourceResult.getValue());

                        if (bitmap == null) {
                            avatar.setImageResource(R.mipmap.profile_defaultavatar);
                        } else {
                            // Scaling to sideLength on both sides and using sideLength as the
                            // corner radius, which is more than half the side, draws the square as
                            // a circle. For example, a 96 px diameter gives a 96 x 96 bitmap with
                            // radius 96.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, Bitmap.createScaledBitmap(bitmap, sideLength, sideLength, false));
                            drawable.setCornerRadius(sideLength);
                            avatar.setImageDrawable(drawable);
                        }
                        return null;
                    }
                }, SizedImageRequest.createAvatar(this.itemView.getContext(),imageUrl));
            } catch (ConversionException ex) {
                // A ConversionException from building the request or starting the load leaves the
                // default avatar showing.
                logger.error("Unable to load user avatar image", ex);
                showDefaultAvatar();
            }
        }
    }

    private void showDefaultAvatar() {
        this.avatar.setImageResource(R.mipmap.profile_defaultavatar);
    }
}
