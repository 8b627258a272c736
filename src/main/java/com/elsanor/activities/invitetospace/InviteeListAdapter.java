/*
 * RecyclerView adapter that shows one row per user: full name, "@" handle, round avatar and an
 * invite button. Each holder gets a shared executor, an image-load provider and the invite
 * callback. Binding sets the texts and click listeners, picks the divider for the last row and
 * starts an avatar load. A tag stamped on the avatar view before each load lets a late result for
 * a rebound row be dropped, so only the newest request paints the image.
 */
package com.elsanor.activities.invitetospace;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.di.ImageRequest;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;

import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.result.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteeListAdapter extends RecyclerView.Adapter {
    /**
     * Both are created once per adapter and passed to every holder it creates, so all avatar loads
     * share this pair.
     */
    private final Executor executor                = new MainLooperScheduler();
    private final llc.ufwa.concurrency.ExecutorProvider imageLoader = new llc.ufwa.concurrency.ImageLoadExecutor();
    /**
     * Stays null with the no-argument constructor. Holders built then never set a listener on the
     * invite button.
     */
    private Callback<Void, StorehouseUser> callback = null;
    private List<StorehouseUser> users              = null;

    public InviteeListAdapter() {

    }

    public InviteeListAdapter(Callback<Void, StorehouseUser> cb) {
        super();
        this.callback = cb;
    }

    public void setUsers(List<StorehouseUser> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setUsers call, counts as zero rows.
        return (users == null) ? 0 : users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemHolder(parent, viewType);
    }

    public BindableViewHolder createItemHolder(ViewGroup parent, int type)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.viewholder_invite_to_space_item, parent, false);
        // Every holder this adapter creates is an InviteeViewHolder, whatever the view type.
        return new InviteeViewHolder(view, executor, imageLoader, callback);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // The cast holds because createItemHolder only returns BindableViewHolder instances.
        bindItemHolder((BindableViewHolder) holder, position);
    }

    public void bindItemHolder(final BindableViewHolder holder, final int position)
    {
        // A holder of any other type would be left unbound.
        if (holder instanceof InviteeViewHolder)
        {
            final InviteeViewHolder inviteeViewHolder = (InviteeViewHolder) holder;

            inviteeViewHolder.bindUser(users.get(position));
            // Only the final row gets the full divider. With 3 users, position 2 equals 3 - 1 and
            // gets it, while positions 0 and 1 get the short divider.
            inviteeViewHolder.setLastItem((position == getItemCount() - 1));
        }
    }

    private static class InviteeViewHolder extends BindableViewHolder {
        private static final Logger logger             = LoggerFactory.getLogger(InviteeViewHolder.class);
        private final Executor executor;
        private final llc.ufwa.concurrency.ExecutorProvider imageLoader;
        private StorehouseUser user;
        private Callback<Void, StorehouseUser> callback = null;

        private TextView contactNameView            = null;
        private TextView usernameView               = null;
        private ImageView avatarView                = null;
        private View inviteButton                   = null;

        //Divider view
        private View dividerView                    = null;
        private View fullDividerView                = null;

        @Override
        public void bind(Object data) {
            bindUser((StorehouseUser) data);
        }

        public InviteeViewHolder(View itemView, Executor executor, llc.ufwa.concurrency.ExecutorProvider imageLoader, Callback<Void, StorehouseUser> cb) {
            super(itemView);
            this.executor = executor;
            this.imageLoader = imageLoader;
            this.callback = cb;
            this.contactNameView = (TextView) itemView.findViewById(R.id.viewholder_inviteToSpace_contactName);
            this.usernameView = (TextView) itemView.findViewById(R.id.viewholder_inviteToSpace_username);
            this.avatarView = (ImageView) itemView.findViewById(R.id.viewholder_inviteToSpace_avatar);
            this.inviteButton = (View) itemView.findViewById(R.id.viewholder_inviteToSpace_inviteButton);
            this.dividerView = (View) itemView.findViewById(R.id.divider_bar);
            this.fullDividerView = (View) itemView.findViewById(R.id.full_divider_bar);
        }

        public void bindUser(final StorehouseUser user)
        {
            // Stored in the field so the row click reads whichever user is bound at click time,
            // not the one bound when the listener was made.
            this.user = user;
            contactNameView.setText(user.getFullName());
            usernameView.setText("@" + user.getUsername());

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Context context = view.getContext();
                    final Intent profileIntent =
                            new Intent(context, OthersProfileActivity.class);
                    profileIntent.putExtra("other.profile.id", InviteeViewHolder.this.user.getID());
                    context.startActivity(profileIntent);
                }
            });

            // Each bind replaces the invite listener, so a recycled row invites its new user. The
            // holder's callback never changes after construction, so a null callback means the
            // button never gets a listener.
            if (callback != null) {
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.call(user);
                    }
                });
            }

            // A user with no avatar image, or an image whose url is null, reaches loadAvatar with
            // null and gets the default avatar.
            String avatarUrl = null;
            if (user.getAvatarImage() != null) {
                avatarUrl = user.getAvatarImage().getUrl();
            }
            loadAvatar(avatarUrl);
        }

        public void setLastItem(boolean isLastItem)
        {
            if (isLastItem) {
                fullDividerView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
            }
            else {
                fullDividerView.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        private void loadAvatar(String avatarUrl)
        {
            final ImageRequest imageRequest;

            if (avatarUrl == null)
            {
                // Clearing the tag here makes any load still pending for this view fail its tag
                // check and be dropped.
                avatarView.setTag(null);
                showDefaultAvatar();
            }
            else
            {
                try
                {
                    final long currentTime = System.currentTimeMillis();
                    // The timestamp prefix makes each request's tag a new String object. The check
                    // in the callback compares by reference, so even two binds of the same url in
                    // the same millisecond give distinct tags, and only the latest load is kept.
                    final String tag = currentTime + avatarUrl;
                    avatarView.setTag(tag);
                    final Resources resources = itemView.getResources();
                    // This one pixel size is used for the request's width and height, for the
                    // scaled bitmap and for the corner radius.
                    final int avatarDiameter = resources.getDimensionPixelSize(R.dimen.spaces_storyList_userAvatar_diameter);
                    imageRequest = new ImageRequest(avatarDiameter, avatarDiameter, avatarUrl, false);

                    llc.ufwa.image.AsyncImageLoader.load(
                            executor,
                            StorehouseApplication.getServiceLocator().getImageLoader(),
                            imageLoader,
                            new Callback<Object, ResourceResult<Bitmap>>()
                            {
                                @Override
                                public Object call(final ResourceResult<Bitmap> data)
                                {
                                    final Bitmap loadedBitmap;

                                    // A row rebound since this request started now carries a
                                    // different tag object or null, so this older result fails the
                                    // comparison.
                                    if (avatarView.getTag() == tag)
                                    {
                                        loadedBitmap = data.getValue();
                                    }
                                    else
                                    {
                                        // ignore this loaded avatar. Another is coming.
                                        return null;
                                    }

                                    // loadedBitmap is null for an empty result. Then the default
                                    // avatar is shown.
                                    if (loadedBitmap == null)
                                    {
                                        avatarView.setImageResource(R.mipmap.profile_defaultavatar);
                                    }
                                    else
                                    {
                                        final Bitmap circleImageBitmap =
                                                Bitmap.createScaledBitmap(loadedBitmap, avatarDiameter, avatarDiameter, false);
                                        final RoundedBitmapDrawable circleImage = RoundedBitmapDrawableFactory.create(resources, circleImageBitmap);

                                        // The radius equals the full diameter, which is more than
                                        // half the side of the square image.
                                        circleImage.setCornerRadius(avatarDiameter);
                                        avatarView.setImageDrawable(circleImage);
                                    }
                                    return null;
                                }
                            },
                            imageRequest
                    );
                }
                catch (final llc.ufwa.data.exception.ConversionException ce)
                {
                    // A ConversionException while building or starting the load leaves the default
                    // avatar showing. The tag set above stays on the view.
                    logger.error("Unable to load user avatar image", ce);
                    showDefaultAvatar();
                }
            }
        }

        private void showDefaultAvatar()
        {
            avatarView.setImageResource(R.mipmap.profile_defaultavatar);
        }
    }
}
