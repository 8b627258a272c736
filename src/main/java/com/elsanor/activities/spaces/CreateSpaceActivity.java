/*
 * A screen that asks the API to create a new space from the title typed into a text field, with
 * fixed member permissions. After each edit of the title, the create button is enabled when the
 * trimmed title is non-empty and dimmed when it is not. A click queues a SpaceCreator through
 * enqueueTask; once that callback is handed the view, it runs the request as a Runnable on the
 * upload queue. On success showSpace records the creation, sets RESULT_OK and finishes, which lets
 * the opening list reload. With no stored session or on an APIException, showMessage shows a toast
 * instead.
 */
package com.elsanor.activities.spaces;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.spaces.views.SpaceDetailView;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.template.SpaceTemplate;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSpaceActivity extends BaseActivity<SpaceDetailView> implements SpaceDetailView {

    /**
     * Static so that the static SpaceCreator, which has no activity reference, can log through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(CreateSpaceActivity.class);

    /**
     * The title field and the button stay null until setUpPresenters looks them up in the inflated
     * layout.
     */
    private EditText spaceTitleField = null;
    private View createSpaceButton = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAppNotReady() {

    }

    @Override
    protected Set<Binding<?>> getTasks() {
        // This screen registers no bindings; all of its work goes through enqueueTask.
        return new HashSet<>();
    }

    @Override
    protected Set<Display2> getViews() {
        final Set<Display2> views = new HashSet<>();

        // The activity itself is the view that receives showSpace and showMessage.
        views.add(this);

        return views;
    }

    @Override
    protected void setUpPresenters() {

        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_create_space);

        createSpaceButton = findViewById(R.id.createSpace_createSpaceButton);
        createSpaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSpace();
            }
        });

        spaceTitleField = (EditText) findViewById(R.id.createSpace_spaceTitle);

        spaceTitleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String title = s.toString();

                // A title made only of spaces, such as "   ", trims to "" and so disables the
                // button at half opacity, the same as an empty field.
                if (title == null || TextUtils.isEmpty(title.trim())) {
                    createSpaceButton.setEnabled(false);
                    createSpaceButton.setAlpha(0.5f);
                } else {
                    createSpaceButton.setEnabled(true);
                    createSpaceButton.setAlpha(1f);
                }
            }
        });

        // The field is enabled even though this screen keeps no in-progress state; the button
        // state alone gates submission.
        spaceTitleField.setEnabled(true);

    }

    @Override
    protected Class<SpaceDetailView> getControllerClass() {
        return SpaceDetailView.class;
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screenTitle_createSpace);
    }

    @Override
    protected void onActionBarReady(final ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void showSpace(StorehouseSpace space) {


        // This is the success path: the new space is counted in the storage cache, and RESULT_OK
        // tells SpacesListActivity to reload its list.
        getApp().getStorageCache().trackCreatedSpace();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void showMessage(String msg) {
        // The message is wrapped, so "Unable to create a space" shows as "Error: [Unable to create
        // a space]".
        Toast.makeText(CreateSpaceActivity.this, "Error: [" + msg + "]", Toast.LENGTH_SHORT).show();
    }

    private void submitSpace() {
        // The title is read at click time and sent untrimmed; trimming only decides whether the
        // button is enabled.
        final String spaceTitle = spaceTitleField.getText().toString();
        enqueueTask(new SpaceCreator(spaceTitle));
    }

    /**
     * Each new space lets members post, comment and see the member list, but not invite others.
     */
    private static SpaceTemplate buildTemplate() {

        final SpaceTemplate template = new SpaceTemplate();
        template.setMembersCanPost(true);
        template.setMembersCanInvite(false);
        template.setMembersCanComment(true);
        template.setMembersCanAccessMembersList(true);

        return template;
    }

    /**
     * Static, so it holds no reference to the activity. It reaches the screen only through the
     * view passed to onResult.
     */
    private static final class SpaceCreator implements ResultCallback {

        private final String spaceTitle;

        @Override
        public void onResult(Exitable exitable) {
            // The cast relies on the exitable implementing SpaceDetailView, as CreateSpaceActivity
            // does.
            final SpaceDetailView view = (SpaceDetailView) exitable;
            createSpace(view);
        }

        public SpaceCreator(final String spaceTitle) {

            this.spaceTitle = spaceTitle;
        }

        public void createSpace(final SpaceDetailView view) {

            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {

                    // The session is checked before beginLoading, so no loading task is begun when
                    // the user is not logged in.
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to create a space");
                        view.showMessage("user must be logged in to create a space");
                        return;
                    }

                    // the task is released again once the request is done
                    String taskID = serviceLocator.getTaskRunner().beginLoading();
                    try {
                        final SpaceTemplate template = buildTemplate();
                        template.setTitle(spaceTitle);
                        // The template, with the title set just above, is sent to the API as a
                        // map.
                        final StorehouseSpace space = serviceLocator.getApi().createSpace(template.toMap());
                        view.showSpace(space);
                    } catch (APIException e) {
                        logger.error("ERROR couldn't create a space", e);
                        view.showMessage("Unable to create a space");
                        return;
                    } finally {
                        // Because this is in finally, the loading task ends both after success and
                        // after an APIException, even though the catch block returns.
                        serviceLocator.getTaskRunner().endLoading(taskID);
                    }

                }
            });
        }
    }
}
