package com.nornezo;

/**
 * Makes the application reachable through App.instance as soon as it is constructed.
 */
final class AppBootstrap {
    AppBootstrap(App app) {
        App.instance = app;
    }
}
