/*
 * Signs a user in with email and password and then sends them to the spaces home timeline.
 * setUpPresenters builds the form and keeps the login button disabled and half transparent until
 * both fields hold non-blank text. A click disables the button and enqueues a LoginPresenter that
 * carries the typed credentials. The presenter calls the API login with a device id kept in the
 * serializable cache, then reports back through the LoginView registered in getViews. On success
 * that view refreshes first-run prefs, records the login and checks Play Services before starting
 * push registration and going home; when a Play Services resolution dialog interrupts this,
 * onActivityResult or the dialog's cancel listener finishes the navigation.
 */
package com.elsanor.activities.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.HomeNavigation;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.ftue.FirstRunPrefs;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.services.RegistrationIntentService;
import com.elsanor.utils.ErrorMessages;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;
import llc.ufwa.data.exception.ConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseActivity<LoginView> {
	private static final Logger logger = LoggerFactory.getLogger(LoginActivity.class);
	private EditText emailField;
	private EditText passwordField;
	private Button loginButton;
	private RelativeLayout facebookButton;
	private RelativeLayout twitterButton;
	/**
	 * Request code given to the Play Services error dialog so onActivityResult can tell that
	 * dialog's result from any other.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private Handler handler = new Handler();
	@Override
	protected void onAppNotReady() {
		// Only the flash screen layout is set here; the form fields are looked up in
		// setUpPresenters, so they stay unassigned in this state.
		setContentView(R.layout.flash_screen);
	}
	
	@Override
	protected Set<Binding<?>> getTasks() {
		return null;
	}
	
	@Override
	protected Set<Display2> getViews() {
		Set<Display2> views = new HashSet<Display2>();
		// This anonymous LoginView is the one the presenter's callbacks reach, and it uses the
		// activity's fields, so loginButton must have been assigned by setUpPresenters before any
		// login result arrives.
		views.add(new LoginView() {
			@Override
			public void onLoginError(String error) {
				showErrorDialog(error);
				// Turns back on the button the click handler disabled, so the user can retry; its
				// alpha was never lowered on click, so it already looks active.
				loginButton.setEnabled(true);
			}
			
			@Override
			public void onLoginSuccess() {
				// The session is read back from persistence, because the value returned by the
				// login call is not kept.
				StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
				FirstRunPrefs.refreshFirstRun(LoginActivity.this, session);
				
				// A missing session or user skips only the login tracking; the first-run refresh
				// and the navigation below still run.
				if(session != null && session.getUser() != null) {
					getApp().getStorageCache().trackAuthLoggedIn(session.getUser().getID());
				}
				
				// A false result means a resolution dialog is on screen, so neither registration
				// nor navigation happens here; onActivityResult or the dialog's cancel listener
				// carries on from there.
				if(checkPlayServices()) {
					startRegistrationService();
					navigateToHome();
				}
			}
			
			@Override
			public void exit() {
				finish();
			}
		});
		return views;
	}
	
	@Override
	protected HomeNavigation createNavigator() {
		return new HomeNavigation(){
			@Override
			public void navigateHome() {}
		};
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.screenTitle_login);
	}

	@Override
	protected void onActionBarReady(ActionBar bar) {
		bar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void setUpPresenters() {
		setContentView(R.layout.activity_login);

		// Sizes the background view to the display's pixel width and height as read once at setup.
		View background = findViewById(R.id.background_view);

		ViewGroup.LayoutParams params = background.getLayoutParams();
		params.height = getResources().getDisplayMetrics().heightPixels;
		params.width = getResources().getDisplayMetrics().widthPixels;
		background.setLayoutParams(params);

		loginButton = (Button)findViewById(R.id.login_button);
		emailField = (EditText)findViewById(R.id.email);
		passwordField = (EditText)findViewById(R.id.password);
		
		findViewById(R.id.login_forgotPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
			}
		});
		
		twitterButton = (RelativeLayout)findViewById(R.id.login_with_twitter_button);
		facebookButton = (RelativeLayout)findViewById(R.id.login_with_facebook_button);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Starts disabled because both fields begin empty; only the watcher below enables it.
		loginButton.setEnabled(false);
		loginButton.setAlpha(.5f);
		
		TextWatcher listener = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String email = emailField.getText().toString();
				String password = passwordField.getText().toString();
				
				if(!TextUtils.isEmpty(email.trim()) && !TextUtils.isEmpty(password.trim())) {
					loginButton.setEnabled(true);
					loginButton.setAlpha(1f);
				} else {
					loginButton.setEnabled(false);
					loginButton.setAlpha(.5f);
				}
			}
		};
		
		emailField.addTextChangedListener(listener);
		passwordField.addTextChangedListener(listener);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling before enqueueing blocks a second submit while one is pending; only
				// onLoginError enables it again, since success leaves the screen.
				loginButton.setEnabled(false);
				// The credentials are copied as strings at click time, untrimmed, so later edits
				// to the fields do not change the pending login.
				enqueueTask(new LoginPresenter(emailField.getText().toString(), passwordField.getText().toString()));
			}
		});


		
	}

	@Override
	protected Class<LoginView> getControllerClass() {
		return LoginView.class;
	}
	
	// Returns false only while a resolution dialog is shown; unsupported devices continue without push
	private boolean checkPlayServices() {
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        // A resolvable error shows a dialog that reports back under the request code; an
	        // unresolvable one only logs and falls through to true, so login proceeds without push
	        // registration.
	        if (apiAvailability.isUserResolvableError(resultCode)) {
	            apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog still goes home, but without starting
						// registration.
						navigateToHome();
					}
				}).show();
	            return false;
	        } else {
	            logger.info("This device does not support Push Notifications.");
	        }
	    }
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		  case PLAY_SERVICES_RESOLUTION_REQUEST:
		    // Registration starts only when the resolution finished with RESULT_OK; any other
		    // result goes home without it.
		    if(resultCode == RESULT_OK) {
		    	startRegistrationService();
		    }
		    break;
		  default:
			  super.onActivityResult(requestCode, resultCode, data);
			  break;
		}
		
		// This runs after every request code, including ones passed to the superclass, so any
		// activity result sends the user home and closes this screen.
		navigateToHome();
	}
	
	private void navigateToHome() {
		Intent intent = new Intent(this, SpacesHomeTimelineActivity.class);
		// NEW_TASK with CLEAR_TASK makes the timeline the root of a fresh task, so back does not
		// return to login; finish closes this activity as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	private void startRegistrationService() {
		final Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

	/**
	 * Holds the credentials captured at click time; onResult expects the registered view to be a
	 * LoginView.
	 */
	private static class LoginPresenter implements ResultCallback {
		private final String email;
		private final String password;
		
		@Override
		public void onResult(Exitable exitable) {
			performLogin((LoginView)exitable);
		}
		
		public LoginPresenter(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		/**
		 * Work runs in a Runnable given to the upload queue; APIException, ConversionException and
		 * IllegalStateException each end in onLoginError, while any other exception reaches
		 * neither callback, though finally still ends the loading.
		 */
		public void performLogin(final LoginView view) {
			final MediaServices services = StorehouseApplication.getServiceLocator();
			
			services.getUploadQueue().execute(new Runnable() { @Override
			public void run() {
				// Every beginLoading is paired with the endLoading in finally, which runs on success, on
				// each caught error and on any other exception.
				final String key = services.getTaskRunner().beginLoading();
				
				try {
					// Reuse the persisted device id, creating it on first login
					String uuid = (String)StorehouseApplication.getServiceLocator().getSerializableCache().get("uuid-cache-key");
					
					// The first login on a device creates a random UUID and stores it under the
					// same key, so later logins send the same id.
					if(uuid == null) {
						uuid = UUID.randomUUID().toString();
						StorehouseApplication.getServiceLocator().getSerializableCache().put("uuid-cache-key", uuid);
					}
					
					// Success is signalled only by this call returning without an exception; its
					// return value is not used.
					services.getApi().login(email, password, uuid);
					view.onLoginSuccess();
				} catch(APIException e) {
					logger.error("ERROR:", e);
					
					// ErrorMessages builds the text from the exception, with "Unable to Log In"
					// given as the fallback.
					view.onLoginError(ErrorMessages.getErrorMessage(e, "Unable to Log In"));
				} catch(ConversionException e) {
					logger.error("ERROR:", e);
					
					view.onLoginError("Unable to Log In");
				} catch(IllegalStateException e) {
					logger.error("ERROR:", e);
					
					view.onLoginError("Already Logged In");
				} finally {
					services.getTaskRunner().endLoading(key);
				}
			}});
		}
	}
}
