/*
 * Receives the outcome of a sign-up: success or an error message.
 */
package com.elsanor.activities.signup;

import com.elsanor.activities.Exitable;

public interface SignUpCallback extends Exitable {
  void onSignUpSuccess();
  void onSignUpError(String errorMessage);
}
