/*
 * Application subclass that keeps process-wide state in static fields and offers static helpers
 * for dialogs, toasts, default SharedPreferences, permission checks, display rotation and a
 * storage folder. onCreate sets the static instance that the preference, toast and rotation
 * helpers rely on. It records the first-launch time in seconds under "firuse", reads the real
 * target SDK for hasPermission, and starts Facebook analytics. Premium state lives in the static
 * premium flag, which BillingHelper sets and which isPremium, isMicMuted and isTrialOver read.
 */
package com.nornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.PermissionChecker;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nornezo.app.context.ApplicationHolder;
import com.nornezo.billing.BillingHelper;

import java.io.File;

import nornezo.live.screen.stream.foryoutube.R;

public class App extends Application {
    /**
     * Gates both the logger's creation in onCreate and each logEvent call, so the two stay in
     * step.
     */
    private static boolean analyticsEnabled = true;
    private static AppEventsLogger eventLogger;
    public static boolean premium = false;
    /**
     * Holds a default until onCreate reads the real target; hasPermission chooses its check from
     * it.
     */
    private static int targetSdk = Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Assigned in onCreate; the preference, toast, rotation and folder helpers dereference it, so
     * they need onCreate to have run.
     */
    public static App instance;
    public static boolean debugMode;
    public static boolean firstLaunch = false;
    /**
     * Set only when the app folder already exists at startup; a folder created during onCreate
     * leaves it false.
     */
    public static boolean storageReady = false;
    public static boolean testMode;
    public static boolean initialized;
    public static boolean exitRequested;
    public static boolean verificationRequired;
    public static boolean accountVerified;


