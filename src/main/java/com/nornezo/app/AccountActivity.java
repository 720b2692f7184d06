/*
 * Account screen that only wires navigation: the toolbar's back button goes to AccountNavListener,
 * and the dashboard, how-to and go-back buttons each get their own listener built with this
 * activity.
 */
package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.foryoutube.R;

public class AccountActivity extends BaseActivity {

    /**
     * The listener fields are created during construction, before onCreate runs, so they already
     * exist when the buttons are looked up and bound after setContentView.
     */
    private View.OnClickListener dashboardListener = new DashboardClickListener(this);
    private Button dashboardButton;
    private View.OnClickListener howToListener = new HowToClickListener(this);
    private Button howToButton;
    private Button goBackButton;
    private View.OnClickListener goBackListener = new GoBackClickListener(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new AccountNavListener(this));



        dashboardButton = (Button) findViewById(R.id.account_view_dashboard);
        dashboardButton.setOnClickListener(dashboardListener);
        howToButton = (Button) findViewById(R.id.account_how_to);
        howToButton.setOnClickListener(howToListener);


        goBackButton = (Button) findViewById(R.id.account_go_back);
        goBackButton.setOnClickListener(goBackListener);

    }

}
