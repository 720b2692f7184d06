/*
 * Keeps one Application in a static field; each constructor call replaces the stored value.
 */
package com.nornezo.app.context;

import android.app.Application;

public final class ApplicationHolder {

    private static Application application;

    public ApplicationHolder(Application app) {
        application = app;
    }
}
