package com.elsanor.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To use this class, just replace calls to InputMethodManager.showInput and
 * hideInput with your own calls to {@link #onKeyboardShown()}
 * and {@link #onKeyboardHidden()}.
 * 
 * This class will accept any number of showKeyboard and hideKeyboard calls,
 * and will produce zero or one actualy call to showKeyboard or hideKeyboard.
 * It does so by throttling them and only showing/hiding after a short delay
 * of 20ms.
 */
public class KeyboardVisibilityHelper {
    private static final Logger logger = LoggerFactory.getLogger(KeyboardVisibilityHelper.class);
    private Activity mActivity;

    private InputMethodManager inputMethodManager;
    private View rootView;

    private Runnable pendingUpdate;
    /**
     * Shown calls minus hidden calls since the last applied update; only its sign decides the
     * action.
     */
    private int netChange;

    public KeyboardVisibilityHelper(Activity activity) {
        this.mActivity = activity;
        inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //this should always be the content id
        rootView = activity.findViewById(android.R.id.content);
    }

    /** Causes keyboard to be shown after 20ms of time, unless
     *	cancelled out by calls to {@link #onKeyboardHidden()}.
     */
    public void onKeyboardShown() {
        netChange++;
        scheduleUpdate();
    }

    /** Causes keyboard to be hidden after 20ms of time, unless
     * cancelled out by calls to {@link #onKeyboardShown()}.
     */
    public void onKeyboardHidden() {
        netChange--;
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        logger.debug("keyboard changed " + netChange);
        // Only one update is queued at a time; calls within the 20 ms just adjust netChange. E.g.
        // shown, hidden, shown nets +1 and shows once, while equal counts do nothing.
        if (pendingUpdate == null) {
            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so any call after this point queues a fresh update.
                    pendingUpdate = null;
                    if (netChange > 0) {
                        showKeyboard();
                    } else if (netChange < 0) {
                        hideKeyboard();
                    }
                    netChange = 0;
                }
            };
            // Posting through the content view runs the update on the UI thread. It needs
            // findViewById to have found the content view.
            rootView.postDelayed(pendingUpdate, 20);
        }
    }




    protected void hideKeyboard() {
        View viewToFocus = mActivity.getCurrentFocus();
        // When nothing has focus, a new View stands in to supply the window token.
        if (viewToFocus == null) viewToFocus = new View(mActivity);

        inputMethodManager.hideSoftInputFromWindow(viewToFocus.getWindowToken(), 0);
    }

    protected void showKeyboard() {
        View viewToFocus = mActivity.getCurrentFocus();

        // With no focused view there is nothing to show input for, so the call is skipped.
        if (viewToFocus != null) {

            inputMethodManager.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
        }

    }
}
