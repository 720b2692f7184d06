/*
 * Background thread that builds the purchase developer payload by hashing each account email twice
 * with sha1Hex and joining them as "<hash>" tokens into billing.developerPayload; with no emails
 * it is empty.
 */
package com.nornezo.billing;

final class AccountScanner extends Thread {
    private BillingHelper billing;
    AccountScanner(BillingHelper billing) {
        this.billing = billing;
    }

    @Override
    public final void run() {
        String tokens = "";
        for (String email : BillingHelper.emails) {
            String firstHash = BillingHelper.sha1Hex(BillingHelper.productId + email);
            String secondHash = BillingHelper.sha1Hex(BillingHelper.secondSalt + firstHash);
            tokens += "<" + secondHash + ">";
        }
        billing.developerPayload = tokens;
    }
}
