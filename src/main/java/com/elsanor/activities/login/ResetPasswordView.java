/*
 * Callbacks reporting a reset request's outcome, plus exit inherited from Exitable.
 */
package com.elsanor.activities.login;

import com.elsanor.activities.Exitable;

public interface ResetPasswordView extends Exitable {
	void onResetSuccess();
	
	void onResetError(String error);
}
