// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth), backed by
// the device's android.accounts.AccountManager. Only what google-api-client-android 1.30.9 calls:
// getToken(Context, String, String) and clearToken(Context, String).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;

public final class GoogleAuthUtil {
  private GoogleAuthUtil() {}

  /**
   * Answers the token the AccountManager holds for the "com.google" account named accountName,
   * with scope as the auth token type. None held: UserRecoverableAuthException whose intent has
   * action "com.google.android.gms.auth.GRANT" and extras "authAccount" (account name),
   * "accountType" ("com.google") and "scope". No such account: GoogleAuthException("BadUsername").
   */
  public static String getToken(Context context, String accountName, String scope)
      throws IOException, UserRecoverableAuthException, GoogleAuthException {
    AccountManager manager = AccountManager.get(context);
    Account account = null;
    if (accountName != null) {
      for (Account a : manager.getAccountsByType("com.google")) {
        if (accountName.equals(a.name)) {
          account = a;
          break;
        }
      }
    }
    if (account == null) {
      throw new GoogleAuthException("BadUsername");
    }
    String token = manager.peekAuthToken(account, scope);
    if (token != null) {
      return token;
    }
    Intent intent = new Intent("com.google.android.gms.auth.GRANT")
        .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        .putExtra("scope", scope);
    throw new UserRecoverableAuthException("NeedPermission", intent);
  }

  /** Invalidates the token in the AccountManager ("com.google" account type). */
  public static void clearToken(Context context, String token)
      throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    AccountManager.get(context).invalidateAuthToken("com.google", token);
  }
}
