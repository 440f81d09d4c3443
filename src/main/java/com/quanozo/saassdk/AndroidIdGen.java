/*
 * Reads the device's ANDROID_ID from Settings.Secure through the given context's content resolver.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.provider.Settings;

class AndroidIdGen {
    private AndroidIdGen() {

    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
