/*
 * Names the edit-settings view; it adds nothing to the callbacks of AboutSettingsView.
 */
package com.elsanor.activities.profile.settings.view;

public interface EditSettingsView extends AboutSettingsView {

}
