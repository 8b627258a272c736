/*
 * A LoadingView that shows a modal ProgressDialog on the given activity, with at most one dialog
 * open at a time.
 */
package com.elsanor.activities;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogLoadingView implements LoadingView {

    private volatile ProgressDialog dialog;

    private final Activity activity;

    public ProgressDialogLoadingView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void show() {
        // A repeated show call keeps the dialog that is already open instead of stacking another.
        if (dialog == null) {
            dialog = ProgressDialog.show(activity, "", "Loading. Please wait...");
        }
    }

    @Override
    public synchronized void hide() {
        if (dialog != null) {
            dialog.hide();
            dialog.dismiss();
            // Clearing the field lets the next show call create a fresh dialog.
            dialog = null;
        }
    }
}
