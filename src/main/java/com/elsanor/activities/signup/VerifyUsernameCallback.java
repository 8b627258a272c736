/*
 * Callbacks the username update task uses to report results and navigate.
 */
package com.elsanor.activities.signup;

import com.elsanor.activities.Exitable;

public interface VerifyUsernameCallback extends Exitable {
  void onUsernameError(String errorMessage);
  void onUsernameVerified();
  void navigateToSpaces();
}
