/*
 * Feeds a RecyclerView with pending space invites: one row per invite, or a single placeholder row
 * when the list is set but empty. The adapter derives row count and view types from the list given
 * to setInvites. It creates either an invite row or an empty-list row, and binds only invite rows.
 * Each invite row fills its inviter line, space title, owner name and cover image; the cover loads
 * asynchronously and is applied only if the row still waits for that same load. Join and delete
 * callbacks given to the constructor go to every invite row, which calls them with the invite's
 * space when its button is clicked.
 */
package com.elsanor.activities.notifications.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.di.ImageRequest;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.PlaceholderDrawable;

import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter for the rows of the invites list.
 */
public class InvitesAdapter extends RecyclerView.Adapter
{
    /**
     * Executor handed to every invite row and passed as the first argument of
     * AsyncImageLoader.load; one instance is shared by all rows of this adapter.
     */
    private final Executor executor = new MainLooperScheduler();
    /**
     * Image queue shared by all invite rows, each of which receives it as the ExecutorProvider for
     * its cover loads.
     */
    private final ImageLoadExecutor imageExecutor = new ImageLoadExecutor();

    /**
     * Stays null when the no-argument constructor is used, in which case invite rows never attach
     * a join or delete click listener.
     */
    private Callback<Void, StorehouseSpace> joinCallback = null;
    private Callback<Void, StorehouseSpace> deleteCallback = null;
    /**
     * Null until setInvites is called; while null the adapter reports zero rows, so
     * getItemViewType and bindViewHolder are never asked for a position and read the list without
     * a null check.
     */
    List<StorehouseSpaceInvite> invites = null;

    @Override
    public int getItemViewType(int position)
    {
        // An empty list yields a single row, and that row uses the empty-list layout; any other
        // size maps every position to an invite row.
        if (invites.size() == 0)
            return VIEW_TYPE_EMPTY_LIST;
        else
            return VIEW_TYPE_INVITE_ITEM;
    }

    @Override
    public int getItemCount()
    {
        int count = 0;

        if (invites == null)
            count = 0;
        else
        {
            count = invites.size();
            if (count == 0)
                count = 1; // force empty list cell
        }

        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindViewHolder((BindableViewHolder)holder, position);
    }

    /**
     * Only invite rows are bound; the empty-list row has no data, so invites.get(0) is never
     * reached for an empty list.
     */
    protected void bindViewHolder(BindableViewHolder holder, int position)
    {
        if (getItemViewType(position) == VIEW_TYPE_INVITE_ITEM)
            holder.bind(invites.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createBindableViewHolder(parent, viewType);
    }

    /**
     * The callbacks are read at creation, so each row keeps the join and delete callbacks the
     * adapter held when the row was built; unknown view types fall back to an invite row.
     */
    protected BindableViewHolder createBindableViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BindableViewHolder vh = null;
        switch(viewType)
        {
            case VIEW_TYPE_EMPTY_LIST:
                vh = new EmptyInvitesViewHolder(
                        inflater.inflate(R.layout.viewholder_notifications_invite_empty_list, parent, false));
                break;
            case VIEW_TYPE_INVITE_ITEM:
            default:
                vh = new InviteViewHolder(
                        inflater.inflate(R.layout.viewholder_notifications_invite_item, parent, false),
                        executor,
                        imageExecutor,
                        joinCallback,
                        deleteCallback
                );
                break;
        }
        return vh;
    }

    public InvitesAdapter()
    {
        super();
    }

