/*
 * Screen that lists the users the logged-in user follows and lets each be invited into one space
 * named by an intent extra. The activity is its own InviteToSpaceView. setUpPresenters builds a
 * RecyclerView whose adapter calls inviteUser when a row's invite button is tapped, then queues a
 * SearchUsersAction to fill the list. Both actions run on the upload queue and check for a
 * persisted session first. They wrap the API call in beginLoading and endLoading, report through
 * the view's show methods, and exit the screen on an API failure. The options menu opens
 * SearchUsersActivity.
 */
package com.elsanor.activities.invitetospace;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.searchusers.SearchUsersActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteToSpaceActivity extends BaseActivity<InviteToSpaceView> implements InviteToSpaceView {
    private static final Logger logger = LoggerFactory.getLogger(InviteToSpaceActivity.class);

    /**
     * Read from the intent in onCreate and stays null if the extra is absent. That value is passed
     * unchanged into every invite.
     */
    private String spaceId                                 = null;
    private RecyclerView recyclerView                      = null;
    private InviteeListAdapter adapter                     = null;
    private RecyclerView.LayoutManager layoutManager       = null;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate returns. The value is only used later, when an invite button
        // is tapped.
        spaceId = getIntent().getStringExtra("intent-extra_spaceId");
    }

    @Override
    protected void onAppNotReady() {
        setContentView(R.layout.flash_screen);
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        final Set<Binding<?>> set = new HashSet<>();
        return set;
    }

    @Override
    protected Set<Display2> getViews() {
        // The activity registers itself as the single display.
        final Set<Display2> set = new HashSet<>();
        set.add(this);
        return set;
    }

    @Override
    protected Class<InviteToSpaceView> getControllerClass() { return InviteToSpaceView.class; }

    @Override
    protected void setUpPresenters() {
        setContentView(R.layout.activity_invite_to_space);

        recyclerView = (RecyclerView) findViewById(R.id.inviteToSpace_recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A tap on a row's invite button reaches inviteUser with that row's user. The callback
        // returns null because its result type is Void.
        adapter = new InviteeListAdapter(new Callback<Void, StorehouseUser>() {
            @Override
            public Void call(StorehouseUser data) {
                inviteUser(data);
                return null;
            }
        });
        recyclerView.setAdapter(adapter);

        // The followed-users list is requested once here. Until showUsers delivers it, the adapter
        // reports zero rows.
        enqueueTask(new SearchUsersAction());
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.screenTitle_inviteNewMembers);
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar)
    {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite_to_space, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the add-people case reports the item as consumed. Any other item takes
        // the result of the base implementation.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.menu_inviteToSpace_addPeople:
                Intent searchUsersIntent = new Intent(this, SearchUsersActivity.class);
                startActivity(searchUsersIntent);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void showUsers(List<StorehouseUser> users) {
        // Replaces the adapter's list reference, then redraws every row. setUsers keeps the passed
        // list itself rather than a copy.
        adapter.setUsers(users);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError(String message) {
        // The message is shown inside brackets, e.g. "Error [ERROR couldn't search for users]".
        Toast.makeText(this, "Error [" + message + "]", Toast.LENGTH_SHORT).show();
    }

    private void inviteUser(StorehouseUser user) {
        // Each tap queues its own action for one user id, so tapping twice queues two separate
        // invites.
        InviteUserAction action = new InviteUserAction(spaceId, user.getID());
        enqueueTask(action);
    }

    /*** InviteToSpaceView Interface ***/

    @Override
    public void showInviteSuccess(List<StorehouseSpace> spaces) {
        Toast.makeText(this, "[Invitation Successful]", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showInviteError(String error) {
        Toast.makeText(this, "Error [" + error + "]", Toast.LENGTH_SHORT).show();
    }

    /**
     * Invites exactly one user. onResult receives the view and casts it to InviteToSpaceView.
     */
    private static class InviteUserAction implements ResultCallback
    {
        private final String spaceId;
        /**
         * A one-element list built in the constructor, matching the list argument that inviteUsers
         * takes.
         */
        private final List<String> userIds;

        public InviteUserAction(String spaceId, String userId) {
            this.spaceId = spaceId;
            List<String> users = new ArrayList<String>();
            users.add(userId);
            this.userIds = users;
        }

        @Override
        public void onResult(Exitable view) {
            invite((InviteToSpaceView) view);
        }

        public void invite(final InviteToSpaceView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            // The session read, the API call and the view callbacks all run inside the task given
            // to the upload queue's executor.
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    final StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever()
                            .getSessionFromPersistance();
                    if (session == null) {
                        logger.error("ERROR user must be logged in to invite users to space");
                        view.showError("User must be logged in to invite users to space");
                        return;
                    }
                    // The early return above leaves before beginLoading, so nothing is left to
                    // finish. From here on, finally pairs endLoading with beginLoading on success, on
                    // APIException and on any other exception.
                    String taskRequestId = services.getTaskRunner().beginLoading();
                    try {
                        List<StorehouseSpace> spaces = services.getApi().inviteUsers(userIds, spaceId);
                        view.showInviteSuccess(spaces);
                    }
                    catch (APIException e) {
                        logger.error("ERROR couldn't invite user to space");
                        view.showInviteError("Couldn't invite user to space");
                        view.exit();
                    }
                    finally {
                        services.getTaskRunner().endLoading(taskRequestId);
                    }
                }
            });
        }
    }

    /**
     * Loads the users followed by the session's user and hands them to showUsers. It uses the same
     * session check and beginLoading/endLoading pairing as InviteUserAction.
     */
    private static class SearchUsersAction implements ResultCallback
    {
        @Override
        public void onResult(Exitable view) {
            searchUsers((InviteToSpaceView) view);
        }

        public void searchUsers(final InviteToSpaceView view) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    final StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever()
                            .getSessionFromPersistance();
                    if (session == null) {
                        logger.error("ERROR user must be logged in to search for users");
                        view.showError("ERROR user must be logged in to search for users");
                        return;
                    }
                    // beginLoading comes only after the session check, so the early return has no
                    // loading request to end. finally ends it on every path after this point.
                    String taskRequestId = services.getTaskRunner().beginLoading();
                    try {
                        // The logged-in user's id selects whose followed users are fetched, with 0
                        // passed as the second argument.
                        List<StorehouseUser> followedUsers = services.getApi()
                                .fetchUsersFollowedByUser(session.getUser().getID(), 0);
                        view.showUsers(followedUsers);
                    }
                    catch (APIException e) {
                        logger.error("ERROR couldn't search for users");
                        view.showError("ERROR couldn't search for users");
                        // A failed fetch closes the screen right after the error is reported.
                        view.exit();
                    }
                    finally {
                        services.getTaskRunner().endLoading(taskRequestId);
                    }
                }
            });
        }
    }
}
