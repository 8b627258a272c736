/*
 * Lets the current user invite one other user, whose id arrives in the intent, into spaces.
 * setUpPresenters builds the list and enqueues LoadSpacesTask, whose worker fetches all spaces,
 * keeps those the current user may invite to and hands them back through showSpaces. Picking a
 * space in the adapter enqueues SendInviteTask, which invites, refetches the filtered spaces and
 * reports through onUserInvited; the id passed there is appended to invitedUserIds before the list
 * is redrawn. Both tasks run on the upload queue and close the screen when no session is stored.
 */
package com.elsanor.activities.othersprofile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.story.comments.CommentDividerDecoration;
import com.elsanor.activities.story.sharing.SpaceShareAdapter;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.utils.ErrorMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteUserToSpaceActivity extends BaseActivity<InviteView> implements InviteView
{
	private static final Logger              logger                     = LoggerFactory.getLogger(InviteUserToSpaceActivity.class);
	/**
	 * Id of the user to invite, read from the extra "intent-userIdToAdd", which
	 * OthersProfileActivity's add-to-space menu item sets to its profile id.
	 */
	private String                        userId                     = null;
	private RecyclerView                  recyclerView               = null;
	private android.support.v7.widget.RecyclerView.LayoutManager	layoutManager							= null;
	private SpaceShareAdapter             adapter                    = null;
	private View                          emptyView                  = null;
	/**
	 * Ids reported through onUserInvited, handed to the adapter with every space list; entries are
	 * only ever added, so the list grows across invites for the life of the activity.
	 */
	List<String> invitedUserIds = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate so userId is already set before any setup that call triggers;
        // loadSpaces and inviteUser later copy it into their tasks.
        Bundle extras = getIntent().getExtras();
        userId = extras.getString("intent-userIdToAdd");
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onAppNotReady()
    {
        setContentView(R.layout.flash_screen);
    }
    @Override
    protected Set<llc.ufwa.binding.Binding<?>> getTasks()
    {
        return new HashSet<>();
    }
    @Override
    protected Set<llc.ufwa.display.Display2> getViews()
    {
        HashSet<llc.ufwa.display.Display2> views = new HashSet<>();
        views.add(this);
        return views;
    }
    @Override
    protected Class<InviteView> getControllerClass()
    {
        return InviteView.class;
    }
    @Override
    protected void setUpPresenters()
    {
        setContentView(R.layout.activity_invite_user_to_space);
        recyclerView = (RecyclerView)findViewById(R.id.inviteUserToSpace_recyclerView);
        recyclerView.addItemDecoration(new CommentDividerDecoration(this, 1));
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Each space picked in the adapter calls back with its id, which becomes a SendInviteTask
        // for userId; the adapter's second argument is passed as null.
        adapter = new SpaceShareAdapter(new Callback<Void, String>()
        {
            public Void call(String spaceID)
            {
                inviteUser(spaceID);
                return null;
            }
        }, null);
        recyclerView.setAdapter(adapter);
        // Shown in place of the list when the loaded space list is null or empty; see
        // updateSpaceList.
        emptyView = (View)findViewById(R.id.inviteUserToSpace_recyclerView_emptyView);
        // Called last, once recyclerView, adapter and emptyView all exist, since the result path
        // through updateSpaceList touches all three.
        loadSpaces();
    }
    @Override
    public void exit()
    {
        finish();
    }
    /**
     * Switches between the list and emptyView, then hands the spaces to the adapter together with
     * invitedUserIds and asks it to redraw. The spaces are passed on even when they are null.
     */
    private void updateSpaceList(List<StorehouseSpace> spaces)
    {
        if (spaces != null && !spaces.isEmpty())
        {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        adapter.setSpaces(spaces, invitedUserIds);
        adapter.notifyDataSetChanged();
    }
    private void loadSpaces()
    {
    	enqueueTask(new LoadSpacesTask(userId));
    }
	@Override
	public void showSpaces(List<StorehouseSpace> spaces)
	{
		updateSpaceList(spaces);
	}
	@Override
	public void showLoadError(String errorMessage)
	{
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}
	private void inviteUser(String spaceID)
	{
		// Both ids are copied into the task when it is built, so the task does not read the
		// activity's fields later.
		enqueueTask(new SendInviteTask(spaceID, userId));
	}
	@Override
	public void onUserInvited(List<StorehouseSpace> spaces, String newlyInvitedUserID)
	{
		// Appends before redrawing so the adapter receives the updated ids along with the
		// refreshed spaces.
		invitedUserIds.add(newlyInvitedUserID);
		updateSpaceList(spaces);
	}
	@Override
	public void showInviteError(String errorMessage)
	{
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}
    /**
     * Static, so the task holds no implicit reference to the activity; it reaches the screen only
     * through the controller given to onResult, cast to InviteView.
     */
    private static class LoadSpacesTask implements ResultCallback
    {
        private final String userId;
        @Override
        public void onResult(Exitable controller)
        {
            runLoadSpaces((InviteView)controller);
        }
        public LoadSpacesTask(String userID)
        {
            this.userId = userID;
        }
        public void runLoadSpaces(final InviteView inviteView)
        {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable()
            {
                public void run()
                {
                    // Without a stored session the screen is closed and nothing is fetched.
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null)
                    {
                        logger.error("ERROR user must be logged in to see spaces");
                        inviteView.exit();
                        return;
                    }
                    try
                    {
                        StoreHouseAPI api = services.getApi();
                        List<StorehouseSpace> spaces = new ArrayList<>();
                        // Keeps only spaces whose isCurrentUserCanInvite is true: of three fetched
                        // spaces with one not invitable, two reach showSpaces.
                        for(StorehouseSpace space : api.fetchSpaces())
                        {
                            if(space.isCurrentUserCanInvite())
                            {
                                spaces.add(space);
                            }
                        }
                        inviteView.showSpaces(spaces);
                    }
                    catch (APIException e)
                    {
                        logger.error("ERROR couldn't get space list", e);
                        // On APIException the screen stays open and shows the message built by
                        // ErrorMessages, which receives the given text as its default.
                        inviteView.showLoadError(ErrorMessages.getErrorMessage(e, "Unable to invite user to space "));
                    }
                }
            });
        }
    }
    /**
     * Invites exactly one user; the constructor wraps the id in a one-element list because
     * inviteUsers takes a list.
     */
    private static class SendInviteTask implements ResultCallback
    {
        private final String spaceId;
        private final List<String> userIds;
        @Override
        public void onResult(Exitable controller)
        {
            runInvite((InviteView)controller);
        }
        public SendInviteTask(String spaceId, String userId)
        {
            super();
            this.spaceId = spaceId;
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            this.userIds = userIds; 
        }
        public void runInvite(final InviteView inviteView)
        {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            services.getUploadQueue().execute(new Runnable()
            {
                public void run()
                {
                    // Checked before beginLoading, so no task is begun or ended when no session is
                    // stored.
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null)
                    {
                        logger.error("ERROR user must be logged in to invite users to space");
                        inviteView.exit();
                    }
                    else
                    {
                    	// Paired with endLoading in the finally block, which runs on success, on
                    	// APIException and on the early return alike.
                    	String taskName = services.getTaskRunner().beginLoading();
                        try
                        {
                            StoreHouseAPI api = services.getApi();
                            // Invites first, then refetches with the same filter as
                            // LoadSpacesTask, so the list passed on reflects the invite; a failure
                            // in either call lands in the catch.
                            api.inviteUsers(userIds, spaceId);
                            List<StorehouseSpace> spaces = new ArrayList<>();
                            for(StorehouseSpace space : api.fetchSpaces())
                            {
                                if(space.isCurrentUserCanInvite())
                                {
                                    spaces.add(space);
                                }
                            }
                            inviteView.onUserInvited(spaces, spaceId);
                        }
                        catch (APIException e)
                        {
                            logger.error("ERROR couldn't invite user to space");
                            inviteView.showInviteError(ErrorMessages.getErrorMessage(e, "Unable to invite user to space"));
                            // Unlike a load failure, an invite failure both shows the message and
                            // closes the screen.
                            inviteView.exit();
                            return;
                        }
                        finally
                        {
                            services.getTaskRunner().endLoading(taskName);
                        }
                    }
                }
            });
        }
    }

}
