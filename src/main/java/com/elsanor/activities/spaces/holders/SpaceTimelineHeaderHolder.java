/*
 * Fills a space's timeline header with its title, an optional summary, a pluralized member count
 * and the first admin's name and avatar. bindSpace sets the text views synchronously and hands the
 * avatar URL to loadAvatar. That method starts an asynchronous load whose callback crops the
 * bitmap square, scales it and rounds it. The avatar view's tag ties each callback to the load
 * that started it. A null space leaves every view unchanged.
 */
package com.elsanor.activities.spaces.holders;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.view.ImageUtils;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceTimelineHeaderHolder extends BindableViewHolder {
    private static final Logger logger = LoggerFactory.getLogger(SpaceTimelineHeaderHolder.class);

    private final ActivityScope taskExecutor;
    /**
     * Per-holder executor passed to each avatar load.
     */
    private final ImageLoadExecutor asyncTasks = new ImageLoadExecutor();

    private final TextView titleView;
    private final TextView ownerView;
    private final TextView descriptionView;
    private final TextView membersView;
    private final ImageView ownerAvatarView;

    /**
     * Recycler entry point; the object is cast to StorehouseSpace, so any other type throws
     * ClassCastException.
     */
    @Override
    public void bind(Object object) {
        bindSpace((StorehouseSpace)object);
    }

    public SpaceTimelineHeaderHolder(ActivityScope taskExecutor, View view) {
        super(view);

        this.taskExecutor = taskExecutor;

        titleView = (TextView) itemView.findViewById(R.id.viewHolder_spaces_timelineHeader_spaceTitle);
        ownerView = (TextView) itemView.findViewById(R.id.viewHolder_spaces_timelineHeader_spaceOwner);
        descriptionView = (TextView) itemView.findViewById(R.id.viewHolder_spaces_timelineHeader_spaceDescription);
        membersView = (TextView) itemView.findViewById(R.id.viewHolder_spaces_timelineHeader_spaceMembers);
        ownerAvatarView = (ImageView) itemView.findViewById(R.id.viewHolder_spaces_timelineHeader_spaceOwnerAvatar);
    }


    public void bindSpace(StorehouseSpace space) {
        if (space != null) {
            //bind space title.
            String title = space.getTitle();

            // A blank or whitespace-only title becomes "", but a non-blank title is shown
            // untrimmed, so "  Trip" keeps its leading spaces.
            if (title == null || TextUtils.isEmpty(title.trim())) {
                title = "";
            }

            titleView.setText(title);

            //bind space description. This might not exist. Hide view if string is empty.
            String description = space.getSummary();

            // A whitespace-only summary counts as missing; GONE removes the view from the layout
            // instead of leaving a gap.
            if (description == null || TextUtils.isEmpty(description.trim())) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            }

            //bind space members
            int members = space.getMemberCount();
            // The plural string is chosen by count and formatted unless the count is exactly 1;
            // for 0 or 5 it is formatted with the count, while for 1 it is shown unformatted.
            String tempMembers = itemView.getResources().getQuantityString(R.plurals.space_numMembers, members);

            if (members != 1) {
                tempMembers = String.format(tempMembers, members);
            }


            membersView.setText(tempMembers);

            //bind space author
            //Set default author in case load fails.
            String name = "";

            // Clearing the tag makes any avatar callback still pending from a previous bind fail
            // its identity check, so an earlier avatar cannot land on this header.
            ownerAvatarView.setTag(null);
            // A positive admin count is not enough on its own: the list must also be non-null
            // before index 0 is read, and otherwise the name stays "".
            if (space.getAdminsCount() > 0) {
                if (space.getAdmins() != null) {
                    //We will grab just the first admin.
                    StorehouseUser user = space.getAdmins().get(0);

                    name = user.getFullName();

                    StorehouseImage image = user.getAvatarImage();
                    if (image != null) {

                        loadAvatar(image.getUrl());
                    } else {
                        ownerAvatarView.setImageResource(R.mipmap.profile_defaultavatar);
                    }
                } else {
                    ownerAvatarView.setImageResource(R.mipmap.profile_defaultavatar);
                }
            } else {
                ownerAvatarView.setImageResource(R.mipmap.profile_defaultavatar);
            }

            //set name
            ownerView.setText(name);

        }
    }


    /**
     * Only a null URL is treated as missing, so an empty string still goes to the loader. The
     * handle from AsyncImageLoader.load is not kept, which means stale loads are filtered by the
     * tag check and not cancelled here.
     */
    private void loadAvatar(String url) {
        if(url == null) {
            ownerAvatarView.setImageResource(R.mipmap.profile_defaultavatar);
        }
        else {
            try {
                // A new String for each call, compared by reference in the callback, so each call
                // supersedes earlier ones even for the same URL.
                final String tag = System.currentTimeMillis() + url ;
                ownerAvatarView.setTag(tag);

                final Resources r = itemView.getResources();
                // One dimension serves as both the side length and the corner radius; for example,
                // 96 px gives a 96x96 bitmap with radius 96, more than half the side, so it is
                // rounded fully.
                final int size = r.getDimensionPixelSize(R.dimen.spaces_storyList_userAvatar_diameter) ;

                AsyncImageLoader.load(taskExecutor, StorehouseApplication.getServiceLocator().getImageLoader(),
                        asyncTasks,
                        new Callback() {
                            @Override
                            public Object call(Object object) {
                                ResourceResult<Bitmap> result = (ResourceResult<Bitmap>) object;

                                // Only a result from the latest load is prepared; otherwise the
                                // result is ignored.
                                Bitmap b = null;

                                if (ownerAvatarView.getTag() == tag) {
                                    b = ImageUtils.cropToSquare(result.getValue());
                                } else {
                                    return null;
                                }


                                // Reached only for the current load; a null from cropToSquare
                                // falls back to the default avatar.
                                if (b == null) {
                                    ownerAvatarView.setImageResource(R.mipmap.profile_defaultavatar);
                                } else {
                                    // Scaled without filtering (the last argument is false).
                                    b = Bitmap.createScaledBitmap(b, size, size, false);
                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(r, b);
                                    dr.setCornerRadius(size);
                                    ownerAvatarView.setImageDrawable(dr);
                                }

                                return null;
                            }
                        },
                        SizedImageRequest.createAvatar(itemView.getContext(), url)
                );

            } catch (ConversionException e) {
                // Unlike the cover load, there is no tag check here: the default avatar is shown
                // whenever building or starting the request throws.
                ownerAvatarView.setImageResource(R.mipmap.profile_defaultavatar);
                logger.error("Unable to load avatar image", e) ;
            }
        }
    }

}//end class
