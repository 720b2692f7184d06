/*
 * Thread that checks whether the payloads read back from purchases contain the double hash of any
 * account email, built as in AccountScanner, and logs "okay" on a match or "izmama" otherwise;
 * with no payloads it does nothing.
 */
package com.nornezo.billing;

import com.nornezo.App;

final class PremiumChecker extends Thread {
    private BillingHelper billing;
    PremiumChecker(BillingHelper billing) {
        this.billing = billing;
    }

    @Override
    public final void run() {
        if (!billing.ownedPayloads.isEmpty()) {
            boolean result = false;
            for (String email : BillingHelper.emails) {
                String firstHash = BillingHelper.sha1Hex(BillingHelper.productId + email);
                String secondHash = BillingHelper.sha1Hex(BillingHelper.secondSalt + firstHash);
                // A substring search, because ownedPayloads joins all payloads into one string.
                int i = billing.ownedPayloads.indexOf(secondHash);
                if (i >= 0) {
                    result = true;
                    break;
                }
            }
            if (result) {
                App.logEvent("okay");
            } else {
                App.logEvent("izmama");
            }
        }
    }
}
