/*
 * Callback pair notified when an operation starts and when it is cancelled.
 */
package com.elsanor.activities.storycreation;

public interface CancelableListener {
    void onStarted();
    void onCancel();
}
