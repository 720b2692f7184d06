/*
 * Singleton that binds the Play in-app billing service (API version 3), keeps premium status in
 * step with the "owned_items" preference and records purchase results. ensureInitialized creates
 * the instance, binds the service through BillingConnection, marks premium from stored items and
 * loads the account emails. Those emails feed the hashed developer payload built by AccountScanner
 * and checked by PremiumChecker. Owned product ids are kept as one string of "<productId>" tokens,
 * and premium is set when productId occurs anywhere in it.
 */
package com.nornezo.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;

import com.android.vending.billing.IInAppBillingService;
import com.nornezo.App;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingHelper {

    static String secondSalt = "1946";
    static String productId = "liscyt_premium_1";

    /**
     * Null until the connection callback assigns it, and null again after a disconnect.
     */
    IInAppBillingService service;
    String packageName = "";

    static boolean historyLoaded = false;
    public static ArrayList<String> emails = new ArrayList<String>();
    private static BillingHelper instance;

    /**
     * Empty until scanEmailHashes' thread fills it; getBuyIntent sends whatever it holds at that
     * moment.
     */
    String developerPayload = "";
    /**
     * All developerPayload values read back by PurchaseHistoryTask, concatenated and searched by
     * PremiumChecker.
     */
    String ownedPayloads = "";
    private BillingConnection connection;
    
    private BillingHelper() {
        new ArrayList<String>();
    }

    /**
     * Any exception, including the one from a still-null service, makes this return null.
     */
    public final PendingIntent getBuyIntent() {
        PendingIntent res = null;
        try {
            Bundle boughtBundle = service.getBuyIntent(3, packageName, productId, "inapp", developerPayload);
            res = boughtBundle.getParcelable("BUY_INTENT");
        } catch (Exception e) {
            res = null;
        }

        return res;
    }

    /**
     * Returns lowercase hex, two characters per digest byte, or "" if hashing throws.
     */
    static String sha1Hex(String toHash) {
        String hash = "";
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("iso-8859-1");
            sha1.update(bytes, 0, bytes.length);
            byte[] sha1hash = sha1.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : sha1hash) {
                // Masking after the shift takes the high nibble even for negative bytes. E.g. 0xA3
                // gives i = 10, written as 'a' (10 - 10 + 97); then i = 3 gives '3', so the byte
                // becomes "a3".
                int i = (b >>> 4) & 0xf;
                for (int j = 0; j < 2; j++) {
                    char c2 = 0;
                    if (i >= 0 && i <= 9) {
                        c2 = (char) (i + 48);
                    } else {
                        c2 = (char) (i - 10 + 97);
                    }
                    sb.append(c2);
                    i = b & 15;
                }
            }
            hash = sb.toString();
        } catch (Exception e) {
        }

        return hash;
    }

    /**
     * The first call binds the service, so App.instance must already be set.
     */
    public static BillingHelper getInstance() {
        ensureInitialized();
        BillingHelper res = instance;
        return res;
    }

    /**
     * Only the first call does work. Binding is asynchronous, so service stays null until
     * BillingConnection is called back.
     */
    public static void ensureInitialized() {
        if(instance == null) {
            BillingHelper b = new BillingHelper();
            instance = b;
            b.packageName = App.instance.getPackageName();
            b.connection = new BillingConnection(b);

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            App.instance.bindService(serviceIntent, b.connection, Context.BIND_AUTO_CREATE);
            checkPremiumPurchase();
            loadEmailAccounts();
        }
    }

    /**
     * Only ever sets premium to true, and any owned_items text containing productId counts.
     */
    public static void checkPremiumPurchase() {
        String ownedItems = App.getStringPref("owned_items");
        int i = ownedItems.indexOf(productId);
        if (i >= 0) {
            App.premium = true;
        }
    }

    public final void scanEmailHashes() {
        AccountScanner accountScanner = new AccountScanner(this);
        accountScanner.start();
    }

    static void startPremiumCheck(BillingHelper billing) {
        PremiumChecker premiumChecker = new PremiumChecker(billing);
        premiumChecker.start();
    }

    /**
     * The list is cleared first so repeated loads do not duplicate entries; only account names
     * matching the email pattern are kept.
     */
    private static void loadEmailAccounts() {
        emails.clear();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(App.instance);
        Account accounts[] = accountManager.getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String accountName = account.name;
                emails.add(accountName);
            }
        }
    }

    /**
     * When requestCode equals RESULT_OK, premium is set, the purchase token is saved under its
     * product id and "<productId>" is appended to owned_items. Malformed purchase JSON leaves
     * premium set but the preference unchanged.
     */
    public static boolean onPurchaseResult(int requestCode, Intent data) {
        boolean res = false;
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (requestCode == Activity.RESULT_OK) {
            res = true;
            App.premium = true;
            App.logEvent("pokupka");

            JSONObject sd = null;
            try {
                sd = new JSONObject(purchaseData);
                String purchaseToken = sd.getString("purchaseToken");
                String productId = sd.getString("productId");
                App.saveString(productId, purchaseToken);
                String ownedItems = App.getStringPref("owned_items");
                ownedItems += "<" + productId + ">";
                App.saveString("owned_items", ownedItems);
            } catch (JSONException e) {

            }
        }
        return res;
    }
}
