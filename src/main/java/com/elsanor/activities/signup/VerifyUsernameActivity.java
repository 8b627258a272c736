/*
 * Lets a newly signed-up user choose a username, prefilled from the persisted session's user, and
 * sends it through an UpdateUserTask on the upload queue. The activity is its own
 * VerifyUsernameCallback: the task checks availability, updates the user, refreshes the session
 * and reports success or an error back to it. Success, the Back key and the action-bar home button
 * all lead to navigateToSpaces, which clears the task stack and opens the spaces timeline.
 * setUpPresenters requires a persisted session that has a user.
 */
package com.elsanor.activities.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.UserTemplate;
import com.elsanor.utils.ErrorMessages;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyUsernameActivity extends BaseActivity<VerifyUsernameCallback> implements VerifyUsernameCallback {
  private static final Logger logger = LoggerFactory.getLogger(VerifyUsernameActivity.class);
  private EditText usernameEditText;
  private Button verifyUsernameButton;

  @Override
  protected void onAppNotReady() {
    this.setContentView(R.layout.flash_screen);
  }

  @Override
  protected Set<Binding<?>> getTasks() {
    return null;
  }

  @Override
  protected Set<Display2> getViews() {
    Set<Display2> views = new HashSet<Display2>();
    // The activity registers itself as its only view, so the task's callbacks are its own methods.
    views.add(this);
    return views;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.screenTitle_verifyUserName);
  }

  @Override
  protected void onActionBarReady(ActionBar bar) {
    bar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void setUpPresenters() {
    // Requires getSessionFromPersistance to return a session here, since getUser is called on it
    // directly.
    final StorehouseUser user = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance().getUser();

    setContentView(R.layout.activity_verify_username);

    View backgroundView = findViewById(R.id.background_view);
    ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    params.height = metrics.heightPixels;
    params.width  = metrics.widthPixels;
    backgroundView.setLayoutParams(params);

    usernameEditText = (EditText) findViewById(R.id.username);
    // The prefill happens before the watcher below is attached, so it does not change the button's
    // enabled state; the button keeps its layout state until the first edit.
    usernameEditText.setText(user.getUsername());

    verifyUsernameButton = (Button) findViewById(R.id.verify_username_button);
    verifyUsernameButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String username = usernameEditText.getText().toString();
        updateUsername(username);
      }
    });

    usernameEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Blank or whitespace-only text dims and disables the button.
        if (TextUtils.isEmpty(s.toString().trim())) {
          verifyUsernameButton.setAlpha((float) .5);
          verifyUsernameButton.setEnabled(false);
        } else {
          verifyUsernameButton.setAlpha(1);
          verifyUsernameButton.setEnabled(true);
        }
      }
    });
  }

  @Override
  protected Class<VerifyUsernameCallback> getControllerClass() {
    return VerifyUsernameCallback.class;
  }

  @Override
  public void exit() {
    finish();
  }

  @Override
  public void onUsernameVerified() {
    navigateToSpaces();
  }

  @Override
  public void onUsernameError(String errorMessage) {
    showErrorDialog(errorMessage);
  }

  @Override
  public void onBackPressed() {
    // Back skips the username step and goes to the timeline, just as success does.
    navigateToSpaces();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        navigateToSpaces();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }


  /** Movement */
  @Override
  public void navigateToSpaces() {
    // usernameEditText is null until setUpPresenters runs, so the keyboard is hidden only when the
    // field exists. NEW_TASK with CLEAR_TASK removes earlier activities, so Back from the timeline
    // cannot return to the sign-up screens.
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (usernameEditText != null) {
      imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
    }
    Intent i = new Intent(this, SpacesHomeTimelineActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    this.startActivity(i);
    this.finish();
  }

  /**
   * Holds the template built by updateUsername; onResult casts its Exitable to
   * VerifyUsernameCallback, matching getControllerClass.
   */
  private static class UpdateUserTask implements ResultCallback {
    private final UserTemplate userTemplate;

    public UpdateUserTask(UserTemplate userTemplate) {
      this.userTemplate = userTemplate;
    }

    public void performUpdate(final VerifyUsernameCallback callback) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {
        public void run() {
          // This check comes before beginLoading, so the early return leaves no task-runner entry
          // unfinished.
          if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
            logger.error("Error: Must be logged in to update user profile settings");
            callback.onUsernameError("Must be logged to update username");
            // Without a session, the user is still sent on to the timeline after the error is
            // reported.
            callback.navigateToSpaces();
            return;
          }
          String taskId = services.getTaskRunner().beginLoading();
          try {
            // The update runs only for an available name, and fetchUpdatedSession runs before
            // onUsernameVerified, so the session is refreshed before navigating. Only APIException
            // is caught.
            if (services.getApi().checkUserNameAvailability(userTemplate.getUsername())) {
              services.getApi().updateUser(userTemplate.toMap());
              services.getApi().fetchUpdatedSession();
              callback.onUsernameVerified();
            } else {
              callback.onUsernameError("Username has already been taken.");
            }
          } catch (APIException e) {
            logger.error("Error: Unable to update user profile settings.");
            callback.onUsernameError(ErrorMessages.getErrorMessage(e, "Unable to update username."));
          } finally {
            services.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }

    @Override
    public void onResult(Exitable b) {
      performUpdate((VerifyUsernameCallback) b);
    }
  }

  private void updateUsername(String newUsername) {
    StorehouseUser user = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance().getUser();
    // The template carries only the current user's ID and the new username.
    UserTemplate userTemplate = new UserTemplate();
    userTemplate.setID(user.getID());
    userTemplate.setUsername(newUsername);
    enqueueTask(new UpdateUserTask(userTemplate));
  }
}
