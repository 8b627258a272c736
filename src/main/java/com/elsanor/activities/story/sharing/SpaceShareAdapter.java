/*
 * Drives the list on the share-to-space screen, with one row per space showing a cover image,
 * title, first admin and an on/off share toggle. The adapter owns the set of selected space ids
 * (the keys of selected). setSpaces replaces both the list and that set, and each row's holder, an
 * inner class, reads and flips the same map when tapped. A tap updates the map and the toggle icon
 * first and only then calls the add or remove callback with the space id, so a callback that calls
 * getSelectedSpaceIds already sees the change. Cover images load asynchronously and are applied
 * only if the row still expects that request.
 */
package com.elsanor.activities.story.sharing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.ImageRequest;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.PlaceholderDrawable;

import java.util.ArrayList;
import java.util.HashMap;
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

public class SpaceShareAdapter extends RecyclerView.Adapter {

    private static final Logger logger = LoggerFactory.getLogger(SpaceViewHolder.class);

    /**
     * Created once here and handed to every holder, so all rows share one main-looper executor and
     * one image-load provider.
     */
    private Executor executor = new MainLooperScheduler();
    private ExecutorProvider concurrencyManager = new ImageLoadExecutor();

    /**
     * Both stay null with the no-argument constructor, and then taps on a row change nothing.
     */
    private Callback<Void, String> addCallback = null;
    private Callback<Void, String> removeCallback = null;

    /**
     * Only the key set matters, and every value put is true. A key present means the story is
     * shared to that space.
     */
    private HashMap<String, Boolean> selected = new HashMap<String, Boolean>();
    /**
     * Null until setSpaces is called. Until then getItemCount reports zero, so no row is bound.
     */
    private List<StorehouseSpace> spaces = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSpaceViewHolder((BindableViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSpaceViewHolder(viewGroup, viewType);
    }

    public SpaceShareAdapter() {
    }

    public SpaceShareAdapter(Callback<Void, String> addCallback, Callback<Void, String> removeCallback) {
        this.addCallback = addCallback;
        this.removeCallback = removeCallback;
    }

    /**
     * Replaces the list and rebuilds the selection from selectedSpaces, and a null selectedSpaces
     * clears every selection. It does not notify the RecyclerView, so the caller must call
     * notifyDataSetChanged afterwards, as showSpaces in the activity does. The list is kept by
     * reference.
     */
    public void setSpaces(List<StorehouseSpace> spaces, List<String> selectedSpaces) {
        this.spaces = spaces;
        selected.clear();
        if (selectedSpaces != null) {
            for (String spaceId : selectedSpaces) {
                selected.put(spaceId, true);
            }
        }
    }

    /**
     * Returns a fresh list, so callers may change it without touching the adapter. Its order
     * follows HashMap iteration, not the order of spaces.
     */
    public List<String> getSelectedSpaceIds() {
        List<String> spaceIds = new ArrayList<>();
        spaceIds.addAll(selected.keySet());
        return spaceIds;
    }

    @Override
    public int getItemCount() {
        if (spaces == null) {
            return 0;
        } else {
            return spaces.size();
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. viewType is
     * not used, since every row has the same layout.
     */
    public BindableViewHolder createSpaceViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        BindableViewHolder viewHolder = new SpaceViewHolder(inflater.inflate(R.layout.viewholder_share_to_space_item, viewGroup, false), executor, concurrencyManager, addCallback, removeCallback);
        return viewHolder;
    }

    public void bindSpaceViewHolder(BindableViewHolder bindableViewHolder, int index) {
        // RecyclerView passes an index below getItemCount, that is below spaces.size().
        bindableViewHolder.bind(spaces.get(index));
    }

    /**
     * A non-static inner class, so it reads and writes the adapter's selected map directly.
     * Holders are reused across positions, which is why bindSpace resets every view on each bind.
     */
    private final class SpaceViewHolder extends BindableViewHolder {

        /**
         * Overwritten by the constructor with the adapter's shared instances.
         */
        private Executor executor = new MainLooperScheduler();
        private ExecutorProvider concurrencyManager = new ImageLoadExecutor();

        private Callback<Void, String> addCallback = null;
        private Callback<Void, String> removeCallback = null;

        /**
         * The space last bound. showDefaultImage reads its ID to build the placeholder.
         */
        private StorehouseSpace space = null;

        private ImageView coverImage = null;
        private TextView titleText = null;
        private TextView ownerText = null;
        private ImageView shareButton = null;

        public SpaceViewHolder(View view, Executor executor, ExecutorProvider concurrencyManager, Callback<Void, String> addCallback, Callback<Void, String> removeCallback) {
            super(view);
            this.executor = executor;
            this.concurrencyManager = concurrencyManager;
            this.addCallback = addCallback;
            this.removeCallback = removeCallback;
            coverImage = (ImageView) view.findViewById(R.id.viewholder_shareToSpace_spaceCoverImage);
            titleText = (TextView) view.findViewById(R.id.viewholder_shareToSpace_spaceTitle);
            ownerText = (TextView) view.findViewById(R.id.viewholder_shareToSpace_spaceOwner);
            shareButton = (ImageView) view.findViewById(R.id.viewholder_shareToSpace_shareButton);
        }

        @Override
        public void bind(Object obj) {
            bindSpace((StorehouseSpace) obj);
        }

        public void bindSpace(final StorehouseSpace boundSpace) {
            space = boundSpace;

            titleText.setText(space.getTitle());

            // Show the first admin as the owner
            if (space.getAdminsCount() > 0) {
                StorehouseUser owner = space.getAdmins().get(0);
                ownerText.setText(owner.getFullName());
                ownerText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's layout the same whether or not an
                // owner is shown.
                ownerText.setVisibility(View.INVISIBLE);
            }

            loadSpaceImage(space.getCoverImageURL());

            // The icon has to be set on every bind, because a reused holder may still show the
            // state of the space it held before.
            if (selected.containsKey(space.getID())) {
                shareButton.setImageResource(R.mipmap.button_addtospace_on);
            } else {
                shareButton.setImageResource(R.mipmap.button_addtospace_off);
            }

            // The listener is replaced on each bind and captures boundSpace, so a tap always acts
            // on the space the row currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String spaceId = boundSpace.getID();
                    // The map and the icon change before the callback runs. If the callback for
                    // that direction is null, the tap is ignored and nothing changes.
                    if (selected.containsKey(spaceId)) {
                        if (removeCallback != null) {
                            selected.remove(spaceId);
                            shareButton.setImageResource(R.mipmap.button_addtospace_off);
                            removeCallback.call(spaceId);
                        }
                    } else {
                        if (addCallback != null) {
                            selected.put(spaceId, true);
                            shareButton.setImageResource(R.mipmap.button_addtospace_on);
                            addCallback.call(spaceId);
                        }
                    }
                }
            });
        }

