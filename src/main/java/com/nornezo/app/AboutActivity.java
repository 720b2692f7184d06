/*
 * Shows an about screen with a toolbar whose navigation button goes to AboutNavListener, a premium
 * label visible only when App.isPremium() is true, the installed version name, and a visit button
 * handled by AboutVisitListener.
 */
package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.foryoutube.R;

public class AboutActivity extends BaseActivity {

    private String versionName;
    private Button visitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new AboutNavListener(this));


        // The lookup of this app's own package info is wrapped so that any exception it throws
        // does not stop onCreate and the screen still opens.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        TextView tv = (TextView) findViewById(R.id.about_premium);
        if(App.isPremium())
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);

        tv = (TextView) findViewById(R.id.tv_about_vername);
        // The label joins the localized version text, a colon and versionName, so a versionName of
        // 2.1 shows as that text followed by ": 2.1".
        tv.setText(getResources().getText(R.string.version) + ": " + versionName);

        visitButton = (Button) findViewById(R.id.about_btn_visit);
        visitButton.setOnClickListener(new AboutVisitListener(this));
    }
}
