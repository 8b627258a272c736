package com.elsanor.activities.profile.settings.view;

public interface ProfileSettingsView extends AboutSettingsView {

	void showPrivacyError(String string);

	void showLoginError(String string);

	/**
	 * Shown when a save starts; hideSaveProgress removes it when the save ends.
	 */
	void showSaveProgress();

	void hideSaveProgress();

}
