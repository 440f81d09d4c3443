/*
 * Hashes the text "ella_" + the value from AndroidIdGen.getAndroidId + "_" + the package name with
 * MD5, then logs and returns the digest. The same device therefore yields a different code in each
 * app package.
 */
package com.quanozo.saassdk;

import android.content.Context;

import com.xsbase.utils.MD5Utils;

class AndroidDeviceCode {
    public static String generateDeviceCode(Context ctx) {
        StringBuilder strBuild = new StringBuilder();

        strBuild.append("ella_");
        // 获取系统AndroidId
        strBuild.append(AndroidIdGen.getAndroidId(ctx));
        strBuild.append("_");
        strBuild.append(ctx.getPackageName());
        String deviceCode = MD5Utils.getStrMD5(strBuild.toString());
        ReaderUtils.logInfo("DeviceCode", "=androidCode=" + deviceCode);
        return deviceCode;
    }
}
