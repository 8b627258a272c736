/*
 * Base activity that connects a screen to shared services through the binding framework. setUpUi
 * takes the loading controller and session store from the service locator and builds a
 * ProviderTaskRunner for controller type T. It then replays tasks that enqueueTask held back and
 * calls setUpPresenters. createBindings and createDisplays combine those objects with the sets
 * that subclasses supply, and createDisplays requires some display to implement the controller
 * class. onCreate sets up the action bar, logout clears the session on the locator's executor, and
 * showErrorDialog and showToast post their UI work to the handler.
 */
package com.elsanor.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsanor.LaunchActivity;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.home.HomeActivity;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.di.MediaServices;
import com.elsanor.events.NotificationHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for screens whose controller is of type T. It gathers the shared loading controller, the
 * session store and a per-activity ProviderTaskRunner. Tasks enqueued before setUpUi() are held and run
 * once the runner exists.
 */
public abstract class BaseActivity<T extends Exitable> extends llc.ufwa.binding.BindingActivity {

    private final static Logger logger = LoggerFactory.getLogger(BaseActivity.class);
    private LoadingIndicatorController loadingController;
    private SessionStore sessionStore;
    private StorehouseApplication app;
    private ProviderTaskRunner<T> taskRunner;
    /**
     * Holds tasks enqueued while taskRunner is still null, in arrival order. Reads and writes
     * happen under this activity's monitor, which both enqueueTask and the synchronized block in
     * setUpUi take.
     */
    private final List<ResultCallback<?>> pendingTasks = new ArrayList<ResultCallback<?>>();
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so
     * runnables posted by showErrorDialog and showToast run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Makes setUpActionBar do its work at most once per activity instance.
     */
    private boolean initialized;

    @Override
    protected final Set<llc.ufwa.binding.Binding<?>> createBindings() {
        // Adds the runner, loading controller and session store that setUpUi assigns, then any
        // subclass bindings.
        Set<llc.ufwa.binding.Binding<?>> bindings = new HashSet<llc.ufwa.binding.Binding<?>>();

        bindings.add(taskRunner);
        bindings.add(loadingController);
        bindings.add(sessionStore);

        // A null from getTasks means the subclass adds no bindings of its own.
        Set<llc.ufwa.binding.Binding<?>> tasks = getTasks();
        if (tasks != null) {
            bindings.addAll(tasks);
        }

        return bindings;
    }

    /**
     * The default navigator is also added as a display in createDisplays, so a subclass can
     * override this to change how SessionStore's navigateHome is carried out.
     */
    protected HomeNavigation createNavigator() {
        return new HomeNavigator(this);
    }

    protected LoadingView createLoadingView() {
        return new ProgressDialogLoadingView(this);
    }

    /**
     * Casts and caches the Application on first use, so a ClassCastException surfaces on the first
     * call if the application is not a StorehouseApplication.
     */
    protected StorehouseApplication getApp() {
        if (app == null) {
            app = (StorehouseApplication) getApplication();
        }

        return app;
    }

    @Override
    protected final Set<llc.ufwa.display.Display2> createDisplays() {
        Set<llc.ufwa.display.Display2> displays = new HashSet<llc.ufwa.display.Display2>();
        displays.add(createLoadingView());
        displays.add(createNavigator());

        Set<llc.ufwa.display.Display2> views = getViews();
        if (views != null) {
            displays.addAll(views);
        }

        // At least one display must be an instance of getControllerClass(). For example, if the
        // controller class is a screen interface and getViews returns only views that do not
        // implement it, the loop finds nothing and an IllegalStateException is thrown.
        boolean controllerFound = false;

        for (llc.ufwa.display.Display2 display : displays) {
            if (getControllerClass().isInstance(display)) {
                controllerFound = true;
                break;
            }
        }

        if (!controllerFound) {
            throw new IllegalStateException("You must have created a display for the activitycontroller");
        }

        return displays;
    }

    @Override
    protected final void setUpUi() {
        MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
        loadingController = serviceLocator.getTaskRunner();
        sessionStore = serviceLocator.getSessionManager();

        // This block shares the lock with enqueueTask. A concurrent enqueue therefore either lands
        // in pendingTasks before they are drained, or sees the new runner and runs directly, so no
        // task is lost between the two.
        synchronized(this) {
            // A new runner is created on each setUpUi() call. The loading controller and session store
            // come shared from the service locator.
            this.taskRunner = new ProviderTaskRunner<T>(serviceLocator.getExecutor(), getControllerClass());

            for (ResultCallback<?> task : pendingTasks) {
                // The cast is unchecked because tasks are stored as ResultCallback<?>.
                taskRunner.runTask((ResultCallback<T>) task);
            }

            pendingTasks.clear();
        }

        // Runs after the runner exists, so tasks enqueued by presenters go straight to taskRunner
        // instead of the pending list.
        setUpPresenters();
    }

