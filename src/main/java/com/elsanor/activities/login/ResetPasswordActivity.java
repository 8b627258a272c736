/*
 * Lets a user ask for a password-reset email. The activity registers itself as the
 * ResetPasswordView in getViews. A click on the reset button enqueues a ResetPasswordPresenter
 * holding the typed email, which calls the API and reports back through onResetSuccess or
 * onResetError. Success shows a dialog naming the address and closes the screen when Done is
 * pressed or the dialog is dismissed. The reset button is enabled only while the field holds
 * non-blank text.
 */
package com.elsanor.activities.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.HomeNavigation;
import com.elsanor.activities.ResultCallback;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.utils.ErrorMessages;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordActivity extends BaseActivity<ResetPasswordView> implements ResetPasswordView {
	private static final Logger logger = LoggerFactory.getLogger(ResetPasswordActivity.class);
    private EditText emailField;
    private View resetButton;
	
	@Override
	protected Set<Binding<?>> getTasks() {
		return new HashSet<Binding<?>>();
	}

	@Override
	protected Set<Display2> getViews() {
		Set<Display2> views = new HashSet<Display2>();
		// The activity itself is the registered view, so presenter callbacks land directly on
		// exit, onResetSuccess and onResetError below.
		views.add(this);
		
		return views;
	}

	@Override
	protected Class<ResetPasswordView> getControllerClass() {
		return ResetPasswordView.class;
	}

	@Override
	protected HomeNavigation createNavigator() {
		return new HomeNavigation() {
			@Override
			public void navigateHome() {}
		};
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.screenTitle_resetPassword);
	}

	@Override
	protected void onActionBarReady(ActionBar bar) {
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onAppNotReady() {
		setContentView(R.layout.flash_screen);
	}

	@Override
	protected void setUpPresenters() {
		setContentView(R.layout.activity_reset_password);

		View background = findViewById(R.id.background_view);

		// Sizes the background view to the display's pixel width and height as read once at setup.
		ViewGroup.LayoutParams params = background.getLayoutParams();
		params.height = getResources().getDisplayMetrics().heightPixels;
		params.width = getResources().getDisplayMetrics().widthPixels;
		background.setLayoutParams(params);

		emailField = (EditText)findViewById(R.id.resetPassword_email);
		resetButton = findViewById(R.id.resetPassword_resetButton);

		// Starts disabled because the field begins empty; the watcher below is the only thing that
		// enables it.
		resetButton.setEnabled(false);
		resetButton.setAlpha(.5f);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays enabled after a click, so each further tap enqueues another
				// reset request with the email as typed, untrimmed.
				enqueueTask(new ResetPasswordPresenter(emailField.getText().toString()));
			}
		});
		
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty, so "   " keeps the button disabled.
				if(TextUtils.isEmpty(s.toString().trim())) {
					resetButton.setEnabled(false);
					resetButton.setAlpha(.5f);
				} else {
					resetButton.setEnabled(true);
					resetButton.setAlpha(1f);
				}
			}
		});
		
		// Puts focus in the email field as soon as the form is built.
		emailField.requestFocusFromTouch();
	}

	@Override
	public void exit() {
		finish();
	}

	@Override
	public void onResetSuccess() {
		// The dialog is built inside a Runnable posted to getHandler(), not directly in the
		// presenter's callback.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(ResetPasswordActivity.this)
				.setMessage("An email has been sent to " + emailField.getText().toString() + " with more instructions.")
				.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
				
				// Closing the dialog any other way also finishes the screen, so every way out of
				// the dialog leaves this activity.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				dialog.show();
			}
		});
	}

	@Override
	public void onResetError(final String error) {
		// The reset button stays enabled, so the user can correct the email and try again.
		showErrorDialog(error);
	}

	/**
	 * Holds the email captured at click time; onResult expects the registered view to be a
	 * ResetPasswordView.
	 */
	private static class ResetPasswordPresenter implements ResultCallback {
		private final String email;
		
		@Override
		public void onResult(Exitable exitable) {
			performReset((ResetPasswordView)exitable);
		}
		
		public ResetPasswordPresenter(String email) {
			this.email = email;
		}
		
		/**
		 * Only APIException is caught, so any other exception reaches neither callback; finally
		 * still ends the loading in every case.
		 */
		public void performReset(final ResetPasswordView view) {
			final MediaServices services = StorehouseApplication.getServiceLocator();
			
			services.getUploadQueue().execute(new Runnable() { @Override
			public void run() {
				// endLoading in finally balances this call on success and on failure.
				final String key = services.getTaskRunner().beginLoading();
				
				try {
					// Success is signalled only by this call returning without an exception.
					services.getApi().requestPasswordReset(email);
					view.onResetSuccess();
				} catch(APIException e) {
					logger.error("Error: Unable to request password reset", e);
					
					view.onResetError(ErrorMessages.getErrorMessage(e, "Unable to request password reset"));
				} finally {
					services.getTaskRunner().endLoading(key);
				}
			}});
		}
	}
}
