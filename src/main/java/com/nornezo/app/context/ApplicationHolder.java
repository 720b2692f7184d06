package com.nornezo.app.context;

import android.app.Application;

import java.util.HashMap;

public final class ApplicationHolder {

    static {
        new HashMap<>();
    }

    private static Application application;

    /**
     * Stores the given application in a static field shared by every instance.
     */
    public ApplicationHolder(Application app) {
        application = app;
        application.getApplicationContext();
    }
}
