/*
 * Shows a settings dialog for changing the password: the current password plus a new password
 * entered twice. When both new entries are identical, the current and new passwords go to the
 * hosting Context. Binding the view finds the three fields and attaches one shared watcher, which
 * enables the positive button only while all three fields are non-empty. showDialog takes over
 * that button. A click runs passwordsMatch, which shows a short toast and keeps the dialog open on
 * a mismatch. Otherwise the click delivers the values to the listener and dismisses the dialog.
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
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.preference.StorehouseDialogPreference;

public class ChangePasswordDialogPreference
        extends StorehouseDialogPreference {

    //---------------------------------------------------
    // Declarations
    //---------------------------------------------------

    public interface PasswordChangeListener{

        /**
         * oldPassword receives the current-password field and newPassword receives the
         * new-password field. The confirmation text is never passed.
         */
        void onPasswordChangeConfirmed(final String oldPassword,
                                       final String newPassword);
    }

    /**
     * Taken from the Context on each showDialog and set back to null after one delivery.
     */
    private PasswordChangeListener listener = null;

    private EditText currentPasswordEditText = null;

    private EditText newPasswordEditText = null;

    private EditText confirmPasswordEditText = null;

    //---------------------------------------------------
    // Constructors
    //---------------------------------------------------

    public ChangePasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    public ChangePasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
    }

    private void initialize() {
        // Nothing is written to shared preferences. The values go only to the listener.
        this.setPersistent(false);
        this.setDialogLayoutResource(R.layout.preference_profile_change_password);
    }


//---------------------------------------------------
    // Methods
    //---------------------------------------------------


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        this.newPasswordEditText = (EditText) view.findViewById(R.id.changePassword_newPassword);
        this.currentPasswordEditText = (EditText) view.findViewById(R.id.changePassword_currentPassword);
        this.confirmPasswordEditText = (EditText) view.findViewById(R.id.changePassword_confirmNewPassword);

        // One watcher shared by all three fields re-checks the button after any edit.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void afterTextChanged(Editable editable) {
                ChangePasswordDialogPreference.this.updateOkButton();
            }
        };

        this.currentPasswordEditText.addTextChangedListener(watcher);
        this.newPasswordEditText.addTextChangedListener(watcher);
        this.confirmPasswordEditText.addTextChangedListener(watcher);
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog binds the view, so all three field references are set before the button
        // is configured below.
        super.showDialog(state);

        final AlertDialog alertDialog = (AlertDialog) getDialog();

        // Replacing the button's click listener bypasses the default close-on-click handling. That
        // is what lets a mismatch keep the dialog open with the typed text intact.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ChangePasswordDialogPreference.this.passwordsMatch()) {
                            if (ChangePasswordDialogPreference.this.listener != null) {
                                ChangePasswordDialogPreference.this.listener.onPasswordChangeConfirmed(ChangePasswordDialogPreference.this.currentPasswordEditText.getText().toString(),
                                        ChangePasswordDialogPreference.this.newPasswordEditText.getText().toString());
                                // Cleared so the listener is not called again until the next
                                // showDialog reads it from the Context.
                                ChangePasswordDialogPreference.this.listener = null;
                            }

                            alertDialog.dismiss();
                        }
                    }
                });

        // Only a Context that implements PasswordChangeListener receives the result. With any
        // other Context, a matching click just dismisses the dialog.
        Context context = this.getContext();

        if (context instanceof PasswordChangeListener){
            this.listener = (PasswordChangeListener)context;
        }

        // Disabled on every showing until the watcher sees all three fields filled.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void updateOkButton(){
        // Only an empty field keeps the button disabled. Whitespace counts as content.
        boolean enabled = !TextUtils.isEmpty(currentPasswordEditText.getText().toString())
                && !TextUtils.isEmpty(newPasswordEditText.getText().toString())
                && !TextUtils.isEmpty(confirmPasswordEditText.getText().toString());

        Dialog dialog = this.getDialog();

        if (dialog instanceof AlertDialog){
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    /**
     * Compares only the new entry with its confirmation. The current password is not checked here.
     */
    private boolean passwordsMatch(){
        boolean match = false;

        String password = this.newPasswordEditText.getText().toString();
        String confirm = this.confirmPasswordEditText.getText().toString();

        // The comparison is exact and case-sensitive, so "Secret1" and "secret1" do not match.
        if (password.equals(confirm)){
            match = true;
        }else{
            // The toast is the only feedback. No dismiss happens, so the user can correct the
            // entries in place.
            Toast.makeText(this.getContext(), "Passwords do not match.", Toast.LENGTH_SHORT).show();
        }

        return match;
    }
}
