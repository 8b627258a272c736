package com.elsanor.activities.profile.settings.view;

public interface ProfileNotificationsView extends AboutSettingsView {

	void showNotice(String string);

	/**
	 * Sets the toggle for the option named by field to the given state.
	 */
	void setOptionEnabled(String field, boolean option);

}
