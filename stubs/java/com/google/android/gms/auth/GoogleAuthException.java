// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth),
// which is not available to this build. Only what google-api-client-android 1.30.9 uses.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
  public GoogleAuthException(String message) {
    super(message);
  }
}
