/*
 * Display contract for the home screen: hide or show the login and sign-up buttons, plus exit.
 */
package com.elsanor.activities.home;

import com.elsanor.activities.Exitable;

public interface HomeView extends Exitable {
    void hideAuthButtons();

    void showAuthButtons();
}
