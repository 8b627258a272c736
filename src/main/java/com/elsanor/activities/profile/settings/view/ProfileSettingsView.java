/*
 * Extends the settings view with success and failure callbacks for email and password changes.
 */
package com.elsanor.activities.profile.settings.view;

public interface ProfileSettingsView extends AboutSettingsView {

	void onEmailChanged();

	void onEmailChangeFailed(String message);

	void onPasswordChanged();

	void onPasswordChangeFailed(String message);

}
