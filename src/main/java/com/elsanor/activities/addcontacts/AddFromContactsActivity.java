/*
 * Lists the device's address-book contacts against app users so the current user can follow or
 * unfollow them. setUpPresenters builds the list, starts loading the cover image and enqueues
 * LoadContactsAction. That action reads the contacts on the upload queue, sends one toHashedMap
 * map per contact to findFriendsWithAddressBook, and passes the matched users and the unmatched
 * contacts to showContacts. Tapping a user in the adapter enqueues FollowAction, which changes the
 * follow state and then runs the same lookup again so the list shows the new state. API failures
 * reach showError as a short toast.
 */
package com.elsanor.activities.addcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.addcontacts.adapter.AddContactsAdapter;
import com.elsanor.activities.addcontacts.model.ContactEntry;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseContacts;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.di.MediaServices;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.threading.MainLooperScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.display.Display2;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFromContactsActivity extends BaseActivity<AddFromContactsView> implements AddFromContactsView {
    private static final Logger logger = LoggerFactory.getLogger(AddFromContactsActivity.class);
    /**
     * Passed with cancellation to AsyncImageLoader.load as the executor and the cancellation
     * provider for the cover-image load.
     */
    private final Executor mainThreadExecutor = new MainLooperScheduler();
    private final ExecutorProvider cancellation = new ImageLoadExecutor();
    private ImageView profileBackground = null;
    private View profileOverlay = null;
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private AddContactsAdapter adapter = null;

    /**
     * Returns no bindings; this screen's background work goes through enqueueTask instead.
     */
    @Override
    protected Set<Binding<?>> getTasks() {
        return new HashSet<>();
    }

    /**
     * The activity is the only display, so the actions' calls to showContacts and showError land
     * on this instance.
     */
    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<>();
        views.add(this);
        return views;
    }

    @Override
    protected Class getControllerClass() {
        return AddFromContactsView.class;
    }

    @Override
    protected void onAppNotReady() {
        setContentView(R.layout.flash_screen);
    }

    /**
     * The layout must be set before the findViewById calls. The adapter is attached before
     * LoadContactsAction is enqueued, so showContacts always finds an adapter to fill.
     */
    @Override
    protected void setUpPresenters() {
        setContentView(R.layout.activity_add_from_contacts);

        profileBackground = (ImageView) findViewById(R.id.common_profile_background_view);
        profileOverlay = findViewById(R.id.common_profile_background_overlay);

        recyclerView = (RecyclerView) findViewById(R.id.addFromContacts_recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter hands back the tapped StorehouseUser. The action asks for the opposite of
        // its current state: a followed user is unfollowed, any other user is followed.
        adapter = new AddContactsAdapter(new Callback() {
            @Override
            public Object call(Object o) {
                StorehouseUser user = (StorehouseUser) o;
                boolean follow = ! user.isFollowedByCurrentUser();
                enqueueTask(new FollowAction(getApp(), user.getID(), follow));
                return null;
            }
        });
        recyclerView.setAdapter(adapter);

        loadProfileBackground();

        enqueueTask(new LoadContactsAction(this));
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screenTitle_addFromContacts);
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void exit() {
        finish();
    }

    /**
     * Replaces the adapter's data and redraws the whole list. After a failed search, users arrives
     * as null and entries arrives unfiltered.
     */
    @Override
    public void showContacts(List<StorehouseUser> users, List<ContactEntry> entries) {
        adapter.setData(users, entries);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError(String error) {
        Toast.makeText(this, "Error [" + error + "]", Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the cover image from the user in the persisted session. A missing image or an empty
     * URL shows the default background and does not start a load.
     */
    private void loadProfileBackground() {
        StorehouseImage coverImage = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance().getUser().getCoverImage();
        if (coverImage == null) {
            showDefaultBackground();
        } else {
            String url = coverImage.getUrl();
            if (url == null || TextUtils.isEmpty(url)) {
                showDefaultBackground();
            } else {
                try {
                    // The millisecond time prefix makes each call build a new String instance. A
                    // later call replaces the view tag, so the identity check below drops any
                    // result from an earlier load.
                    final String tag = System.currentTimeMillis() + url;
                    profileBackground.setTag(tag);
                    getResources();
                    // The callback receives a ResourceResult; a null bitmap value also falls back
                    // to the default background.
                    AsyncImageLoader.load(
                            mainThreadExecutor,
                            StorehouseApplication.getServiceLocator().getImageLoader(),
                            cancellation,
                            new Callback<Void, ResourceResult<Bitmap>>() {
                                @Override
                                public Void call(ResourceResult<Bitmap> params) {
                                    Bitmap result;
                                    // Compares with == against this exact string instance. A stale
                                    // or superseded result is ignored.
                                    if (profileBackground.getTag() == tag) {
                                        result = params.getValue();
                                    } else {
                                        return null;
                                    }
                                    if (result == null) {
                                        showDefaultBackground();
                                    } else {
                                        profileBackground.setImageBitmap(result);
                                    }
                                    return null;
                                }
                            },
                            SizedImageRequest.create(this, url, true)
                    );
                } catch (ConversionException ce) {
                    logger.error("Unable to load user profile background image", ce);
                    showDefaultBackground();
                }
            }
        }
    }

    /**
     * Hides the overlay together with showing the bundled default image, so the overlay is shown
     * only when a cover image could be loaded.
     */
    private void showDefaultBackground() {
        profileOverlay.setVisibility(View.GONE);
        profileBackground.setImageResource(R.mipmap.profile_defaultbg);
    }

    /**
     * Builds one ContactEntry per row of the contacts table and keeps at most one phone number and
     * one email for each. Each contact costs up to two extra queries, one on the phone table and
     * one on the email table, both filtered by CONTACT_ID. An empty table returns an empty list.
     */
    private static List<ContactEntry> queryContacts(Context context) {
        List<ContactEntry> contacts = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() != 0) {
            // Counts rows in the order the cursor returns them and is passed into each
            // ContactEntry, before any sorting takes place.
            int idx = 0;
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                ContactEntry entry = new ContactEntry(id, name, idx);
                // HAS_PHONE_NUMBER is read as a string and parsed, and the phone table is queried
                // only when the value is positive. A contact with "0" gets no phone number.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    if (pCur.moveToNext()) {
                        // Only collect first phone
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        entry.addPhone(phoneNo);
                    }
                    pCur.close();
                }
                // The email table is queried for every contact, whether or not it has a phone
                // number.
                Cursor emailCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (emailCur.moveToNext()) {
                    // Only collect first email
                    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    entry.addEmail(email);
                }
                emailCur.close();
                contacts.add(entry);
                idx++;
            }
        }
        cur.close();
        return contacts;
    }

    /**
     * Produces one map per entry in the same order, so the maps follow the sorted contact list.
     */
    private static List<Map<String, Object>> toContactMaps(List<ContactEntry> contacts) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (ContactEntry entry : contacts) {
            maps.add(entry.toHashedMap());
        }
        return maps;
    }

    /**
     * Loads the contacts and matches them against app users off the calling thread. onResult casts
     * the controller it receives to AddFromContactsView and runs perform against it.
     */
    private static class LoadContactsAction implements ResultCallback {
        final Context context;

        @Override
        public void onResult(Exitable controller) {
            perform((AddFromContactsView) controller);
        }

        public LoadContactsAction(Context context) {
            // Keeps the application context, so the background query holds no reference to the
            // activity.
            this.context = context.getApplicationContext();
        }

        public void perform(final AddFromContactsView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // Every path through this run ends the loading task with the same id in the
                    // finally block below.
                    String taskId = services.getTaskRunner().beginLoading();
                    List<ContactEntry> contacts = queryContacts(context);
                    // Sorting uses ContactEntry's natural ordering before the maps are built, so
                    // the request and the list shown share one order.
                    Collections.sort(contacts);
                    List<Map<String,Object>> map = toContactMaps(contacts);
                    List<StorehouseUser> users = null;
                    try {
                        StorehouseContacts results = services.getApi().findFriendsWithAddressBook(map);
                        users = results.getUsers();

                        // Remove self if in the list
                        String loggedInUsername = services.getSessionRetriever().getSessionFromPersistance().getUser().getUsername();
                        // Scans from the end and removes only the first matching entry it meets,
                        // then stops. If no username matches, the list is left unchanged.
                        for (int i = users.size() - 1; i >= 0; i--) {
                            if (loggedInUsername.equals(users.get(i).getUsername())) {
                                users.remove(i);
                                break;
                            }
                        }

                        // Keeps only the contacts whose key is in notFound; backward iteration
                        // keeps the indices still to visit valid after each removal. For example,
                        // keys [a, b, c] with notFound [b] give c removed at i=2, b kept at i=1
                        // and a removed at i=0, leaving [b].
                        List<String> notFound = results.getNotFound();
                        for (int i = contacts.size() - 1; i >= 0; i--) {
                            if (! notFound.contains(contacts.get(i).getKey())) {
                                contacts.remove(i);
                            }
                        }
                    } catch (APIException e) {
                        view.showError("Unable to search for users.");
                        logger.error("Error: unable to search for users", e);
                    } finally {
                        view.showContacts(users, contacts);
                        services.getTaskRunner().endLoading(taskId);
                    }
                }
            });
        }
    }

    /**
     * Changes one user's follow state on the upload queue and then runs the same contact lookup
     * again, so the adapter shows the changed state.
     */
    private static class FollowAction implements ResultCallback {
        final StorehouseApplication application;
        private final String userId;
        private final boolean follow;

        @Override
        public void onResult(Exitable controller) {
            perform((AddFromContactsView) controller);
        }

        public FollowAction(StorehouseApplication application, String userId, boolean follow) {
            this.application = application;
            this.userId = userId;
            this.follow = follow;
        }

        public void perform(final AddFromContactsView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // The loading task begun here is ended in both places this run can finish: the
                    // early return on a failed follow call and the finally block.
                    String taskId = services.getTaskRunner().beginLoading();
                    try {
                        // Only a successful follow is tracked as an added user; unfollow
                        // is not tracked.
                        if (follow) {
                            services.getApi().followUser(userId);
                            application.getStorageCache().trackAddedUser();
                        } else {
                            services.getApi().unfollowUser(userId);
                        }
                    } catch (APIException e) {
                        view.showError("Unable to " + (follow ? "follow" : "unfollow") + " user.");
                        logger.error("Error: Unable to " + (follow ? "follow" : "unfollow") + " user.", e);
                        services.getTaskRunner().endLoading(taskId);
                        return;
                    }
                    // Repeats LoadContactsAction's query, sort, self-removal and notFound filter
                    // step by step, using the application context.
                    List<ContactEntry> contacts = queryContacts(application.getApplicationContext());
                    Collections.sort(contacts);
                    List<Map<String,Object>> map = toContactMaps(contacts);
                    List<StorehouseUser> users = null;
                    try {
                        StorehouseContacts results = services.getApi().findFriendsWithAddressBook(map);
                        users = results.getUsers();

                        // Remove self if in the list
                        String loggedInUsername = services.getSessionRetriever().getSessionFromPersistance().getUser().getUsername();
                        for (int i = users.size() - 1; i >= 0; i--) {
                            if (loggedInUsername.equals(users.get(i).getUsername())) {
                                users.remove(i);
                                break;
                            }
                        }

                        List<String> notFound = results.getNotFound();
                        for (int i = contacts.size() - 1; i >= 0; i--) {
                            if (! notFound.contains(contacts.get(i).getKey())) {
                                contacts.remove(i);
                            }
                        }
                    } catch (APIException e) {
                        view.showError("Unable to search for users.");
                        logger.error("Error: unable to search for users", e);
                    } finally {
                        view.showContacts(users, contacts);
                        services.getTaskRunner().endLoading(taskId);
                    }
                }
            });
        }
    }
}