    /**
     * LaunchActivity gets no action bar setup. Other screens without a custom view get the
     * inflated action_bar_layout, which shows the icon if there is one and the title otherwise.
     * onActionBarReady is called whenever an action bar exists, whether or not a custom view is
     * used.
     */
    private synchronized void setUpActionBar() {
        if (!initialized) {
            initialized = true;

            if (!(this instanceof LaunchActivity)) {
                ActionBar actionBar = getSupportActionBar();
    
                if (actionBar != null) {
                    if (!hasCustomActionBarView()) {

                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setDisplayShowTitleEnabled(false);
        
                        LayoutInflater inflater = LayoutInflater.from(this);
                        View v = inflater.inflate(R.layout.action_bar_layout, null);

                        TextView textView = (TextView)v.findViewById(R.id.actionBar_title);
                        ImageView imageView = (ImageView)v.findViewById(R.id.actionBar_image);

                        // The icon takes priority: a non-null getScreenIcon hides the title text
                        // entirely.
                        Drawable screenIcon = getScreenIcon();
                        if (screenIcon != null) {
                            textView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(screenIcon);
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);
                            textView.setText(getScreenTitle());
                        }

                        actionBar.setCustomView(v);
                    }
    
                    onActionBarReady(actionBar);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar();

        // Was opened from a notification ?
        boolean isFromNotification = getIntent().getBooleanExtra("intentExtra-isFromNotification", false);
        // Launches flagged as coming from a notification clear the app's notification through
        // NotificationHelper.
        if (isFromNotification) {
            NotificationHelper.cancelNotification(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reads the delivered intent rather than getIntent(), because getIntent() keeps returning
        // the intent that first started the activity.
        super.onNewIntent(intent);

        // Was opened from a notification ?
        boolean isFromNotification = intent.getBooleanExtra("intentExtra-isFromNotification", false);
        if (isFromNotification) {
            NotificationHelper.cancelNotification(this);
        }
    }

    protected String getScreenTitle() {
        return getString(R.string.screenTitle_default);
    }

    protected Drawable getScreenIcon() {
        return null;
    }

    protected void onActionBarReady(ActionBar actionBar) {};

    protected boolean hasCustomActionBarView() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's home button finishes this activity instead of navigating to a
            // parent screen.
            case android.R.id.home:
                // Navigate backwards when the app's icon is clicked
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does its work on the service locator's executor. A failed server logout is only logged, so
     * local storage is still cleared, notifications are cancelled and HomeActivity is started.
     */
    protected void logout() {
        // Send logout call to the server
        StorehouseApplication.getServiceLocator().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // Log out from server
                try {
                    StorehouseApplication.getServiceLocator().getApi().logout(null);
                } catch (APIException e) {
                    logger.warn("Error logging out", e);
                }

                // Clear storage
                getApp().getStorageCache().logout();

                // Clear notifications
                NotificationHelper.cancelNotification(BaseActivity.this);

                // Launch Home activity
                Intent intent = new Intent(BaseActivity.this, HomeActivity.class);
                // NEW_TASK combined with CLEAR_TASK starts HomeActivity in a fresh task and
                // removes the previous activities of that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    public LoadingIndicatorController getLoadingController() {
        return loadingController;
    }

    /**
     * Tasks arriving before setUpUi() creates the runner are kept in order and replayed there. The cast
     * is unchecked, so a task must accept the controller type T.
     */
    protected synchronized <TASK extends ResultCallback<?>> void enqueueTask(TASK task) {
        // Runs the task at once if the runner exists; otherwise queues it for setUpUi to replay.
        if (taskRunner == null) {
            pendingTasks.add(task);
        } else {
            taskRunner.runTask((ResultCallback<T>) task);
        }
    }

    /**
     * getTasks and getViews may return null, which the create methods treat as empty.
     */
    protected abstract Class<T> getControllerClass();
    protected abstract Set<llc.ufwa.binding.Binding<?>> getTasks();
    protected abstract Set<llc.ufwa.display.Display2> getViews();
    protected abstract void setUpPresenters();

    public Handler getHandler() {
        return handler;
    }

    protected void showErrorDialog(final String error){
            // Posts to the handler, so it can be called from background threads such as executor
            // tasks.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    buildErrorDialog(error).create().show();
                }
            });
    }

    /**
     * build a dialog with default values set to error
     *
     * @param error the message to show
     */
    protected AlertDialog.Builder buildErrorDialog(String error)
    {
        // The positive button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage(error)
        .setPositiveButton("Done", null);
    }

    protected void showToast(final String text){
        // Posts to the handler, like showErrorDialog, so the Toast is created on the handler's
        // thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
