// Stand-in for com.google.android.gms.common.AccountPicker (Google Play services base).
// Only what google-api-client-android 1.30.9 calls; hands on to the framework's account chooser.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;

public final class AccountPicker {
  private AccountPicker() {}

  @SuppressWarnings("deprecation")
  public static Intent newChooseAccountIntent(Account selectedAccount,
      ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
      boolean alwaysPromptForAccount, String descriptionOverrideText,
      String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
      Bundle addAccountOptions) {
    // Returns the framework's chooser intent, whereas Play services' AccountPicker returns one
    // that opens its own account chooser.
    return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts,
        allowableAccountTypes, alwaysPromptForAccount, descriptionOverrideText,
        addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
  }
}
