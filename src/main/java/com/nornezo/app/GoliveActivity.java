/*
 * Go-live screen: the live button and the share-URL view are wired to their listeners, and the
 * mute switch reflects App.isMicMuted(). When the request-13 result comes back OK, its data is
 * handed to Screener.startProjection, App.exitRequested is set and the screen closes. onResume
 * recomputes which views are visible from the current YouTubeSession and premium state.
 */
package com.nornezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nornezo.App;
import com.nornezo.coders.Screener;
import com.nornezo.billing.YouTubeSession;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.foryoutube.R;

public class GoliveActivity extends BaseActivity {

    private View liveButton;
    private View shareUrlView;
    private View.OnClickListener shareClickListener = new ShareClickListener(this);
    private View.OnClickListener liveClickListener = new GoliveClickListener(this);
    private View premiumLayout;
    private Switch muteSwitch;
    private CompoundButton.OnCheckedChangeListener muteListener = new MuteCheckListener(this);



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 13 with RESULT_OK continues. A cancelled or failed result leaves
            // the activity open and starts nothing.
            case 13:
                if (resultCode == RESULT_OK) {
                    // Keep the screen capture permission result for the streaming service
                    Screener.getInstance().startProjection(resultCode, data);
                    App.showToast("Please look at the notification bar.");
                    App.exitRequested = true;
                    this.finish();
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.golive_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.golive_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new GoliveNavListener(this));

        liveButton = findViewById(R.id.golive_button);
        liveButton.setOnClickListener(liveClickListener);

        shareUrlView = findViewById(R.id.watch_share_url);
        shareUrlView.setOnClickListener(shareClickListener);

        premiumLayout = findViewById(R.id.golive_premium_layout);

        muteSwitch = (Switch) findViewById(R.id.golive_mute_switch);
        // The checked state is set before the listener is attached, so this initial setChecked
        // does not fire MuteCheckListener.
        muteSwitch.setChecked(App.isMicMuted());
        muteSwitch.setOnCheckedChangeListener(muteListener);
    }
    @Override
    public void onResume() {
        super.onResume();

        YouTubeSession session = YouTubeSession.getInstance();
        // The share-URL view is shown only when the watch URL is non-empty and there is no RTMP
        // configuration. For example, a non-empty URL with an RTMP configuration present still
        // hides it.
        if(!YouTubeSession.getWatchUrl().isEmpty() && !session.hasRtmpConfig())
            shareUrlView.setVisibility(View.VISIBLE);
        else
            shareUrlView.setVisibility(View.GONE);
        if(App.hasPremiumFeatures())
            premiumLayout.setVisibility(View.VISIBLE);
        else
            premiumLayout.setVisibility(View.GONE);
        // With premium features present, the premium layout is shown, but the mute switch is
        // enabled only when App.isPremium() is true.
        muteSwitch.setEnabled(App.isPremium());
        if(YouTubeSession.getInstance().hasRtmpConfig())
            shareUrlView.setVisibility(View.GONE);
    }
}
