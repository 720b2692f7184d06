package com.nornezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.android.vending.billing.BillingStandIn;
import com.nornezo.*;
import com.nornezo.billing.YouTubeSession;
import com.nornezo.coders.Screener;
import com.nornezo.video.Resolution;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.*;

import java.util.*;

import nornezo.live.screen.stream.foryoutube.R;

/**
 * The main screen's jobs, from MainActivity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;

    /**
     * Runs before each test, so every test gets a freshly booted host and a MainActivity launched
     * on it. A test that needs other boot settings boots and launches again itself.
     */
    @Before
    public void start() {
        TestHost.boot();
        activity = TestHost.launch().get();
    }

    /**
     * Runs every task posted to the main looper, so work that a click or selection posted has
     * happened before the asserts read the screen or the stored preferences.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_title)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Reads the message of whichever alert dialog was shown last, so a test must check it right
     * after the action that shows it.
     */
    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Pops the next activity intent the given activity started. It is null when none was started,
     * which tests use to show that a click was refused.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void missingPermissionShowsItsMessageAndStartsNothing() {
        // The host is booted again with INTERNET passed and CAMERA denied on the app, so the new
        // launch finds the camera permission missing.
        TestHost.boot(Manifest.permission.INTERNET);
        shadowOf(App.instance).denyPermissions(Manifest.permission.CAMERA);
        MainActivity denied = TestHost.launch().get();
        assertEquals("You need to allow access to camera!", lastMessage());
        // The handler staying null is the sign that the screen set nothing up after refusing.
        assertNull(denied.handler);
    }

    @Test
    public void customChannelShowsGoLiveStripAndResetReturnsToSignIn() {
        // An empty key is not enough, and the screen stays signed out.
        enterCustomChannel("rtmp://live.example.com/app", "");
        assertEquals("Not signed in", title());
        assertEquals(View.VISIBLE, shown(R.id.main_signin_strip));

        // With a key, this URL gives the title example.com. The screen swaps the sign-in strip for
        // the go-live strip and the reset button.
        enterCustomChannel("rtmp://live.example.com/app", "key1");
        assertEquals("example.com", title());
        assertEquals(View.VISIBLE, shown(R.id.main_golive_strip));
        assertEquals(View.VISIBLE, shown(R.id.main_reset_button));
        assertEquals(View.GONE, shown(R.id.main_signin_strip));

        // Reset drops the custom channel and brings back the signed-out state.
        activity.findViewById(R.id.main_reset_button).performClick();
        assertEquals("Not signed in", title());
        assertEquals(View.VISIBLE, shown(R.id.main_signin_strip));
        assertEquals(View.GONE, shown(R.id.main_golive_strip));
    }

    /**
     * Opens the custom channel dialog, types the URL and key into its form and confirms. The form
     * must be a LinearLayout whose first two children are the URL field and the key field, in that
     * order.
     */
    private void enterCustomChannel(String url, String key) {
        activity.findViewById(R.id.main_setup_custom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(url);
        ((EditText) form.getChildAt(1)).setText(key);
        // The positive button applies the channel, and idle() then runs whatever it posted before
        // the caller checks the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void resolutionSpinnerListsTargetsAndStoresTheChoice() {
        // The spinner's items must be exactly the target resolution names, in order, and the
        // spinner starts on 1280x720.
        Spinner spinner = (Spinner) activity.findViewById(R.id.main_front_spinner);
        String[] names = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) spinner.getAdapter().getItem(i);
        assertArrayEquals(Screener.getTargetResolutions().getNames(), names);
        assertEquals("1280x720", spinner.getSelectedItem());

        // Index 0 is 640x360 in that list. The selection listener runs through the looper, so
        // idle() must run before the stored wanted_resol preference is read.
        spinner.setSelection(0);
        idle();
        assertEquals("640x360", App.getStringPref("wanted_resol"));
    }

    @Test
    public void getReadyRefusesPremiumResolutionsAndOpensGoLiveForCustomChannel() {
        // The channel is set straight on the session, so the button sees a ready custom channel
        // without going through the dialog.
        YouTubeSession.setRtmpUrlAndKey("rtmp://live.example.com/app", "key1");
        // 1920x1080 parses as premium, so for this non-premium user the button shows the refusal
        // and starts nothing.
        App.saveString("wanted_resol", "1920x1080");
        activity.findViewById(R.id.main_get_ready_button).performClick();
        assertEquals("This resolution is premium only, please upgrade!", lastMessage());
        assertNull(next(activity));

        // 1280x720 is not premium, so the same click now opens GoliveActivity.
        App.saveString("wanted_resol", "1280x720");
        activity.findViewById(R.id.main_get_ready_button).performClick();
        assertEquals(GoliveActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void resolutionRules() {
        // Resolution.parse reads a WIDTHxHEIGHT string; a string it cannot read gives an empty
        // resolution instead of throwing.
        assertTrue(Resolution.parse("1920x1080").premium);
        assertFalse(Resolution.parse("1280x720").premium);
        assertEquals(new Resolution(640, 480), Resolution.parse("640x480"));
        assertTrue(Resolution.parse("wide").isEmpty());
        // No AVC encoder takes 1080p here, so only the sizes every device streams are offered.
        assertArrayEquals(new String[]{"640x360", "640x480", "1280x720"}, Screener.getTargetResolutions().getNames());
    }

    @Test
    public void signedInAccountComesBeforeCustomChannel() {
        // Both a custom channel and a signed-in account are set, and the account wins.
        YouTubeSession.setRtmpUrlAndKey("rtmp://live.example.com/app", "key1");
        // The account is added to the host before the session names it. The screen is then
        // refreshed by hand.
        TestHost.addAccount("me@example.com");
        YouTubeSession.getInstance().setAccountName("me@example.com");
        activity.updateSignInState();
        assertEquals("Signed in", title());
        assertEquals(View.VISIBLE, shown(R.id.main_signout_button));
        assertEquals(View.GONE, shown(R.id.main_reset_button));
    }

    @Test
    public void cameraOverlaySwitchRestoresAndStoresItsState() {
        // The switch starts off and clicking it sets App's camera flag. A second launch reads the
        // flag back and shows the switch checked.
        Switch overlay = (Switch) activity.findViewById(R.id.main_camera_overlay);
        assertFalse(overlay.isChecked());
        overlay.performClick();
        assertTrue(App.isCameraActive());

        MainActivity again = TestHost.launch().get();
        assertTrue(((Switch) again.findViewById(R.id.main_camera_overlay)).isChecked());
    }

    /**
     * Opens the left panel and returns, in order, the labels of the menu items the activity holds
     * after opening.
     */
    private List<String> openMenu() {
        activity.findViewById(R.id.main_open_panel).performClick();
        List<String> labels = new ArrayList<>();
        for (MenuItem item : activity.menuItems) labels.add(item.label);
        return labels;
    }

    /**
     * Clicks the entry with the given label, checks that the panel closed on its own, and returns
     * the intent the entry started. The label must be in the menu.
     */
    private Intent pick(String label) {
        int position = openMenu().indexOf(label);
        activity.panelList.performItemClick(null, position, 0);
        assertEquals(View.GONE, shown(R.id.main_panel_left));
        return next(activity);
    }

    @Test
    public void menuPanelOpensClosesAndStartsEachEntry() {
        openMenu();
        assertEquals(View.VISIBLE, shown(R.id.main_panel_left));
        // Back with the panel open only closes the panel; the activity does not finish.
        activity.onBackPressed();
        assertEquals(View.GONE, shown(R.id.main_panel_left));
        assertFalse(activity.isFinishing());
        openMenu();
        activity.findViewById(R.id.main_close_panel).performClick();
        assertEquals(View.GONE, shown(R.id.main_panel_left));
        activity.openPanelListener.onClick(null); // opened at once, as at startup
        // A translationX of 0 means the panel is fully in place. It is closed again so that pick()
        // starts from a closed panel.
        assertEquals(0f, activity.leftPanel.getTranslationX(), 0f);
        activity.panelManager.close();

        Intent about = pick("About");
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About intent is started for real to check the version line and that the premium
        // marker is hidden for a non-premium user.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version: 1.0", ((TextView) aboutScreen.findViewById(R.id.tv_about_vername)).getText().toString());
        assertEquals(View.GONE, aboutScreen.findViewById(R.id.about_premium).getVisibility());

        // Encourage Us opens the store page built from this app's package name.
        String market = "market://details?id=" + activity.getPackageName();
        assertEquals(market, pick("Encourage Us").getDataString());
        assertEquals(Intent.ACTION_CHOOSER, pick("Invite a friend").getAction());
        assertTrue(pick("Mention on Facebook").getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
        // Until a resolver from com.facebook.katana is registered for plain-text ACTION_SEND,
        // Mention on Facebook opens the web sharer link. Afterwards it sends to that package.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        Intent mention = pick("Mention on Facebook");
        assertEquals(Intent.ACTION_SEND, mention.getAction());
        assertEquals("com.facebook.katana", mention.getPackage());
        assertEquals(BuyActivity.class.getName(), pick("Premium upgrade").getComponent().getClassName());
    }

    private String buy() {
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        buy.findViewById(R.id.reg_btn_register_now).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(buy).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Activity store = Robolectric.buildActivity(BillingStandIn.PurchaseScreen.class, screen).create().get();
        shadowOf(buy).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
                shadowOf(store).getResultIntent());
        return lastMessage();
    }

    @Test
    public void purchaseIsUnpaidUnlessTheStoreApprovesIt() {
        // Without approval the store's result counts as unpaid: there is no premium, and the menu
        // still offers the upgrade.
        assertEquals("Purchase was not successful!", buy());
        assertFalse(App.isPremium());
        assertTrue(openMenu().contains("Premium upgrade"));

        // Approval applies to the next purchase, so it is set right before the second buy().
        BillingStandIn.approveNextPurchase();
        assertEquals("Your purchase was successful!", buy());
        assertTrue(App.isPremium());
        assertFalse(openMenu().contains("Premium upgrade"));
        // The purchase is kept: a later start reads it back.
        App.premium = false;
        App.refresh();
        assertTrue(App.isPremium());
    }

    @Test
    public void accountScreenAndDashboardButtonsOpenTheirPages() {
        // The main screen's dashboard button and the account screen's dashboard button both open
        // the same live dashboard page.
        activity.findViewById(R.id.main_view_dashboard).performClick();
        assertEquals("https://www.youtube.com/live_dashboard", next(activity).getDataString());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.account_view_dashboard).performClick();
        assertEquals("https://www.youtube.com/live_dashboard", next(account).getDataString());
        account.findViewById(R.id.account_how_to).performClick();
        assertTrue(next(account).getDataString().startsWith("https://support.google.com/youtube/"));
        // Go back finishes the account screen.
        account.findViewById(R.id.account_go_back).performClick();
        assertTrue(account.isFinishing());
    }
}
