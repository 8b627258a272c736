/*
 * Shows a settings dialog that collects a new email address and the current password, then passes
 * both to the hosting Context when the positive button is pressed. Binding the view finds both
 * fields, fills the email field from the preference summary and attaches one shared watcher.
 * Showing the dialog takes over the positive button, picks up the listener from the Context, and
 * disables the button until updateOkButton sees both fields filled.
 */
package com.elsanor.activities.profile.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.elsanor.R;
import com.elsanor.preference.StorehouseDialogPreference;

public class ChangeEmailDialogPreference
        extends StorehouseDialogPreference {

    //---------------------------------------------------
    // Declarations
    //---------------------------------------------------

    public interface EmailChangeListener{

        /**
         * Receives the field text exactly as typed. Neither value is trimmed or checked beyond
         * being non-empty.
         */
        void onEmailChangeConfirmed(final String newEmail,
                                    final String currentPassword);
    }

    /**
     * Set from the Context on each showDialog and cleared after one delivery, so each showing
     * delivers at most once.
     */
    private EmailChangeListener listener = null;

    private EditText emailEditText = null;

    private EditText currentPasswordEditText = null;

    //---------------------------------------------------
    // Constructors
    //---------------------------------------------------

    public ChangeEmailDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    public ChangeEmailDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
    }

    private void initialize() {
        // The entered values go only to the listener, so nothing is written to shared preferences.
        this.setPersistent(false);
        this.setDialogLayoutResource(R.layout.preference_profile_change_email);
    }


    //---------------------------------------------------
    // Methods
    //---------------------------------------------------


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        this.emailEditText = (EditText) view.findViewById(R.id.changeEmail_emailAddress);
        // The text is set before the watcher is attached, so filling it here does not run
        // updateOkButton.
        this.emailEditText.setText(this.getSummary());

        this.currentPasswordEditText = (EditText) view.findViewById(R.id.changeEmail_currentPassword);

        // A single watcher serves both fields and re-checks the button state after an edit in
        // either one.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void afterTextChanged(Editable editable) {
                ChangeEmailDialogPreference.this.updateOkButton();
            }
        };

        this.emailEditText.addTextChangedListener(watcher);
        this.currentPasswordEditText.addTextChangedListener(watcher);
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog binds the view, which fills both fields, and shows the dialog, so
        // getButton below can find the buttons.
        super.showDialog(state);

        final AlertDialog alertDialog = (AlertDialog) getDialog();

        // Replacing the button's own click listener bypasses the default handling, so the dialog
        // closes only through the dismiss call below.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ChangeEmailDialogPreference.this.listener != null){
                            ChangeEmailDialogPreference.this.listener.onEmailChangeConfirmed(ChangeEmailDialogPreference.this.emailEditText.getText().toString(),
                                    ChangeEmailDialogPreference.this.currentPasswordEditText.getText().toString());
                            ChangeEmailDialogPreference.this.listener = null;
                        }

                        alertDialog.dismiss();
                    }
                });

        // The listener is read at show time. A Context that does not implement EmailChangeListener
        // leaves it null, so a click only dismisses the dialog.
        Context context = this.getContext();

        if (context instanceof EmailChangeListener){
            this.listener = (EmailChangeListener)context;
        }

        // Starts disabled because the password field is empty each time the dialog is shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void updateOkButton(){
        // Whitespace counts as content, so a single space in each field enables the button.
        boolean enabled = !TextUtils.isEmpty(emailEditText.getText().toString())
                && !TextUtils.isEmpty(currentPasswordEditText.getText().toString());

        Dialog dialog = this.getDialog();

        // getDialog can return null, and instanceof rejects null, so the button update is skipped
        // in that case.
        if (dialog instanceof AlertDialog){
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }
}
