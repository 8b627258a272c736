/*
 * Builds the add-friends screen: rows that open username search, contact import and the added-me
 * list, two invite buttons, and a profile cover image behind them. setUpPresenters inflates the
 * layout, wires every row, creates the single-thread invite executor and the AddFriendsCallback,
 * then enqueues a ProfileActivity.ProfileLoader and an AppCountsLoader. The callback is the view
 * returned from getViews, and AppCountsLoader casts the view it receives to AddFriendsCallback
 * before calling showAppCounts. Each invite tap takes a loading token from the task runner, does
 * its work on the invite executor and releases the token in a finally block; onDestroy shuts that
 * executor down. onResume enqueues another AppCountsLoader, so the added-me indicator is fetched
 * again whenever the screen comes back.
 */
package com.elsanor.activities.addfriends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.addcontacts.AddFromContactsActivity;
import com.elsanor.activities.addedme.AddedMeActivity;
import com.elsanor.activities.profile.ProfileActivity;
import com.elsanor.activities.searchusers.SearchUsersActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;
import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFriendsActivity extends BaseActivity<AddFriendsCallback>
{
    private static final Logger logger = LoggerFactory.getLogger(AddFriendsActivity.class);

    /**
     * Built in setUpPresenters and handed out by getViews; it applies the cover image and the
     * added-me indicator, and its exit closes the screen.
     */
    private AddFriendsCallback callback;
    /**
     * Cover image view; its tag holds the key of the newest image request, so results from older
     * loads can be told apart and ignored.
     */
    private ImageView profileBackground;
    /**
     * Drawn over the cover image and hidden whenever the default background is shown.
     */
    private View profileOverlay;
    /**
     * Group passed to each AsyncImageLoader.load call made from onUserLoaded.
     */
    private ImageLoadExecutor imageRequestGroup = new ImageLoadExecutor();
    /**
     * Runs invite work one task at a time off the UI thread; it is replaced if setUpPresenters
     * runs again and is shut down in onDestroy.
     */
    private ExecutorService inviteExecutor;
    
    
    @Override
    protected Set<Binding<?>> getTasks()
    {
        // No bindings; a fresh empty set is returned on each call.
        return new HashSet<Binding<?>>();
    }

    @Override
    protected Set<Display2> getViews()
    {
        // One-element set holding the callback assigned in setUpPresenters.
        Set<Display2> tempViews = new HashSet<Display2>();
        tempViews.add(callback);
        return tempViews;
    }

    @Override
    protected Class getControllerClass()
    {
        return AddFriendsCallback.class;
    }
    
    /**
     * Wires one menu row: the listener goes on the row itself, and the row must contain children
     * with ids title and image, which receive the given text and icon resources; a missing child
     * makes the cast lookup return null and the setter throw.
     */
    private void setupMenuItem(int permAddActivityButtonId, int titleRes, int imageRes, View.OnClickListener onClickListener)
    {
        View permAddActivityButton = findViewById(permAddActivityButtonId);
        permAddActivityButton.setOnClickListener(onClickListener);
        TextView titleView = (TextView) permAddActivityButton.findViewById(R.id.title);
        ImageView imgView = (ImageView) permAddActivityButton.findViewById(R.id.image);
        imgView.setImageResource(imageRes);
        titleView.setText(titleRes);
    }
    

    @Override
    protected void setUpPresenters()
    {
        StorehouseApplication.getServiceLocator();

        setContentView(R.layout.activity_add_friends);
        
        // These lookups need the layout set just above; before setContentView they return null.
        profileBackground = (ImageView) findViewById(R.id.common_profile_background_view);
        profileOverlay = (View) findViewById(R.id.common_profile_background_overlay);
        
        // Each of the three rows only starts its target activity, with no extras and no result
        // expected.
        setupMenuItem(R.id.search_by_username, R.string.add_by_username, R.mipmap.ic_username, new View.OnClickListener()
        {
            @Override
            public void onClick (View v) 
            {
                Intent intent = new Intent(AddFriendsActivity.this, SearchUsersActivity.class);
                startActivity (intent);
            }
        });
        setupMenuItem(R.id.search_contacts, R.string.add_from_contacts, R.mipmap.ic_contacts, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(AddFriendsActivity.this, AddFromContactsActivity.class));
            }
        });
        setupMenuItem(R.id.added_me, R.string.added_me, R.mipmap.ic_addedme, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(AddFriendsActivity.this, AddedMeActivity.class);
                startActivity(intent);
            }
        });
        // Shuts down any executor left from an earlier call, so only one invite executor stays
        // live; tasks it already queued still run.
        if (inviteExecutor != null)
        {
            inviteExecutor.shutdown();
        }
        inviteExecutor = Executors.newSingleThreadExecutor();
        // The listeners capture this local rather than the field, so each keeps using the executor
        // that existed when it was created.
        final Executor executor = inviteExecutor;
        findViewById(R.id.invite_via_email).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The token is taken on the UI thread before the task is queued, so loading starts
                // at the tap; the finally block ends it whether the task returns early, throws or
                // completes.
                final String token = StorehouseApplication.getServiceLocator().getTaskRunner().beginLoading();
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
                            // Without a persisted session there is no username to put in the
                            // invite, so the screen is closed; the finally block still ends the
                            // loading token.
                            if (session == null)
                            {
                                finish();
                                return;
                            }
        
                            // The mailto URI names no recipient and the subject is empty; the body
                            // is the email_invite_body string formatted with the current username.
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", "", null));
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.email_invite_body), session.getUser().getUsername()));
        
                            startActivity(Intent.createChooser(sendIntent, "Send email..."));
        
                        }
                        finally
                        {
                            StorehouseApplication.getServiceLocator().getTaskRunner().endLoading(token);
                        }
                    }
                });
            }
        });
        
        // Same flow as the email invite, but through an smsto URI: the same email_invite_body
        // string travels in the sms_body extra, and the chooser title comes from invite_via_text.
        findViewById(R.id.invite_via_text).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String token = StorehouseApplication.getServiceLocator().getTaskRunner().beginLoading();
                executor.execute(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        try
                        {
                            StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
                            if (session == null)
                            {
                                finish();
                                return;
                            }
        
                            Uri uri = Uri.fromParts("smsto", "", null);
                            String append = String.format(getString(R.string.email_invite_body), session.getUser().getUsername());
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                            sendIntent.putExtra("sms_body", append);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_via_text)));
        
                        }
                        finally
                        {
                            StorehouseApplication.getServiceLocator().getTaskRunner().endLoading(token);
                        }
                    }
                });
            }
        });
        
        // Anonymous view implementation; it reads and writes the views looked up above, so it
        // depends on the layout having been set first.
        callback = new AddFriendsCallback()
        {
            @Override
            public void onUserLoaded(StorehouseUser user)
            {
                StorehouseImage coverImage = user.getCoverImage();
                String url;
                // A missing image, a missing URL or a blank URL such as "  " all fall back to the
                // default background without starting a load.
                if (coverImage == null || (url = coverImage.getUrl()) == null || TextUtils.isEmpty(url.trim()))
                {
                    showDefaultBackground();
                }
                else
                {
                    try
                    {
                        // Key for this request, made of the current time plus the user text. The
                        // result callback compares it by reference, so only the String object from
                        // the latest request matches. If a second load starts before the first
                        // returns, the first callback sees a different tag and drops its bitmap.
                        final String tag = System.currentTimeMillis() + user.toString();
                        profileBackground.setTag(tag);
                        AsyncImageLoader.load(new ActivityScope(AddFriendsActivity.this),
                                StorehouseApplication.getServiceLocator().getImageLoader(),
                                imageRequestGroup,
                                new Callback<Object, ResourceResult<Bitmap>>()
                                {
                                    @Override
                                    public Object call(ResourceResult<Bitmap> result)
                                    {
                                        if (profileBackground.getTag() != tag)
                                        {
                                            return null;
                                        }
                                        // With no bitmap in the result the default background is
                                        // shown; a bitmap is set without changing the overlay's
                                        // visibility.
                                        if (result.getValue() != null)
                                        {
                                            profileBackground.setImageBitmap(result.getValue());

                                        }
                                        else
                                        {
                                            showDefaultBackground();
                                        }

                                        return null;
                                    }
                                },
                                SizedImageRequest.create(AddFriendsActivity.this, user.getCoverImage().getUrl(), true));

                    }
                    catch (ConversionException ex)
                    {
                        // A ConversionException while starting the load is logged and the default
                        // background is shown instead.
                        logger.error("ERROR:", ex);
                        showDefaultBackground();
                    }
                }
            }

            @Override
            public void showAppCounts(StorehouseAppCounts appCounts) 
            {
                View addedMeRow = findViewById(R.id.added_me);
                // If the row is not in the layout, the indicator update is skipped.
                if (addedMeRow != null) 
                {
                    View indicator = addedMeRow.findViewById(R.id.connectTypeRow_activityIndicator);
                    // The indicator shows only for a positive count: 3 new followers makes it
                    // visible, while 0 or less hides it.
                    if (appCounts.getNewFollowers() > 0)
                    {
                        indicator.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        indicator.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void exit()
            {
                finish();
            }
        };
        // Queued only after the callback is assigned, since getViews returns that callback.
        enqueueTask(new ProfileActivity.ProfileLoader());
        enqueueTask(new AppCountsLoader());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // shutdown accepts no new invite tasks, but a queued one still runs before the thread
        // ends.
        if (inviteExecutor != null)
        {
            inviteExecutor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fetches the counts again on every resume, so the added-me indicator picks up followers
        // gained while the screen was away.
        enqueueTask(new AppCountsLoader());
    }

    /**
     * A static class, so it holds no activity reference of its own; the view arrives through
     * onResult.
     */
    private static class AppCountsLoader implements ResultCallback
    {
        @Override
        public void onResult(Exitable view) 
        {
            // The view is cast to AddFriendsCallback, so enqueuing this loader where the view does
            // not implement it throws ClassCastException.
            loadAppCounts((AddFriendsCallback) view);
        }

        public AppCountsLoader() {}

        /**
         * The fetch runs on the shared upload queue, not the UI thread. On APIException the error
         * is only logged and showAppCounts is not called, so the indicator keeps its last state.
         */
        public void loadAppCounts (final AddFriendsCallback callback)
        {
            
             final MediaServices seviceLocator = StorehouseApplication.getServiceLocator();
             seviceLocator.getUploadQueue().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        StorehouseAppCounts appcounts = seviceLocator.getApi().fetchAppCounts();
                        callback.showAppCounts(appcounts);

                    }
                    catch (APIException ex)
                    {
                        logger.error ("Error: Unable to fetch app counts");
                    }
                }
            });
        }
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.screenTitle_addFriends);
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar)
    {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onAppNotReady() 
    {
        // While the app is not ready, the flash screen layout replaces this screen's layout.
        setContentView(R.layout.flash_screen);
    }

    /**
     * Fallback for every path that ends without a cover bitmap; it also hides the overlay.
     */
    private void showDefaultBackground()
    {
        profileOverlay.setVisibility(View.GONE);
        profileBackground.setImageResource(R.mipmap.profile_defaultbg);
    }
}
