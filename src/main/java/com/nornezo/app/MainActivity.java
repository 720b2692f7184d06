/*
 * Main screen of the app: it shows one of three strips (sign-in, go-live, streaming) chosen from
 * Screener and YouTubeSession state, and hosts the resolution spinner, the camera-overlay switch
 * and a slide-out menu. onCreate binds views to listener objects that call back into
 * package-visible members such as updateSignInState, startGoLive, handler, panelManager and
 * menuItems. startGoLive leads either straight to GoliveActivity or through YouTubeSession's
 * status check, whose result comes back through StreamUrlCallback and AuthResultRunnable. onResume
 * redraws the strips and reloads the spinner each time the screen shows.
 */
package com.nornezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.billing.YouTubeSession;
import com.nornezo.billing.BillingHelper;
import com.nornezo.video.Resolution;
import com.nornezo.coders.Screener;
import com.nornezo.widgets.BaseActivity;
import com.nornezo.widgets.PanelManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bolts.Helpers;
import nornezo.live.screen.stream.foryoutube.R;

public class MainActivity extends BaseActivity {
	private Toolbar toolbar;
	private ActionBar actionBar;
	private TextView titleText;
	private View signInStrip;
	private View goLiveStrip;
	private View streamingStrip;
	private ImageButton signInButton;
	private View signOutButton;
	private View setupCustomButton;
	private View resetButton;
	private View getReadyButton;
	private Spinner resolutionSpinner;
	private Switch overlaySwitch;
	private View dashboardButton;

	/**
	 * Names shown in the resolution spinner; ResolutionSelectListener indexes this array by
	 * spinner position, and onResume replaces it with Screener's target resolution names before
	 * setting the adapter.
	 */
	String[] resolutions = new String[]{"640x480"};

	public MainActivity() {
	}

	/**
	 * Looks for an "action" extra; a value starting with stop_stream stops capture, while a null
	 * intent, missing extras or a missing action are ignored.
	 */
	private static void handleIntent(Intent intent) {
		if (null == intent) return;
		Bundle extras = intent.getExtras();
		if (null == extras) return;
		String cmd = extras.getString("action");
		if (null == cmd) return;
		if (cmd.startsWith("stop_stream")) {
			Screener.getInstance().stopCapture();
		}
	}

	/**
	 * A reference to the {@link Handler}, this handler will be responsable
	 * to run actions in the UI thread.
	 */
	Handler handler;

	/**
	 * Set once the refresh task has run
	 */
	private boolean refreshStarted;

	/**
	 * The timer refresher task
	 */
	private Runnable refreshTask = new RefreshTimerTask(this);

	/**
	 * Returns the package name of the first activity for the intent whose package starts with
	 * com.facebook.katana, compared in lower case, or an empty string when none matches;
	 * MenuItemClickListener uses the empty result to fall back to a web share.
	 */
	final String findFacebookPackage(Intent facebookIntent) {
		final PackageManager packageManager = this.getPackageManager();
		final List list = packageManager.queryIntentActivities(facebookIntent, 0);

		// Search for the Facebook application
		Iterator it = list.iterator();
		String packageName = "";
		while (it.hasNext()) {
			ResolveInfo info = (ResolveInfo) it.next();

			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
				packageName = info.activityInfo.packageName;
				break;
			}//if
		}//while