    public InvitesAdapter(
            Callback<Void, StorehouseSpace> joinCallback,
            Callback<Void, StorehouseSpace> deleteCallback)
    {
        super();
        this.joinCallback = joinCallback;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Replaces the list reference without calling any notify method, so the RecyclerView shows the
     * new invites only after the caller notifies the adapter; the list is kept rather than copied,
     * so later changes to it reach the next bind.
     */
    public void setInvites(List<StorehouseSpaceInvite> invites)
    {
        this.invites = invites;
    }



    /////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////////////////////////

    private static final int VIEW_TYPE_INVITE_ITEM = 0;
    private static final int VIEW_TYPE_EMPTY_LIST = 1;



    /**
     * A ViewHolder for an invite row.
     */
    public static class InviteViewHolder extends BindableViewHolder<StorehouseSpaceInvite>
    {
        private static final Logger logger = LoggerFactory.getLogger(InviteViewHolder.class);

        private final Executor executor;
        private final ExecutorProvider imageQueue;
        private final Callback<Void, StorehouseSpace> joinCallback;
        private final Callback<Void, StorehouseSpace> deleteCallback;

        /**
         * The invite last bound to this row; showDefaultCover reads its space ID, so it must be
         * set before any cover is shown.
         */
        private StorehouseSpaceInvite invite = null;
        private ImageView spaceImage = null;
        private TextView invitedByView = null;
        private TextView spaceTitleView = null;
        private TextView spaceOwnerView = null;
        private View joinButton = null;
        private View deleteButton = null;

        /**
         * Looks up the child views once, so binding a recycled row only changes their contents.
         */
        public InviteViewHolder(
                View itemView,
                Executor executor,
                ExecutorProvider imageQueue,
                Callback<Void, StorehouseSpace> joinCallback,
                Callback<Void, StorehouseSpace> deleteCallback)
        {
            super(itemView);
            this.executor = executor;
            this.imageQueue = imageQueue;
            this.joinCallback = joinCallback;
            this.deleteCallback = deleteCallback;

            spaceImage = (ImageView)itemView.findViewById(R.id.viewholder_notificationsInvite_spaceImage);
            invitedByView = (TextView)itemView.findViewById(R.id.viewholder_notificationsInvite_invitedBy);
            spaceTitleView = (TextView)itemView.findViewById(R.id.viewholder_notificationsInvite_spaceTitle);
            spaceOwnerView = (TextView)itemView.findViewById(R.id.viewholder_notificationsInvite_spaceOwner);
            joinButton = itemView.findViewById(R.id.viewholder_notificationsInvite_joinSpaceButton);
            deleteButton = itemView.findViewById(R.id.viewholder_notificationsInvite_deleteInviteButton);
        }

        @Override
        public void bind(StorehouseSpaceInvite invite)
        {
            bindInvite(invite);
        }

        public void bindInvite(final StorehouseSpaceInvite invite)
        {
            // Stored first because showDefaultCover, reached from both branches below, picks the
            // placeholder from this invite's space.
            this.invite = invite;

            String inviter = formatInviters(invite.getInviters());
            invitedByView.setText(inviter);

            final StorehouseSpace space = invite.getSpace();
            // Without a space the title and owner are blanked, so a recycled row does not keep the
            // previous invite's text, and the cover falls back to the fixed default background.
            if (space == null)
            {
                spaceTitleView.setText("");
                spaceOwnerView.setText("");
                showDefaultCover();
            }
            else
            {
                spaceTitleView.setText(space.getTitle());
                spaceOwnerView.setText(ownerName(space));
                loadCoverImage(space.getCoverImageURL());
            }

            // only add this when bound and have a callback
            if (joinCallback != null)
            {
                // The listener reads invite.getSpace() when clicked, so the callback receives the
                // space of the invite bound at that time, which may be null; each later bind
                // replaces this listener.
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        joinCallback.call(invite.getSpace());
                    }
                });
            }
            // only add this when bound and have a callback
            if (deleteCallback != null)
            {
                // Like the join listener, this one is replaced on every bind and passes the
                // possibly null space of the bound invite.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        deleteCallback.call(invite.getSpace());
                    }
                });
            }
        }

        /**
         * Picks one of four string resources by inviter count, with a null list counting as zero;
         * for example, five inviters give the first two full names plus the number 3 for the rest.
         */
        private String formatInviters(List<StorehouseUser> inviters)
        {
            String formatted = "";

            int inviterCount = inviters == null ? 0 : inviters.size();

            Resources resources = itemView.getResources();
            switch (inviterCount)
            {
                case 0:
                    formatted = resources.getString(R.string.notifications_invites_invitedBy_zero);
                    break;
                case 1:
                    formatted = String.format(
                            resources.getString(R.string.notifications_invites_invitedBy_one),
                            inviters.get(0).getFullName());
                    break;
                case 2:
                    formatted = String.format(
                            resources.getString(R.string.notifications_invites_invitedBy_two),
                            inviters.get(0).getFullName(),
                            inviters.get(1).getFullName());
                    break;
                // Three or more inviters: the format gets two names and the remaining count, so
                // three inviters give a count of 1.
                default:
                    formatted = String.format(
                            resources.getString(R.string.notifications_invites_invitedBy_other),
                            inviters.get(0).getFullName(),
                            inviters.get(1).getFullName(),
                            inviterCount - 2);
                    break;
            }

            return formatted;
        }

        private void loadCoverImage(final String coverUrl)
        {
            // An empty or blank URL clears the tag, so any load still in flight for this row is
            // ignored, and then shows the placeholder.
            if ((coverUrl == null) || TextUtils.isEmpty(coverUrl.trim()))
            {
                spaceImage.setTag(null);
                showDefaultCover();
            }
            else
            {
                try
                {
                    // the tag marks which load this view is still waiting for
                    final String tag = System.currentTimeMillis() + coverUrl;
                    // The tag joins the current time in milliseconds with the URL, and the
                    // callback compares it by reference. Only the String object created in this
                    // call matches, so a later bind that sets a new tag or null causes this result
                    // to be dropped.
                    spaceImage.setTag(tag);

                    // The screen size in pixels is sent as the requested image size in the
                    // ImageRequest below.
                    Point screenSize = new Point();
                    WindowManager wm = (WindowManager)itemView
                            .getContext()
                            .getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getSize(screenSize);

                    final Resources resources = itemView.getResources();
                    final int roundedCornerPixels = resources.getDimensionPixelSize(R.dimen.spaces_list_itemRoundedCornerRadius);

                    // The result callback runs later, possibly after this row has been rebound to
                    // another invite, which is why it checks the tag first.
                    AsyncImageLoader.load(executor, StorehouseApplication.getServiceLocator().getImageLoader(), imageQueue,
                            new Callback<Void, ResourceResult<Bitmap>>() {
                                @Override
                                public Void call(ResourceResult<Bitmap> imageResult)
                                {
                                    // A newer load or a blank URL has replaced the tag, so this
                                    // result belongs to an earlier bind and is discarded.
                                    if (spaceImage.getTag() != tag)
                                        return null;
                                    Bitmap bitmap = imageResult.getValue();

                                    // A missing bitmap falls back to the placeholder for the
                                    // invite currently bound.
                                    if (bitmap == null)
                                        showDefaultCover();
                                    else
                                        spaceImage.setImageBitmap(bitmap);

                                    return null;
                                }
                            }, new ImageRequest(screenSize.x, screenSize.y, coverUrl, false));

                } catch (ConversionException e)
                {
                    // A ConversionException thrown while starting the load shows the placeholder
                    // and logs the error instead of propagating.
                    showDefaultCover();
                    logger.error("Unable to load space cover image", e);
                }
            }
        }

        /**
         * With a space ID the placeholder drawable is built from that ID; with no invite, no space
         * or no ID the fixed default background resource is used.
         */
        private void showDefaultCover()
        {
            String spaceID = null;

            if (this.invite != null)
            {
                StorehouseSpace space = this.invite.getSpace();
                if (space != null)
                    spaceID = space.getID();
            }

            if (spaceID != null)
            {
                PlaceholderDrawable drawable = PlaceholderDrawable.create(itemView.getContext(), spaceID);
                spaceImage.setImageDrawable(drawable);
            }
            else
                spaceImage.setImageResource(R.mipmap.profile_defaultbg);
        }
    }



    /**
     * A ViewHolder for the empty invites list.
     */
    public static class EmptyInvitesViewHolder extends BindableViewHolder<StorehouseSpaceInvite>
    {
        /**
         * bindViewHolder never calls this for the empty row, and it does nothing either way.
         */
        @Override
        public void bind(StorehouseSpaceInvite invite)
        {
            bindInvite(invite);
        }

        public void bindInvite(final StorehouseSpaceInvite invite)
        {
        }

        public EmptyInvitesViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Returns the full name of the first entry in the space's admin list, cast to StorehouseUser,
     * or an empty string for a null space or one reporting zero admins.
     */
    protected static String ownerName(StorehouseSpace space)
    {
        if (space == null || space.getAdminsCount() == 0) return "";
        StorehouseUser owner = (StorehouseUser)space.getAdmins().get(0);
        return owner.getFullName();
    }

}
