/*
 * Declares the callbacks a settings screen receives: load and general errors, the loaded settings,
 * exit, and the result of a user update.
 */
package com.elsanor.activities.profile.settings.view;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseUser;

public interface AboutSettingsView extends Exitable {

	void onLoadError(String string);

	void showError(String string);

	void setSettings(StorehouseSettings settings);

	@Override
	void exit();

	void onUserUpdated(StorehouseUser user);

	void onUserUpdateFailed(String message);

}
