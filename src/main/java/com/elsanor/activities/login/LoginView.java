/*
 * Callbacks through which a login attempt reports its outcome to the screen.
 */
package com.elsanor.activities.login;

import com.elsanor.activities.Exitable;

public interface LoginView extends Exitable {	
	void onLoginSuccess();
	
	void onLoginError(String error);
}
