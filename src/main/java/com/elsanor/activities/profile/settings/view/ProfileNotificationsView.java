package com.elsanor.activities.profile.settings.view;

public interface ProfileNotificationsView extends AboutSettingsView {

	/**
	 * The server accepted the new state of the setting named by settingKey.
	 */
	void onSettingsUpdated(String settingKey, boolean value);

	void onSettingsUpdateFailed(String message);

}