        /**
         * A blank path, a load error or an empty result ends in the placeholder; a superseded
         * request leaves the view untouched.
         */
        private void loadSpaceImage(final String imagePathToUse) {
            if ((imagePathToUse != null) && (!TextUtils.isEmpty(imagePathToUse.trim()))) {
                try {
                    // Clear the current cover image
                    coverImage.setImageDrawable(null);

                    // Unique per request: the current millis followed by the path, so 123 and
                    // "a.jpg" give "123a.jpg". The callback compares by reference, so a later
                    // request with an equal string still counts as a different one.
                    final String tag = System.currentTimeMillis() + imagePathToUse;
                    coverImage.setTag(tag);

                    final Resources resources = itemView.getResources();
                    // Read on the calling thread and captured as finals for use inside the load
                    // callback.
                    final int cornerRadius = resources.getDimensionPixelSize(R.dimen.spaces_storyList_itemRoundedCornerRadius);
                    final int coverImageSize = resources.getDimensionPixelSize(R.dimen.spaces_share_coverImageSize);
                    AsyncImageLoader.load(executor, StorehouseApplication.getServiceLocator().getImageLoader(), concurrencyManager, new Callback() {
                        @Override
                        public Object call(Object o) {
                            ResourceResult<Bitmap> result = (ResourceResult<Bitmap>) o;
                            // Reference comparison on the per-request tag string: a result for an
                            // older request is ignored.
                            if (coverImage.getTag() != tag) {
                                return null;
                            }
                            Bitmap bitmap = result.getValue();
                            if (bitmap == null) {
                                showDefaultImage();
                            } else {
                                // Scaled without filtering to a square coverImageSize on each
                                // side, then given rounded corners.
                                Bitmap resampledBitmap = Bitmap.createScaledBitmap(bitmap, coverImageSize, coverImageSize, false);
                                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(resources, resampledBitmap);
                                dr.setCornerRadius(cornerRadius);
                                coverImage.setImageDrawable(dr);
                            }
                            return null;
                        }
                    }, new ImageRequest(coverImageSize, coverImageSize, imagePathToUse, false));
                } catch (ConversionException ce) {
                    showDefaultImage();
                    logger.error("Unable to load space cover image", ce);
                }
            } else {
                // Clearing the tag makes any load still pending for the previously bound space
                // fail the tag check, so it cannot overwrite the placeholder.
                coverImage.setTag(null);
                showDefaultImage();
            }
        }

        /**
         * The placeholder is generated from the space id and uses the same corner radius as loaded
         * covers.
         */
        private void showDefaultImage() {
            // Show the placeholder drawable for this space
            Resources resources = itemView.getResources();
            int cornerRadius = resources.getDimensionPixelSize(R.dimen.spaces_storyList_itemRoundedCornerRadius);
            PlaceholderDrawable drawable = PlaceholderDrawable.create(itemView.getContext(), space.getID());
            drawable.setCornerRadius(cornerRadius);
            coverImage.setImageDrawable(drawable);
        }

    }

}
