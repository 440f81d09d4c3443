/*
 * Asks ActivityManager for the device's total memory, through the SDK's application context. Like
 * SaasApp.getAppContext, it throws before EllaReaderApi.init.
 */
package com.quanozo.saassdk;

import android.app.ActivityManager;
import android.content.Context;

class MemoryUtils {
    private MemoryUtils() {

    }

    /**
     * The device's total memory in bytes.
     */
    static long getMemorySize() {
        ActivityManager activityManager = (ActivityManager) SaasApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}
