/*
 * Shows one space as a tappable list row: the trimmed title, the admin names as a sentence, an
 * unread marker and a rounded cover image that loads asynchronously. A tap opens
 * SpacesTimelineActivity for that space. bindSpace fills the row and starts a cover load only when
 * the view's URL tag differs from the new URL. loadCoverImage stamps the view with a per-load tag
 * so that callbacks from older loads are dropped. A blank URL, a null bitmap or a
 * ConversionException while building the request falls back to a placeholder drawable built from
 * the space ID.
 */
package com.elsanor.activities.spaces.holders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.spaces.SpacesTimelineActivity;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.util.Size;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.view.ImageUtils;
import com.elsanor.view.PlaceholderDrawable;

import java.util.List;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceListItemHolder extends BindableViewHolder implements View.OnClickListener {
    private static final Logger logger = LoggerFactory.getLogger(SpaceListItemHolder.class) ;

    private final ActivityScope taskExecutor;
    /**
     * Per-holder executor handed to every cover load this row starts.
     */
    private final ImageLoadExecutor asyncTasks = new ImageLoadExecutor() ;

    /**
     * Handle of the cover load in flight, or null when there is none; it is cancelled before a new
     * load and on detach.
     */
    private LoadHandle coverRequest = null ;

    private StorehouseSpace space = null ;
    /**
     * Target size for cover bitmaps, filled once in the constructor: x is the display width and y
     * is the row height from resources.
     */
    Point imageSize = new Point() ;

    private ImageView backgroundImage = null ;
    private TextView titleView = null ;
    private TextView authorView = null ;
    private View unreadView = null ;

    public SpaceListItemHolder(ActivityScope taskExecutor, View view) {
        super(view);
        this.taskExecutor = taskExecutor;

        backgroundImage = (ImageView) view.findViewById(R.id.viewHolder_spacesList_backgroundImage) ;
        titleView = (TextView)view.findViewById(R.id.viewHolder_spacesList_title) ;
        authorView = (TextView)view.findViewById(R.id.viewHolder_spacesList_author) ;
        unreadView = view.findViewById(R.id.viewHolder_spacesList_unread) ;

        itemView.setOnClickListener(this) ;

        // The display size sets only the width, because the height is then replaced; for example,
        // a 1080x1920 screen with a 200 px row height gives a 1080x200 target.
        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE) ;
        Display display = wm.getDefaultDisplay() ;
        display.getSize(imageSize) ;
        Resources r = view.getResources() ;
        imageSize.y = r.getDimensionPixelSize(R.dimen.spaces_list_itemHeight) ;
    }

    public void bindSpace(StorehouseSpace space) {

        this.space = space ;

        titleView.setText(getSpaceTitle(space));
        authorView.setText(getAdminNames(space));

        // isUnreadCount() is compared as a number: any positive value shows the marker, and
        // otherwise GONE hides it without reserving space.
        int unreadVisibility = space.isUnreadCount() > 0 ? View.VISIBLE : View.GONE ;
        unreadView.setVisibility(unreadVisibility);


        //Clear any in-progress requests since we are loading a new cover.
        if(coverRequest != null) {
            coverRequest.cancel();
            coverRequest = null;
        }
        //load cover image
        String url = space.getCoverImageURL() ;

        // This keyed tag holds the URL a load was started for. clearCover resets it to null and a
        // blank URL never sets it, so a blank URL goes through loadCoverImage and shows the
        // placeholder on every bind.
        String loadingUrl = (String) backgroundImage.getTag(R.id.spaceListItem_backgroundImageUrl) ;

        //If we have already started loading the correct image, don't start loading it again. Otherwise do.
        if(loadingUrl == null || !loadingUrl.equals(url)) {
            clearCover();
            coverRequest = loadCoverImage(url);
        }
    }




    /**
     * Generic entry point from the recycler; the object must be a StorehouseSpace or the cast
     * throws ClassCastException.
     */
    @Override
    public void bind(Object object) {
        bindSpace((StorehouseSpace) object);
    }

    @Override
    public void onViewDetached() {
        //Clear out potentially-in-progress image loads.
        if(coverRequest != null) {
            coverRequest.cancel();
            coverRequest = null;
        }
        // Clearing the URL key means that rebinding the same space after reattaching starts a
        // fresh load.
        clearCover();
        super.onViewDetached() ;
    }

    @Override
    public void onClick(View view) {
        Context context = itemView.getContext();

        // Relies on bindSpace having stored a space; the timeline screen receives both the ID and
        // the whole space under these two extra keys.
        Intent intent = new Intent(context, SpacesTimelineActivity.class);
        intent.putExtra("intent-extra-spaceId", space.getID());
        intent.putExtra("intent-extra-spaceData", space);

        context.startActivity(intent);

    }

    /**
     * A null space or a null or empty title gives ""; otherwise the title is trimmed, so "  Trip "
     * becomes "Trip".
     */
    private String getSpaceTitle(StorehouseSpace space) {
        String title = null;

        if(space == null) {
            return "" ;
        }

        title = space.getTitle();

        if(title == null || TextUtils.isEmpty(title)) {
            title = "";
        }
        else {
            title = title.trim();
        }

        return title ;
    }

    /**
     * Joins the admins' full names with ", " and puts ", and " before the last name, so [A, B, C]
     * gives "A, B, and C". Because index 1 is also the last index, two admins give "A, and B". One
     * admin gives just that name, and a null space or a null or empty list gives "".
     */
    public static String getAdminNames(StorehouseSpace space) {
        String admins = "" ;

        if(space == null) {
            return admins;
        }

        List<StorehouseUser> users = space.getAdmins() ;

        if(users == null || users.isEmpty()) {

        }
        else if(users.size() == 1) {
            admins = users.get(0).getFullName() ;
        }
        else if(users.size() > 1) {
            StringBuilder builder = new StringBuilder();
            final int COUNT = users.size();
            final int LAST_INDEX = COUNT - 1;

            for (int i = 0; i <= LAST_INDEX; i++) {

                if (i == LAST_INDEX) {
                    builder.append(", and ");
                } else if (i != 0) {
                    builder.append(", ");
                }
                builder.append(users.get(i).getFullName());
            }
            admins = builder.toString();
        }
        return admins ;
    }

    /**
     * Returns the load handle, or null when the URL is null, empty or whitespace (the placeholder
     * is shown instead) or when ConversionException is thrown.
     */
    private LoadHandle loadCoverImage(String url) {
        LoadHandle request = null;

        if(url == null || TextUtils.isEmpty(url.trim())) {
            showDefaultCover();
        }
        else {
            // Millisecond time plus the URL makes a fresh String object for each load. The
            // callback compares it by reference (==), so even a reload of the same URL invalidates
            // earlier callbacks.
            final String tag = String.valueOf(System.currentTimeMillis()) + url ;
            backgroundImage.setTag(tag);
            backgroundImage.setTag(R.id.spaceListItem_backgroundImageUrl,url);
            try {

                Resources r = itemView.getResources() ;
                final int radius = r.getDimensionPixelSize(R.dimen.spaces_list_itemRoundedCornerRadius) ;

                request = AsyncImageLoader.load(taskExecutor,
                        StorehouseApplication.getServiceLocator().getImageLoader(),
                        asyncTasks,
                        new Callback() {
                            @Override
                            public Object call(Object object) {
                                ResourceResult<Bitmap> result = (ResourceResult<Bitmap>) object ;


                                // Ignore results of a load that was superseded by a newer one.
                                if(backgroundImage.getTag() == tag) {
                                    Bitmap src = result.getValue() ;

                                    if(src == null) {
                                        showDefaultCover() ;
                                        return null;
                                    }

                                    // Source and target become Size objects, and the offset
                                    // computed from the anchor (0.5, 0.5) at zoom 1.0 goes to
                                    // zoomBitmap along with the target width and height. The
                                    // result gets the same corner radius as the placeholder.
                                    Size targetSize = new Size(imageSize.x, imageSize.y) ;
                                    Size sourceSize = new Size(src.getWidth(), src.getHeight()) ;
                                    Size scaledSize = ImageUtils.computeNeededSize(sourceSize, targetSize) ;
                                    // Fully qualified because android.graphics.Point is imported
                                    // for imageSize.
                                    com.elsanor.core.util.Point anchorPoint = new com.elsanor.core.util.Point(0.5, 0.5) ;

                                    com.elsanor.core.util.Point offset = ImageUtils.computeZoomOrigin(anchorPoint, 1.0, scaledSize, targetSize);
                                    Bitmap b = ImageUtils.zoomBitmap((float)offset.getX(), (float)offset.getY(), 1.0f, (int)targetSize.getWidth(), (int)targetSize.getHeight(), src) ;


                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(r, b) ;
                                    dr.setCornerRadius(radius);

                                    backgroundImage.setImageDrawable(dr);
                                }
                                return null ;
                            }
                        },
                        SizedImageRequest.create(itemView.getContext(), url, false)
                        );
            } catch (ConversionException e) {

                // Shows the placeholder only if no newer load has replaced this load's tag; the
                // method then returns null, which leaves coverRequest null.
                if(tag == backgroundImage.getTag()) {
                    showDefaultCover();
                }
                logger.error("Unable to load space cover image", e);
            }
        }

        return request ;
    }



    /**
     * Reads the bound space's ID, so bindSpace must have stored a space first; the corner radius
     * matches loaded covers.
     */
    private void showDefaultCover() {

        Resources r = itemView.getResources() ;
        PlaceholderDrawable dr = PlaceholderDrawable.create(itemView.getContext(), space.getID()) ;

        dr.setCornerRadius(r.getDimensionPixelSize(R.dimen.spaces_list_itemRoundedCornerRadius)) ;

        backgroundImage.setImageDrawable(dr);
    }

    /**
     * Resets only the drawable and the URL key and leaves the per-load default tag as it is; the
     * cleared key forces the next bind to reload.
     */
    private void clearCover() {
        backgroundImage.setImageDrawable(null);
        backgroundImage.setTag(R.id.spaceListItem_backgroundImageUrl,null);
    }

}