    /**
     * Scales by the current display metrics and truncates toward zero; e.g. 14sp at a font scale
     * of 2.0 gives 28.
     */
    public static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, instance.getResources().getDisplayMetrics());
    }

    /**
     * Reads the target SDK from the package's own info; if the lookup fails, the JELLY_BEAN_MR2
     * default is returned.
     */
    private static int getTargetSdk(Context c) {
        int sdk = Build.VERSION_CODES.JELLY_BEAN_MR2;
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            sdk = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sdk;
    }

    /**
     * The OK button is handled by a DialogOkListener built with the activity, whereas
     * showSimpleDialog's button only dismisses.
     */
    public static void showDialog(Activity c, String title, String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(c);
        dlgAlert.setIcon(R.drawable.app_icon_96);
        dlgAlert.setMessage(msg);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton("OK", new DialogOkListener(c));
        dlgAlert.show();
    }

    public static void showSimpleDialog(Context c, String title, String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(c);
        dlgAlert.setIcon(R.drawable.app_icon_96);
        dlgAlert.setPositiveButton("Ok", null);
        dlgAlert.setMessage(msg);
        dlgAlert.setTitle(title);
        dlgAlert.show();
    }

    /**
     * eventLogger is only assigned in onCreate, so this needs onCreate to have run first while
     * analytics is on.
     */
    public static void logEvent(String evt) {
        if (analyticsEnabled) {
            eventLogger.logEvent(evt);
        }
    }

    /**
     * commit() writes synchronously, blocking the caller until the preference is stored.
     */
    public static void saveLong(String key, long val) {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putLong(key, val).commit();
    }

    public static void saveString(String key, String val) {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putString(key, val).commit();
    }

    private static void saveBoolean(String key, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().
                putBoolean(key, val).commit();
    }

    public static void setMicMuted(boolean val) {
        saveBoolean("mute_mike", val);
    }

    public static boolean isPremium() {
        boolean res = premium;
        return res;
    }

    /**
     * Below Android M permissions are granted at install, so the result is true. On M and later it
     * uses Context.checkSelfPermission when the app targets M or higher, and otherwise
     * PermissionChecker, which also takes app-op state into account for legacy-targeting apps.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdk >= Build.VERSION_CODES.M) {
                int r = context.checkSelfPermission(permission);
                result = r == PackageManager.PERMISSION_GRANTED;
            } else {
                int r1 = PermissionChecker.checkSelfPermission(context, permission);
                result = r1 == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    public static void showToast(String msg) {
        if (instance != null) {
            Toast.makeText(instance, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void setCameraActive(boolean val) {
        saveBoolean("is_camering", val);
    }

    /**
     * Re-reads owned_items; this can set premium but never clears it.
     */
    public static void refresh() {
        BillingHelper.checkPremiumPurchase();
    }

    public static boolean hasPremiumFeatures() {
        return isPremium();
    }

    /**
     * By core count alone; an 8-core device counts as both high-end and mid-end.
     */
    public static boolean isHighEndDevice() {
        return Runtime.getRuntime().availableProcessors() >= 8;
    }

    public static boolean isMidEndDevice() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }

    /**
     * Compares the stored first-use time in seconds with now, in whole minutes. E.g. 90,000 s
     * elapsed gives 1,500 minutes, which is at least 1,440, so the trial is over. If "firuse" was
     * never stored it reads 0, and the elapsed time is then huge. Premium users always get true
     * here.
     */
    public static boolean isTrialOver() {
        boolean res = true;
        if (!isPremium()) {
            long firuse = getLongPref("firuse");
            long fru = System.currentTimeMillis() / 1000 - firuse;
            long mns = fru / 60;

            boolean workLimitReached = mns >= 1440;
            res = workLimitReached;
        }
        return res;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A missing key yields "", just as getLongPref yields 0 and getBooleanPref false.
     */
    public static String getStringPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(instance).getString(key, "");
    }

    public static long getLongPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(instance).getLong(key, 0);
    }

    /**
     * Creates DCIM/live_screan_stream if needed; if it still isn't a directory afterwards, the
     * DCIM root is returned instead.
     */
    public static String getSaveDirectory() {
        String mainDir = getAppFolder();
        File mainFile = new File(mainDir);
        mainFile.mkdirs();
        String res;
        if (mainFile.isDirectory()) {
            res = mainDir;
        } else {
            res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        }
        return res;
    }

    /**
     * Non-premium users always get false, whatever is stored under the key.
     */
    public static boolean isMicMuted() {
        boolean res = false;
        if (isPremium()) {
            res = getBooleanPref("mute_mike");
        }
        return res;
    }

    private static boolean getBooleanPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean(key, false);
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display.
     */
    public static int getRotation() {
        WindowManager windowManager = (WindowManager) instance.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * E.g. ROTATION_270 gives 270; ROTATION_0 and any value outside the four constants give 0.
     */
    public static int getRotationDegrees() {
        int res = 0;
        switch (getRotation()) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                res = 90;
                break;
            case Surface.ROTATION_180:
                res = 180;
                break;
            case Surface.ROTATION_270:
                res = 270;
                break;
        }
        return res;
    }

    public static boolean isCameraActive() {
        return getBooleanPref("is_camering");
    }

    private static String getAppFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/live_screan_stream";
    }

    public App() {
        new AppBootstrap(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because getLongPref, getSaveDirectory and the pref saves below all read
        // instance.
        App.instance = this;

        long firuse = getLongPref("firuse");
        String storageDir = getAppFolder();
        File mainFile = new File(storageDir);
        if (mainFile.isDirectory()) {
            storageReady = true;
        } else {
            // The folder is missing, so getSaveDirectory tries to create it; storageReady stays
            // false here.
            storageDir = getSaveDirectory();
        }
        long firuse1 = getLongPref("firuse");
        // The default of 0 marks a first launch. The time is stored in seconds because isTrialOver
        // subtracts it from seconds.
        if (firuse1 <= 0) {
            firstLaunch = true;
            PreferenceManager.getDefaultSharedPreferences(instance);
            saveLong("firuse", System.currentTimeMillis() / 1000);
        }

        // Replaces the default so that hasPermission branches on the app's real target.
        targetSdk = getTargetSdk(instance);

        new ApplicationHolder(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The logger is created only with analytics on, matching the guard in logEvent.
        if (analyticsEnabled) {
            AppEventsLogger.activateApp(this);
            eventLogger = AppEventsLogger.newLogger(this);
        }
    }


}
