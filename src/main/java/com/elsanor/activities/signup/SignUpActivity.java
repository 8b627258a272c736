/*
 * Collects a full name, email and password, confirms the email in a dialog, then queues a
 * SignUpTask that calls the sign-up API with a per-install UUID kept in the serializable cache.
 * The task reports back through a SignUpCallback; the one registered in getViews records the
 * signed-up user, checks Google Play services, starts the registration service and opens
 * VerifyUsernameActivity. The create-account button stays disabled until all three fields hold
 * non-blank text. When Play services need user action, the flow resumes from the error dialog's
 * cancel listener or from onActivityResult.
 */
package com.elsanor.activities.signup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.HomeNavigation;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.ftue.FirstRunPrefs;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.services.RegistrationIntentService;
import com.elsanor.utils.ErrorMessages;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;
import llc.ufwa.data.exception.ConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUpActivity extends BaseActivity<SignUpCallback> {
  private static final Logger logger = LoggerFactory.getLogger(SignUpActivity.class);

  /**
   * Carries the entered values from createAccount to a background run; the cast in onResult
   * requires the Exitable it receives to be a SignUpCallback, matching getControllerClass.
   */
  private static class SignUpTask implements ResultCallback {
    private final String fullName;
    private final String password;
    private final String email;

    public SignUpTask(final String fullName, final String password, final String email) {
      this.fullName = fullName;
      this.password = password;
      this.email = email;
    }

    public void performSignUp(final SignUpCallback callback) {
      final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
      mediaServices.getUploadQueue().execute(new Runnable() {
        @Override
        public void run() {
          // The id from beginLoading is released in the finally block, so the loading state ends
          // whether signUp succeeds or throws.
          String taskId = mediaServices.getTaskRunner().beginLoading();
          try {
            // Try to get cached UUID
            String uuid = (String) mediaServices.getSerializableCache().get("uuid-cache-key");

            // Create a new UUID if no cache has been created
            if (uuid == null) {
              uuid = UUID.randomUUID().toString();
              // Storing the new value means every later sign-up from this install sends the same
              // UUID instead of a fresh one.
              mediaServices.getSerializableCache().put("uuid-cache-key", uuid);
            }

            // Only APIException and ConversionException are caught, and onSignUpSuccess runs only
            // when signUp returns without throwing.
            mediaServices.getApi().signUp(fullName, password, email, uuid);
            callback.onSignUpSuccess();
          } catch (APIException e) {
            callback.onSignUpError(ErrorMessages.getErrorMessage(e, "Unable to create account"));
            logger.error("ERROR couldn't get user profile", e);
          } catch (ConversionException e) {
            logger.error("ERROR:", e);
            callback.onSignUpError("Unable to Sign UP");
          } finally {
            mediaServices.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }

    @Override
    public void onResult(Exitable b) {
      performSignUp((SignUpCallback) b);
    }
  }

  private EditText fullNameEditText;
  private EditText emailEditText;
  private EditText passwordEditText;
  private Button createAccountButton;

  @Override
  protected void onAppNotReady() {
    this.setContentView(R.layout.flash_screen);
  }

  /**
   * Returns null rather than an empty set; this screen supplies no Binding tasks.
   */
  @Override
  protected Set<Binding<?>> getTasks() {
    return null;
  }

  @Override
  protected Set<Display2> getViews() {
    Set<Display2> views = new HashSet<Display2>();
    // The screen's only view, an anonymous SignUpCallback that handles success, error and exit.
    views.add(new SignUpCallback() {

      @Override
      public void onSignUpSuccess() {
        // The session is read from persistence twice, once for FirstRunPrefs and once for
        // tracking; tracking is skipped when there is no session or the session has no user.
        FirstRunPrefs.refreshFirstRun(SignUpActivity.this,
                StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance());

        StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();

        // Store the ID of the logged in user
        if (session != null && session.getUser() != null) {
          SignUpActivity.this.getApp().getStorageCache().trackAuthSignedUp(session.getUser().getID());
        }


        // When checkPlayServices returns false it has shown a resolvable-error dialog, and the
        // verify-username screen is then started from that dialog's cancel listener or from
        // onActivityResult instead of here.
        if (checkPlayServices()) {

          startRegistrationService();
          startVerifyUsernameActivity();
        }
      }

      @Override
      public void exit() {
        finish();
      }

      @Override
      public void onSignUpError(String errorMessage) {
          showErrorDialog(errorMessage);
      }
    });
    return views;
  }

  @Override
  protected HomeNavigation createNavigator() {
    // navigateHome does nothing on this screen.
    return new HomeNavigation() {
      @Override
      public void navigateHome() {
        // No op.
      }
    };
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.screenTitle_signUp);
  }

  @Override
  protected void onActionBarReady(ActionBar bar) {
    bar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void setUpPresenters() {
    // The button starts disabled and half transparent because all three fields start empty.
    setContentView(R.layout.activity_signup);

    // The background view is stretched to the full display size in pixels, for example 1080 by
    // 1920 on a screen of that size.
    View backgroundView = findViewById(R.id.background_view);
    ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    params.height = metrics.heightPixels;
    params.width  = metrics.widthPixels;
    backgroundView.setLayoutParams(params);

    fullNameEditText = (EditText) findViewById(R.id.full_name);
    emailEditText    = (EditText) findViewById(R.id.email);
    passwordEditText = (EditText) findViewById(R.id.password);
    createAccountButton = (Button) findViewById(R.id.create_account_button);
    createAccountButton.setEnabled(false);
    createAccountButton.setAlpha((float) .5);

    // One watcher serves all three fields, so an edit to any one of them re-checks all three.
    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
      @Override
      public void afterTextChanged(Editable s) {
          String fullName = fullNameEditText.getText().toString();
          String email = emailEditText.getText().toString();
          String password = passwordEditText.getText().toString();

          if(TextUtils.isEmpty(fullName.trim()) || TextUtils.isEmpty(email.trim()) || TextUtils.isEmpty(password.trim()) ){
            createAccountButton.setEnabled(false);
            createAccountButton.setAlpha((float) .5);
          } else {
            createAccountButton.setEnabled(true);
            createAccountButton.setAlpha(1);
          }

     }

      };
      fullNameEditText.addTextChangedListener(textWatcher);
      emailEditText.addTextChangedListener(textWatcher);
      passwordEditText.addTextChangedListener(textWatcher);

    createAccountButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
            // Clicking does not create the account directly; the user must first confirm the
            // email.
            showEmailConfirmation();

      }
    });
  }

  @Override
  protected Class<SignUpCallback> getControllerClass() {
    return SignUpCallback.class;
  }

  private void showEmailConfirmation(){
    // The email shown is captured here, but createAccount re-reads every field when Yes is
    // pressed. The dialog is built through the activity's handler, and No has no listener, so it
    // only closes the dialog.
    final String email = emailEditText.getText().toString();
    getHandler().post(new Runnable() {

      @Override
      public void run() {
        new AlertDialog.Builder(SignUpActivity.this)
                .setTitle("Is this correct?")
                .setMessage("You entered your email as: "+email)
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createAccount();
                    }
                })
                .create().show();
      }
    });



  }

  private void createAccount() {
    // Reads the current field texts; the constructor takes them in the order name, password,
    // email.
    enqueueTask(new SignUpTask(
      fullNameEditText.getText().toString(),
      passwordEditText.getText().toString(),
      emailEditText.getText().toString()));
  }

    /**
     * Returns true when Play services are available and also when the error is not
     * user-resolvable, in which case only a log line is written. Returns false only after showing
     * the resolvable-error dialog with request code 9000, whose outcome comes back through
     * onActivityResult.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(SignUpActivity.this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(SignUpActivity.this, result,
                        9000, new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                startVerifyUsernameActivity();
                            }
                        }).show();
                return false;
            }
            logger.info("This device does not support Push Notifications.");
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registration starts only for request code 9000 with result -1, the value of
        // Activity.RESULT_OK; other request codes are passed to the base class.
        switch(requestCode) {
            case 9000:
                if(resultCode == -1) {
                    startRegistrationService();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
        // Continue to username verification whatever the result
        startVerifyUsernameActivity();
    }


    private void startVerifyUsernameActivity() {
        this.startActivity(new Intent(SignUpActivity.this, VerifyUsernameActivity.class));
    }

    private void startRegistrationService() {
        Intent intent = new Intent(SignUpActivity.this, RegistrationIntentService.class);
        startService(intent);
    }
}
