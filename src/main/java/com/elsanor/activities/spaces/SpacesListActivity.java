/*
 * Lists the user's spaces and lets them open the screen that creates a new one. setUpPresenters
 * builds the presenter, the RecyclerView with a vertical LinearLayoutManager and item decoration,
 * and a single SpacesLoader. The loader is enqueued each time the screen resumes, and again when
 * CreateSpaceActivity returns RESULT_OK for request code 3497. It fetches spaces as a Runnable on
 * the upload queue and hands them to showSpaces; with no stored session or on an APIException it
 * calls exit, which closes the screen.
 */
package com.elsanor.activities.spaces;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.notifications.NotificationsActivity;
import com.elsanor.activities.spaces.adapters.SpaceListAdapter;
import com.elsanor.activities.spaces.presenters.SpacesListPresenter;
import com.elsanor.activities.spaces.views.SpacesListView;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpacesListActivity extends BaseActivity<SpacesListView> implements SpacesListView {

    /**
     * Static so that the static SpacesLoader can log without holding the activity.
     */
    private static final Logger logger = LoggerFactory.getLogger(SpacesListActivity.class);

    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private SpaceListAdapter spacesAdapter = null;
    private View newSpaceButton = null;

    /**
     * One loader is reused for every reload; it has no fields, so enqueuing it again carries
     * nothing over from an earlier run.
     */
    private SpacesLoader spacesLoader;

    /**
     * getTasks adds this field to its set, and the field is null until setUpPresenters assigns it.
     */
    private SpacesListPresenter presenter;

    @Override
    protected void onAppNotReady() {
        // The flash layout stands in while the app is not ready; the list layout is set later, in
        // setUpPresenters.
        setContentView(R.layout.flash_screen);
    }

    @Override
    protected Set<Binding<?>> getTasks() {

        final Set<Binding<?>> tasks = new HashSet<>();

        tasks.add(presenter);

        return tasks;
    }

    @Override
    protected Set<Display2> getViews() {
        final Set<Display2> views = new HashSet<>();

        views.add(this);

        return views;
    }

    @Override
    protected void setUpPresenters() {

        // The presenter is given both the executor and the whole service locator.
        presenter = new SpacesListPresenter(StorehouseApplication.getServiceLocator().getExecutor(), StorehouseApplication.getServiceLocator());

        setContentView(R.layout.activity_spaces_list);

        recyclerView = (RecyclerView) findViewById(R.id.spacesList_recyclerView);
        spacesAdapter = new SpaceListAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Intent intent = new Intent(SpacesListActivity.this, CreateSpaceActivity.class);
                // Request code 3497 is the one onActivityResult checks to decide whether to reload
                // after a create.
                startActivityForResult(intent, 3497);
            }
        });

        layoutManager = new LinearLayoutManager(SpacesListActivity.this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setAdapter(spacesAdapter);
        recyclerView.setLayoutManager(layoutManager);

        final SpaceListAdapter.SpaceListItemDecoration itemDecoration = new SpaceListAdapter.SpaceListItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        newSpaceButton = findViewById(R.id.spacesList_newSpaceButton);
        // The separate new-space button is hidden; creation starts from the adapter's click
        // listener instead.
        newSpaceButton.setVisibility(View.GONE);

        spacesLoader = new SpacesLoader();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is reloaded on every resume, including the first time the screen is shown.
        enqueueTask(spacesLoader);
    }

    @Override
    protected Class<SpacesListView> getControllerClass() {
        return SpacesListView.class;
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.spaces);
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_spaces_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_spacesList_notifications:
                result = true;
                final Intent notificationsIntent = new Intent(SpacesListActivity.this, NotificationsActivity.class);
                startActivity(notificationsIntent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 3497:
                // Only RESULT_OK, which CreateSpaceActivity sets after a successful create,
                // triggers a reload; backing out leaves the list as it is.
                if (resultCode == Activity.RESULT_OK) {
                    enqueueTask(spacesLoader);
                }
                break;
            default:
                // Any other request code goes to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void showSpaces(final List<StorehouseSpace> spaces) {

        // The adapter's list is replaced as a whole, then notifyDataSetChanged rebinds every row.
        spacesAdapter.setSpaces(spaces);
        spacesAdapter.notifyDataSetChanged();
    }

    private static class SpacesLoader implements ResultCallback {

        @Override
        public void onResult(Exitable exitable) {
            // The cast relies on the exitable implementing SpacesListView, as SpacesListActivity
            // does.
            final SpacesListView view = (SpacesListView) exitable;
            loadSpaces(view);
        }

        public SpacesLoader() {
        }

        public void loadSpaces(final SpacesListView view) {

            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {

                    // Without a stored session there is nothing to show, so the screen is closed
                    // instead of showing an empty list.
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to see spaces");
                        view.exit();
                        return;
                    }

                    // the task is released again once the request is done
                    String taskID = serviceLocator.getTaskRunner().beginLoading();

                    List<StorehouseSpace> spaceList = null;

                    try {
                        // On success the fetched list goes straight to the view; an APIException
                        // skips showSpaces and closes the screen.
                        spaceList = serviceLocator.getApi().fetchSpaces();
                        view.showSpaces(spaceList);

                    } catch (APIException e) {
                        logger.error("ERROR couldn't get space list", e);
                        view.exit();
                        return;
                    } finally {
                        // Because this is in finally, the loading task ends both after success and
                        // after an exception, despite the return in the catch block.
                        serviceLocator.getTaskRunner().endLoading(taskID);
                    }
                }
            });
        }

    }

}
