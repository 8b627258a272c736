/*
 * Shows a progress dialog for a loading operation and keeps the last progress values, so a dialog
 * shown later starts at them. show replaces any current dialog and does nothing while the activity
 * is finishing, hide dismisses it, and setProgress stores the values and updates any dialog. All
 * three are synchronized, so calls from several threads don't interleave.
 */
package com.elsanor.activities.photopicker;

import android.app.Activity;

import com.elsanor.DialogFactory;
import com.elsanor.activities.LoadingView;

public class ProgressDialogController implements LoadingView {

    /**
     * Run when the user cancels the dialog.
     */
    private final Runnable onCancelled;
    private final Activity activity;

    private DialogFactory.UploadProgressListener progressDialog;


    /**
     * Stored even while no dialog exists, so show can start a new one at the latest values.
     */
    private int progress;
    private int maxProgress;
    
    public ProgressDialogController(Activity activity, Runnable onCancelled) {
        this.activity = activity;
        this.onCancelled = onCancelled;
    }

    @Override
    public synchronized void show() {
        if (!activity.isFinishing()) {
            // Dismissed first so repeated show calls leave only one dialog on screen.
            if (progressDialog != null) {
            	progressDialog.dismiss();
            }
            
            progressDialog = DialogFactory.showUploadProgress(activity, new DialogFactory.CancelListener() {

                public void onCancelled() {
                    onCancelled.run();
                }
            });
            progressDialog.updateProgress(progress, maxProgress);
            progressDialog.onVisibilityChanged(DialogFactory.Visibility.NONE);
        }
    }

    @Override
    public synchronized void hide() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public synchronized void setProgress(int progress, int maxProgress) {
        
        this.progress = progress;
        this.maxProgress = maxProgress;
        if (progressDialog != null) {
            progressDialog.updateProgress(progress, maxProgress);
        }
    }
}