		return packageName;
	}

	private View.OnClickListener signInListener = new SignInClickListener(this);

	private View.OnClickListener signOutListener = new SignOutClickListener(this);

	private View.OnClickListener setupCustomListener = new SetupCustomClickListener(this);

	private View.OnClickListener resetListener = new ResetClickListener(this);

	private View.OnClickListener getReadyListener = new GetReadyClickListener(this);

	private View.OnClickListener dashboardListener = new DashboardClickListener(this);

	private AdapterView.OnItemSelectedListener resolutionListener = new ResolutionSelectListener(this);

	private CompoundButton.OnCheckedChangeListener overlayListener = new OverlaySwitchListener(this);

	/**
	 * Hides all three strips and the sign-out, reset and dashboard buttons, then shows one state
	 * in priority order: streaming, signed-in account, saved RTMP config, not signed in. Each
	 * return stops the later checks, so an account wins over a custom RTMP setup.
	 */
	final void updateSignInState() {
		signInStrip.setVisibility(View.GONE);
		goLiveStrip.setVisibility(View.GONE);
		streamingStrip.setVisibility(View.GONE);
		signOutButton.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);
		dashboardButton.setVisibility(View.GONE);

		if (!Screener.getInstance().isIdle()) {
			titleText.setText("Now streaming");
			Helpers.fadeIn(streamingStrip, 500);
			return;
		}
		if (YouTubeSession.getInstance().hasAccount()) {
			titleText.setText("Signed in");
			signOutButton.setVisibility(View.VISIBLE);
			Helpers.fadeIn(goLiveStrip, 500);
			return;
		}
		if (YouTubeSession.getInstance().hasRtmpConfig()) {
			titleText.setText(YouTubeSession.getInstance().getChannelDomain());
			resetButton.setVisibility(View.VISIBLE);
			Helpers.fadeIn(goLiveStrip, 500);
			return;
		}
		titleText.setText("Not signed in");
		Helpers.fadeIn(signInStrip, 500);
		dashboardButton.setVisibility(View.VISIBLE);
	}

	/**
	 * A saved RTMP config opens GoliveActivity directly; otherwise an account is needed, and with
	 * neither the call does nothing.
	 */
	final void startGoLive() {
		if (YouTubeSession.getInstance().hasRtmpConfig()) {
			Intent intent = new Intent(this, GoliveActivity.class);
			startActivityForResult(intent, 0);
		} else if (YouTubeSession.getInstance().hasAccount()) {
			// Watch info older than 60 seconds by the prefs_fetch_mils timestamp is cleared so a
			// fresh URL is fetched; for example, a fetch 90000 ms ago is cleared, while one 30000
			// ms ago is kept.
			if (System.currentTimeMillis() - App.getLongPref("prefs_fetch_mils") > 60000L) {
				YouTubeSession.clearWatchInfo();
			}
			boolean hasUrl = !YouTubeSession.getWatchUrl().isEmpty();
			if (hasUrl) {
				Intent intent = new Intent(this, GoliveActivity.class);
				startActivityForResult(intent, 0);
			} else {
				if (!Helpers.isOnline(this)) {
					App.showSimpleDialog(this, "Error", "You are offline!");
					return;
				}
				// This progress is hidden by AuthResultRunnable once StreamUrlCallback delivers
				// the status on the UI thread.
				Helpers.showProgress(this, "Fetching broadcast url");
				YouTubeSession.getInstance().startStatusCheck(new StreamUrlCallback(this));
			}
		}
	}

	/**
	 * Called periodically by the refresh task; marks the refresh as started.
	 */
	final void ensureStarted() {
		if (!refreshStarted) {
			refreshStarted = true;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 54322 stores the account name from the authAccount extra on an OK result; 54323
		// is the authorization launched by AuthResultRunnable, and an OK result calls startGoLive
		// again.
		switch (requestCode) {
			case 54322:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null) {
						String account = data.getExtras().getString("authAccount");
						YouTubeSession.getInstance().setAccountName(account);
					}
				}
				break;
			case 54323:
				// Hides the progress AuthResultRunnable showed before launching the authorization
				// intent.
				Helpers.hideProgress();
				if (resultCode == Activity.RESULT_OK) {
					startGoLive();
				} else {
					App.showSimpleDialog(
							this,
							"Denial",
							"Authorization was denied for account " + YouTubeSession.getInstance().getAccountName());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The back key first closes an open panel; the activity handles back as usual only when
		// PanelManager.close reports nothing closed.
		if (panelManager.close()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		if (!App.initialized) {
			App.initialized = true;
		}
		BillingHelper.getInstance();

		Screener.getInstance();
		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();

		actionBar.setDisplayShowTitleEnabled(false);

		titleText = (TextView) findViewById(R.id.main_title);

		signInStrip = findViewById(R.id.main_signin_strip);
		goLiveStrip = findViewById(R.id.main_golive_strip);
		streamingStrip = findViewById(R.id.main_streaming_strip);

		signInButton = (ImageButton) findViewById(R.id.main_signin_button);
		signInButton.setOnClickListener(signInListener);

		signOutButton = findViewById(R.id.main_signout_button);
		signOutButton.setOnClickListener(signOutListener);

		setupCustomButton = findViewById(R.id.main_setup_custom);
		setupCustomButton.setOnClickListener(setupCustomListener);

		resetButton = findViewById(R.id.main_reset_button);
		resetButton.setOnClickListener(resetListener);

		getReadyButton = findViewById(R.id.main_get_ready_button);
		getReadyButton.setOnClickListener(getReadyListener);

		dashboardButton = findViewById(R.id.main_view_dashboard);
		dashboardButton.setOnClickListener(dashboardListener);

		resolutionSpinner = (Spinner) findViewById(R.id.main_front_spinner);
		resolutionSpinner.setOnItemSelectedListener(resolutionListener);

		overlaySwitch = (Switch) findViewById(R.id.main_camera_overlay);
		// The stored value is set before the listener is attached, so restoring it is not written
		// back through App.setCameraActive.
		overlaySwitch.setChecked(App.isCameraActive());
		overlaySwitch.setOnCheckedChangeListener(overlayListener);

		View panelBg = findViewById(R.id.main_panel_back);
		// panelManager must be set before any panel click or StartupTask run, because those read
		// this field.
		panelManager = new PanelManager(222, panelBg, null);

		leftPanel = findViewById(R.id.main_panel_left);

		openPanelButton = (ImageButton) findViewById(R.id.main_open_panel);
		openPanelButton.setOnClickListener(openPanelListener);

		closePanelButton = (ImageButton) findViewById(R.id.main_close_panel);
		closePanelButton.setOnClickListener(closePanelListener);

		panelList = (ListView) findViewById(R.id.main_panel_list);
		panelList.setOnItemClickListener(new MenuItemClickListener(this));

		// Permissions are checked in order and only the first missing one gets a dialog, because
		// the else-chain stops there.
		boolean permissionsOk = true;

		if (!App.hasPermission(this, Manifest.permission.INTERNET)) {
			App.showSimpleDialog(this, "Permission needed!", "You need to allow access to internet!");
			permissionsOk = false;
		} else
		if (!App.hasPermission(this, Manifest.permission.CAMERA)) {
			App.showSimpleDialog(this, "Permission needed!", "You need to allow access to camera!");
			permissionsOk = false;
		} else
		if (!App.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
			App.showSimpleDialog(this, "Permission needed!", "You need to allow audio recording!");
			permissionsOk = false;
		} else
		if (!App.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			App.showSimpleDialog(this, "Permission needed!", "You need to allow storage reading!");
			permissionsOk = false;
		} else
		if (!App.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			App.showSimpleDialog(this, "Permission needed!", "You need to allow storage writing!");
			permissionsOk = false;
		}

		// The refresh timer, StartupTask and launch-intent handling run only with every permission
		// granted; otherwise handler stays null.
		if (permissionsOk) {
			this.handler = new Handler();
			this.handler.postDelayed(this.refreshTask, 999L);
			// Posting to the toolbar defers StartupTask until after onCreate returns.
			this.toolbar.post(new StartupTask(this));
			YouTubeSession.getInstance();
			MainActivity.handleIntent(getIntent());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running activity, such as one carrying stop_stream, is
		// handled the same way as the launch intent.
		MainActivity.handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		App.refresh();
		updateSignInState();
		// The array is replaced before the adapter is built, so ResolutionSelectListener's
		// position lookups match the spinner entries.
		resolutions = Screener.getTargetResolutions().getNames();
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
				this,
				R.layout.reso_view_item,
				resolutions);

		spinnerArrayAdapter.setDropDownViewResource(R.layout.reso_drop_item);
		this.resolutionSpinner.setAdapter(spinnerArrayAdapter);
		// The saved wanted resolution is looked up in the target list; a not-found index of -1
		// falls back to the first entry.
		int currentIndex = Screener.getTargetResolutions().indexOf(
				Resolution.parse(Screener.getWantedResolution()));
		this.resolutionSpinner.setSelection(currentIndex < 0 ? 0 : currentIndex);
		// A pending exit request is cleared, and the activity finishes after the refresh above has
		// run.
		if (App.exitRequested) {
			App.exitRequested = false;
			finish();
		}
	}

	/**
	 * Shared with the click listeners, StartupTask and onBackPressed; set in onCreate.
	 */
	PanelManager panelManager;

	View leftPanel;

	private ImageButton openPanelButton;

	private ImageButton closePanelButton;

	ListView panelList;

	/**
	 * Rebuilt by OpenMenuListener on each open and read by MenuItemClickListener to map a row
	 * position to its type; null until the menu first opens.
	 */
	ArrayList<MenuItem> menuItems;

	/**
	 * Package-visible so StartupTask can call it with a null view to open the menu immediately.
	 */
	View.OnClickListener openPanelListener = new OpenMenuListener(this);

	private View.OnClickListener closePanelListener = new ClosePanelListener(this);


}
