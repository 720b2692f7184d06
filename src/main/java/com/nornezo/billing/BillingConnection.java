/*
 * ServiceConnection for the Play billing service: on connect it stores the service interface on
 * BillingHelper and refreshes purchases; on disconnect it clears the reference.
 */
package com.nornezo.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

final class BillingConnection implements ServiceConnection {
    private BillingHelper billing;
    BillingConnection(BillingHelper billing) {
        this.billing = billing;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        billing.service = IInAppBillingService.Stub.asInterface(binder);
        OwnedItemsTask itemsDoer = new OwnedItemsTask(billing);
        // run() is called directly, so both tasks finish in order on the callback thread, and the
        // history task sees premium already updated from the owned items.
        itemsDoer.run();
        PurchaseHistoryTask hd = new PurchaseHistoryTask(billing);
        hd.run();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        billing.service = null;
    }
}
