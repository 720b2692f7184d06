// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth).
// Only what google-api-client-android 1.30.9 uses: getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
  private final Intent intent;

  public UserRecoverableAuthException(String message, Intent intent) {
    super(message);
    this.intent = intent;
  }

  /** Intent to start (for result) so that the user can grant access; a copy each call. */
  public Intent getIntent() {
    return intent == null ? null : new Intent(intent);
  }
}
