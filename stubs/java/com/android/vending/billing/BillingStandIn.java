// Stand-in for the Play Store's billing service (not rebuilt here): it answers unpaid. It owns no
// purchases, and its buy intent opens PurchaseScreen, which ends without a purchase unless a
// test's own call, approveNextPurchase(), says otherwise. The host binds it for the
// "com.android.vending.billing.InAppBillingService.BIND" intent.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class BillingStandIn extends IInAppBillingService.Stub {
    private static boolean approveNext;
    private final Context context;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** Only for tests: the next purchase screen ends with a purchase. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent().setClassName(packageName, PurchaseScreen.class.getName())
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return result;
    }

    /** The purchase screen: cancelled, unless a test approved the purchase. */
    public static final class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent();
            if (approveNext) {
                approveNext = false;
                try {
                    String purchase = new JSONObject()
                            .put("productId", getIntent().getStringExtra("sku"))
                            .put("purchaseToken", "token-" + System.nanoTime())
                            .put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload")).toString();
                    data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase);
                    setResult(RESULT_OK, data);
                } catch (JSONException e) {
                    setResult(RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 6));
                }
            } else {
                setResult(RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
            }
            finish();
        }
    }
}
