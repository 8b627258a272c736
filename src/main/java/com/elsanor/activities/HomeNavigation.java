/*
 * A Display2 capability for returning to the home screen; SessionStore calls it when no session is
 * present.
 */
package com.elsanor.activities;

public interface HomeNavigation extends llc.ufwa.display.Display2 {
    void navigateHome();
}
