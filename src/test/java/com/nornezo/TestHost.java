package com.nornezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.content.*;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.nornezo.app.MainActivity;
import com.nornezo.coders.Screener;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * What the device hands the app before a test: a fresh process (no singletons left from the last
 * test), the permissions a user granted, and the Play Store's billing service (its stand-in).
 */
public final class TestHost {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS};

    public static App boot(String... granted) {
        App app = (App) RuntimeEnvironment.getApplication();
        for (String[] field : new String[][]{{"com.nornezo.billing.BillingHelper", "instance"},
                {"com.nornezo.billing.YouTubeSession", "instance"}, {"com.nornezo.coders.Screener", "instance"},
                {"com.nornezo.coders.CameraEngine", "instance"}, {"com.nornezo.camera.ResolutionPicker", "instance"}}) {
            set(field[0], field[1], null);
        }
        set("com.nornezo.billing.BillingHelper", "historyLoaded", false);
        set("com.nornezo.app.ChatActivity", "lastFetchTime", 0L);
        set("bolts.Helpers", "progress", null);
        App.premium = App.initialized = App.exitRequested = App.verificationRequired = App.accountVerified = false;
        shadowOf(app).grantPermissions(granted.length == 0 ? PERMISSIONS : granted);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingStandIn"), new BillingStandIn(app));
        return app;
    }

    /** Starts MainActivity as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** An account on the device, as the account chooser offers it. */
    public static Account addAccount(String name) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        return account;
    }

    /** Puts the capture in the given Screener.MyState, as a running stream leaves it. */
    public static void captureState(String state) {
        try {
            Field field = Screener.class.getDeclaredField("state");
            field.setAccessible(true);
            field.set(Screener.getInstance(), Enum.valueOf((Class) field.getType(), state));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background threads finish their work. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void set(String className, String name, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
