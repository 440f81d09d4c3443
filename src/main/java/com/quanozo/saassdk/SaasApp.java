package com.quanozo.saassdk;

import android.app.Application;
import android.content.Context;

/**
 * The application that EllaReaderApi.init was handed.
 */
class SaasApp {
    private SaasApp() {

    }

    /**
     * Throws, as EllaReaderApi.getApplicationContext does, before init.
     */
    static Context getAppContext() {
        return EllaReaderApi.getInstance().getApplicationContext();
    }

    /**
     * Null before init.
     */
    static Application getApp() {
        try {
            return (Application) getAppContext();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
