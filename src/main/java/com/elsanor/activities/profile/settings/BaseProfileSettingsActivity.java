/*
 * Gives profile settings screens their shared plumbing: the activity registers itself as the only
 * display, exposes one executor for concurrency, and starts background work by enqueuing static
 * ResultCallback tasks. When enqueueTask hands a task back, onResult casts the received Exitable
 * to the view interface and runs the network call on the upload queue. Each call is bracketed by
 * the task runner's beginLoading and endLoading, and results return through view callbacks such as
 * setSettings, onLoadError and onUserUpdated. Subclasses override setSettings to render what a
 * fetch delivers.
 */
package com.elsanor.activities.profile.settings;

import android.support.v7.app.ActionBar;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.profile.settings.view.AboutSettingsView;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.UserTemplate;
import com.elsanor.threading.ConcurrencyProvider;
import com.elsanor.utils.ErrorMessages;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProfileSettingsActivity<T>
    extends BaseActivity
    implements ConcurrencyProvider,
               AboutSettingsView {

  /**
   * Static so the nested static tasks can log without holding an activity reference.
   */
  private static final Logger logger = LoggerFactory.getLogger(BaseProfileSettingsActivity.class);

  /*
   * member vars
   */
  
  private final ImageLoadExecutor concurrencyHelper =
    new ImageLoadExecutor();
  
  /**
   * Last settings handed to setSettings; null until the first fetch or intent data arrives, and
   * read by subclasses when rebuilding their screens.
   */
  protected StorehouseSettings settings = null;

  @Override
  protected void onAppNotReady() {
    // While the app is not ready, only the flash layout is shown.
    setContentView(R.layout.flash_screen);
  }
  
  /*
   * Injectable task / view lists
   */

  @Override
  protected Set<Binding<?>> getTasks() {
    return new HashSet<Binding<?>>();
  }

  @Override
  protected Set<Display2> getViews() {
    // The activity itself is the one display in the set, which is why it implements the view
    // interfaces the tasks call back into.
    Set<Display2> views = new HashSet<Display2>();
    views.add(this);
    return views;
  }
  
  @Override
  public void exit() {
    finish();
  }

  /*
   * Activity lifecycle
   */

  @Override
  protected void onActionBarReady(ActionBar actionBar) {
	  actionBar.setDisplayHomeAsUpEnabled(true);
  }
  
  @Override
	public ExecutorProvider getConcurrency() {
		// The same executor instance, created with the activity, is returned on every call.
		return concurrencyHelper;
	}
	
  /*
   * AboutSettingsView methods
   */
  
  @Override
  public void setSettings(StorehouseSettings settings) {
    this.settings = settings;
  }
  
	@Override
	public void onLoadError(String message) {
		showToast(message);
	}
  
  /**
   * Failures show through showError; screens that say nothing on errors leave showError empty.
   */
  public void onUserUpdateFailed(String message) {
    showError(message);
  }

  public void showError(String message) {
    displayError(message);
  }

  protected void displayError(String message) {
    showErrorDialog(message);
  }

  /**
   * Queued like any other task; the work only starts once onResult receives the view.
   */
  protected void performUpdate(UpdateUserProfileTask task) {
    enqueueTask(task);
  }

  /*
   * Loading
   */
  
  protected void fetchSettings() {
    // The result is delivered through setSettings, or through onLoadError followed by exit on
    // failure.
    enqueueTask(new FetchSettingsTask());
  }
  
  protected static final class FetchSettingsTask implements ResultCallback {
    @Override
    public void onResult(Exitable exitable) {
      // The Exitable must implement AboutSettingsView, otherwise the cast throws
      // ClassCastException.
      performFetch((AboutSettingsView) exitable);
    }

    public void performFetch(final AboutSettingsView view) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {

        @Override
        public void run() {
          // The token from beginLoading is released in finally, so the loading state ends on both
          // success and failure.
          String taskId = services.getTaskRunner().beginLoading();

          try {
            StorehouseSettings settings = services.getApi().fetchSettings();
            view.setSettings(settings);
          } catch (APIException caught) {
            BaseProfileSettingsActivity.logger.error("ERROR couldn't get user profile", caught);
            view.onLoadError(ErrorMessages.getErrorMessage(caught, "Couldn't get user profile"));
            // The screen closes after a failed fetch, so it never stays open with no settings to
            // show.
            view.exit();
          } finally {
            services.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }
  }
  
  protected static class UpdateUserProfileTask implements ResultCallback {

    @Override
    public void onResult(Exitable exitable) {
      // The Exitable must implement AboutSettingsView, otherwise the cast throws
      // ClassCastException.
      performUpdate((AboutSettingsView) exitable);
    }

    private final UserTemplate template;
    
    public UpdateUserProfileTask(UserTemplate template) {
      this.template = template;
    }
    
    public void performUpdate(final AboutSettingsView view) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {

        @Override
        public void run() {
          StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever()
              .getSessionFromPersistance();
          
          // Checked before beginLoading, so returning early leaves no task to finish.
          if (session == null) {
            BaseProfileSettingsActivity.logger.error(
                "Error: Must be logged in to update user profile settings");
            
            view.onUserUpdateFailed("Must be logged in to update user profile settings");
            view.exit();
            return;
          }
          // The ID always comes from the persisted session, overwriting any ID the caller put in
          // the template.
          template.setID(session.getUser().getID());
          String taskId = services.getTaskRunner().beginLoading();

          try {
            StorehouseUser updatedUser = services.getApi().updateUser(template.toMap());
            try {
              // The status and session refresh has its own catch, so a refresh failure is only
              // logged and the update is still reported through onUserUpdated.
              services.getApi().getAppStatus();
              services.getApi().fetchUpdatedSession();
            } catch (APIException refreshCaught) {
              BaseProfileSettingsActivity.logger.error(
                  "Error: Unable to refresh session after user profile update.", refreshCaught);
            }
            view.onUserUpdated(updatedUser);
          } catch (APIException caught) {
            BaseProfileSettingsActivity.logger.error("Error: Unable to update user profile settings.");

            // This failure message reaches whichever onUserUpdateFailed the concrete screen
            // overrides.
            view.onUserUpdateFailed(ErrorMessages.getErrorMessage(caught,
                "Unable to update user profile settings."));
          } finally {
            services.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }
  }

}
