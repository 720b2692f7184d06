/*
 * Purchase screen: the register button's listener leads to startPurchase, which launches the
 * billing buy intent with request code 111. onActivityResult passes the result for that code to
 * BillingHelper.onPurchaseResult and shows a success or failure dialog. Each time the screen
 * resumes, it calls BillingHelper.scanEmailHashes.
 */
package com.nornezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Button;

import com.nornezo.App;
import com.nornezo.billing.BillingHelper;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.foryoutube.R;

public class BuyActivity extends BaseActivity {

    private Button registerButton;

    // Launches the billing purchase flow
    void startPurchase() {
        // error stays empty on success and holds the exception message when building or launching
        // the buy intent throws.
        String error;
        try {
            startIntentSenderForResult(BillingHelper.getInstance().getBuyIntent().getIntentSender(), 111, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            error = "";
        } catch (Exception e) {
            error = e.getMessage();
        }
        if(!error.isEmpty()) {
            String z = " * kupi error: " + error;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // 111 matches the request code used in startPurchase; results for any other code are
            // ignored.
            case 111:
                BillingHelper bh = BillingHelper.getInstance();
                if(bh.onPurchaseResult(resultCode, data)) {
                    App.showSimpleDialog((Context) this, "Thank you", "Your purchase was successful!");
                }
                else
                    App.showSimpleDialog((Context) this, "Error", "Purchase was not successful!");
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        // The toolbar is looked up by the about_toolbar id, the same id AboutActivity uses.
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BuyCloseListener(this));


        registerButton = (Button) findViewById(R.id.reg_btn_register_now);
        registerButton.setOnClickListener(new BuyClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        BillingHelper bh = BillingHelper.getInstance();
        bh.scanEmailHashes();
    }

}
