package com.nornezo.billing;

import android.os.Bundle;

import com.nornezo.App;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * For premium users, once per process, this reads the developerPayload of every in-app purchase
 * into billing.ownedPayloads and starts PremiumChecker. historyLoaded is set before the request,
 * so a failed attempt is not retried. Exceptions are swallowed.
 */
final class PurchaseHistoryTask extends Thread {
    private BillingHelper billing;
    PurchaseHistoryTask(BillingHelper billing) {
        this.billing = billing;
    }

    @Override
    public final void run() {
        try {
            if(App.isPremium() && !BillingHelper.historyLoaded) {
                BillingHelper.historyLoaded = true;
                Thread.sleep(99);
                Bundle bundle = billing.service.getPurchases(3, billing.packageName, "inapp", null);
                int response = bundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> list = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Reset before concatenating so payloads are not appended to an earlier read.
                    billing.ownedPayloads = "";
                    for (int i = 0; i < list.size(); ++i) {
                        String dt = list.get(i);
                        JSONObject sd = new JSONObject(dt);
                        // getString throws when a purchase has no developerPayload, which ends the
                        // task before PremiumChecker starts.
                        String payload = sd.getString("developerPayload");
                        billing.ownedPayloads += payload;
                    }
                    PremiumChecker processor = new PremiumChecker(billing);
                    processor.start();
                }
            }
        } catch (Exception e) {
        }
    }
}
