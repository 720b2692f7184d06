/*
 * Thread that asks the billing service for in-app purchases and saves each purchase token under
 * its product id. It rebuilds "owned_items" from those with purchaseState 0 and then refreshes
 * App.premium. Any exception, such as from an unbound service or bad JSON, ends it silently,
 * leaving owned_items as it was.
 */
package com.nornezo.billing;

import android.os.Bundle;

import com.nornezo.App;

import java.util.ArrayList;

import org.json.JSONObject;

final class OwnedItemsTask extends Thread {
    private BillingHelper billing;
    OwnedItemsTask(BillingHelper billing) {
        this.billing = billing;
    }

    @Override
    public final void run() {
        try {
            Bundle bundle = billing.service.getPurchases(3, billing.packageName, "inapp", null);
            int response = bundle.getInt("RESPONSE_CODE");
            // Response code 0 is success in billing API v3; other codes skip the update.
            if (response == 0) {
                ArrayList<String> list = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String onwedItems = "";
                for (int i = 0; i < list.size(); ++i) {
                    String purchaseData = list.get(i);

                    JSONObject sd = new JSONObject(purchaseData);
                    String purchaseToken = sd.getString("purchaseToken");
                    String productId = sd.getString("productId");
                    App.saveString(productId, purchaseToken);

                    int purchaseState = sd.getInt("purchaseState");
                    // Only purchaseState 0 (purchased) is kept, so an item in another state drops
                    // out of owned_items; premium already set stays set.
                    if (purchaseState == 0) {
                        onwedItems += "<" + productId + ">";
                    }
                }
                App.saveString("owned_items", onwedItems);
                BillingHelper.checkPremiumPurchase();
            }
        } catch (Exception e) {
        }
    }
}
