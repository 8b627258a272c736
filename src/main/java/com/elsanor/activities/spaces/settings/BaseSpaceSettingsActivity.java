/*
 * Lets a settings screen show one space and push edits to it. setUpPresenters reads the space from
 * the intent and binds it. updateSpace and updateNotifications each queue an UpdateTask, which
 * calls the API and hands the returned space to showSpace, or an error text to showMessage. Every
 * later update reads its ID from the stored space, so setUpPresenters has to run before any edit.
 */
package com.elsanor.activities.spaces.settings;

import android.content.Intent;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.spaces.views.SpaceDetailView;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.template.SpaceTemplate;
import com.elsanor.di.MediaServices;
import com.elsanor.threading.ConcurrencyProvider;
import com.elsanor.utils.ErrorMessages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the space settings screens. It holds the space passed in "intent-extra-spaceData", sends
 * changes to the API, and after each change keeps the returned space, hands it back to the caller
 * (result 7998, "result-data-space") and binds it again.
 */
public abstract class BaseSpaceSettingsActivity extends BaseActivity<SpaceDetailView>
        implements SpaceDetailView, ConcurrencyProvider {

    /**
     * Static so that the static nested UpdateTask can log its API failures.
     */
    private static final Logger logger = LoggerFactory.getLogger(BaseSpaceSettingsActivity.class);

    /**
     * Returned by getConcurrency, which is how this activity serves as a ConcurrencyProvider.
     */
    private final ImageLoadExecutor concurrency = new ImageLoadExecutor();
    /**
     * The latest known space: set from the intent at start and replaced after each update that
     * succeeds.
     */
    private StorehouseSpace space;

    protected abstract void bindSpace(StorehouseSpace space);

    @Override
    protected void onAppNotReady() {
        // The splash layout stays until the app is ready and setUpPresenters runs.
        setContentView(R.layout.flash_screen);
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        return new HashSet<>();
    }

    @Override
    protected Set<Display2> getViews() {
        // The activity is its own and only SpaceDetailView, so task results come back to showSpace
        // and showMessage here.
        Set<Display2> views = new HashSet<>();
        views.add(this);
        return views;
    }

    @Override
    protected Class<SpaceDetailView> getControllerClass() {
        return SpaceDetailView.class;
    }

    @Override
    protected void setUpPresenters() {
        // A missing extra gives null, and that null reaches bindSpace.
        setSpace((StorehouseSpace) getIntent().getSerializableExtra("intent-extra-spaceData"));
        bindSpace(space);
    }

    @Override
    public ExecutorProvider getConcurrency() {
        return concurrency;
    }

    public StorehouseSpace getSpace() {
        return space;
    }

    protected void setSpace(StorehouseSpace space) {
        this.space = space;
    }

    protected void returnResult(StorehouseSpace space) {
        Intent data = new Intent();
        data.putExtra("result-data-space", space);
        // Each update overwrites the result, so the caller gets the space from the last update
        // that succeeded.
        setResult(7998, data);
    }

    public void updateSpace(SpaceTemplate template) {
        // A non-null template makes UpdateTask send the template, and the false flag is then
        // ignored. A null template would take the notification path and turn notifications off.
        enqueueTask(new UpdateTask(template, space.getID(), false));
    }

    public void updateNotifications(boolean enabled) {
        // The null template is what selects the notification path in UpdateTask.
        enqueueTask(new UpdateTask(null, space.getID(), enabled));
    }

    @Override
    public void showSpace(StorehouseSpace space) {
        setSpace(space);
        returnResult(space);
        // The fragments build each template from the space they were given, so they are rebuilt
        // from the updated one.
        bindSpace(space);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void exit() {
        finish();
    }

    /**
     * Sends a space template to updateSpace, or (with no template) the notification switch to
     * updateNotifications and then reads the space again, and shows the space that comes back.
     */
    private static final class UpdateTask implements ResultCallback {
        private final SpaceTemplate template;
        private final String spaceId;
        private final boolean notifications;

        UpdateTask(SpaceTemplate template, String spaceId, boolean notifications) {
            this.template = template;
            this.spaceId = spaceId;
            this.notifications = notifications;
        }

        @Override
        public void onResult(Exitable exitable) {
            // The Exitable must be a SpaceDetailView, or the cast throws.
            final SpaceDetailView view = (SpaceDetailView) exitable;
            final MediaServices services = StorehouseApplication.getServiceLocator();
            // The API calls run on the upload queue, not inside onResult.
            services.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // Paired with endLoading in the finally block, so the loading state ends on
                    // success, on an APIException and on any other exception.
                    String taskId = services.getTaskRunner().beginLoading();
                    try {
                        StorehouseSpace updated;
                        if (template != null) {
                            // Only the first returned space is used; an empty list throws
                            // IndexOutOfBoundsException, which the catch below does not handle.
                            List<StorehouseSpace> spaces = services.getApi().updateSpace(template.toMap());
                            updated = spaces.get(0);
                        } else {
                            // Two calls: if the fetch fails after the switch was saved, the user
                            // sees the error text although the setting changed.
                            services.getApi().updateNotifications(spaceId, notifications);
                            updated = services.getApi().fetchSpaceByID(spaceId);
                        }
                        view.showSpace(updated);
                    } catch (APIException e) {
                        logger.error("ERROR couldn't update the space", e);
                        // ErrorMessages builds the text from the exception, with the given phrase
                        // as the fallback.
                        view.showMessage(ErrorMessages.getErrorMessage(e, "Unable to update the space"));
                    } finally {
                        services.getTaskRunner().endLoading(taskId);
                    }
                }
            });
        }
    }
}
