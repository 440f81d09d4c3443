/*
 * Static helpers for the reader: screen classification, design resolution and scale, viewer
 * startup, signature hashing, AES, dp conversion and debug-gated logging. getScreenType measures
 * the display once and caches the answer; isLongScreen, getResolution and getScreenScale all read
 * through it. startViewer copies a settings Bundle into QuanoZoViewer in a fixed sequence and then
 * queues the viewer start on AppExecutors. The cached fields are process-wide, and only setDebug
 * changes debugEnabled.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.quanozo.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

class ReaderUtils {
    private ReaderUtils() {

    }

    /**
     * Filled on first use and kept for the rest of the process; resolution is cached the same way.
     */
    private static String screenType;

    private static int[] resolution;

    private static boolean debugEnabled = false;

    static String getScreenType() {
        if (!TextUtils.isEmpty(screenType)) {
            return screenType;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) SaasApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Sorting the sides makes orientation irrelevant, and the test checks for a ratio above
        // 16:9 without dividing. Example: 2340x1080 gives 21060 > 17280, so Iphone2208; 1920x1080
        // gives 17280 > 17280, which is false, so normal.
        int width = Math.max(dm.heightPixels, dm.widthPixels);
        int height = Math.min(dm.heightPixels, dm.widthPixels);
        screenType = width * 9 > 16 * height ? "Iphone2208" : "normal";
        return screenType;
    }

    static boolean isLongScreen() {
        getScreenType();
        return TextUtils.equals(screenType, "Iphone2208");
    }

    static int[] getResolution() {
        // Returns the cached array itself, so a caller that writes to it changes what every later
        // caller sees.
        if (resolution != null) {
            return resolution;
        }
        String screenType = getScreenType();
        if (TextUtils.equals(screenType, "Iphone2208")) {
            resolution = new int[]{2208, 1242};
        } else {
            resolution = new int[]{1334, 750};
        }
        return resolution;
    }

    static float getScreenScale() {
        getScreenType();
        if (TextUtils.equals(screenType, "Iphone2208")) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Ratios above 1.80 fix the width: 2.0 gives FIXED_WIDTH, while 16:9 (about 1.78) and exactly
     * 1.80 give FIXED_HEIGHT.
     */
    static String getFitMode(float aspectRatio) {
        String resolutionPolicy;
        if (aspectRatio > 1.80f) {
            resolutionPolicy = "FIXED_WIDTH";
        } else {
            resolutionPolicy = "FIXED_HEIGHT";
        }
        return resolutionPolicy;
    }

    /**
     * The size is divided by 1024 twice, so 4294967296 becomes 4096 and the budget is about
     * 3686.4.
     */
    static float getMemoryBudget() {
        // 取内存的90%，单位MB
        return 0.9f * MemoryUtils.getMemorySize() / 1024 / 1024;
    }

    /**
     * The long-screen layout is checked first, so a book with both configs reports 2. The value
     * 1.7777… is 16/9, and 0 means neither json.txt exists.
     */
    static float getBookRatio(String bookCode, File bookPath) {
        File bookDir = new File(bookPath, bookCode);
        File longScreenDir = new File(bookDir, "Iphone2208");
        File longScreenConfig = new File(longScreenDir, "json.txt");
        if (longScreenConfig.exists()) {
            return 2f;
        }
        File shortScreenDir = new File(bookDir, "Iphone1334");
        File shortScreenConfig = new File(shortScreenDir, "json.txt");
        if (shortScreenConfig.exists()) {
            return 1.777777777777778f;
        }
        return 0f;
    }


    /**
     * Absent Bundle keys fall back to Bundle defaults: 0 for numbers and null for strings. initLib
     * runs first, and initJNI runs only after size, policy, memory, book path, server mode,
     * callback and user data are set.
     */
    static void startViewer(Activity activity, BookViewerCallback callback, Bundle config) {
        QuanoZoViewer.initLib(activity);
        QuanoZoViewer.initResource(
                config.getInt("width"),
                config.getInt("height"),
                config.getFloat("aspectRatio")
        );
        QuanoZoViewer.setResolutionPolicy(config.getString("resolutionPolicy"));
        QuanoZoViewer.setDeviceMemorySize(config.getFloat("memorySize"));
        QuanoZoViewer.setBookPath(config.getString("bookPath"), config.getInt("page"));
        QuanoZoViewer.setServerMode(config.getInt("linkMode"));
        QuanoZoViewer.setBookViewerCallback(callback);
        //设置用户信息
        QuanoZoViewer.setUserDataInfomation(config.getString("userInfo"));
        QuanoZoViewer.initJNI(activity, activity.getAssets());
        //设置阅读模式
        QuanoZoViewer.setBookPlayMode((byte) config.getInt("bookPlayMode", 0));
        //设置鉴权签名
        QuanoZoViewer.setSign(config.getString("sign"));
        String launchLogoPath = config.getString("launchLogoPath");
        EllaReaderApi.LaunchBackGroundColor launchBackGroundColor = (EllaReaderApi.LaunchBackGroundColor) config.getSerializable("launchBackGroundColor");

        // With a logo path, the given colour is used, or opaque white (255 on every channel) when
        // there is none. Without a path, an empty path is sent only when a colour exists;
        // otherwise no logo call is made.
        if (!TextUtils.isEmpty(launchLogoPath)) {
            if (launchBackGroundColor != null) {
                QuanoZoViewer.setLaunchLogoPath(launchLogoPath, launchBackGroundColor.red,
                    launchBackGroundColor.green, launchBackGroundColor.blue, launchBackGroundColor.alpha);
            } else {
                QuanoZoViewer.setLaunchLogoPath(launchLogoPath, 255f, 255f, 255f, 255f);
            }
        } else {
            if (launchBackGroundColor != null) {
                QuanoZoViewer.setLaunchLogoPath("",
                    launchBackGroundColor.red,
                    launchBackGroundColor.green, launchBackGroundColor.blue, launchBackGroundColor.alpha);
            }
        }

        QuanoZoViewer.setReadBookZipType(config.getByte("downloadZipMode"));

        String downloadUrl = config.getString("downloadDomainUrl");
        if (!TextUtils.isEmpty(downloadUrl)) {
            QuanoZoViewer.setDownloadDomainUrl(downloadUrl);
        }

        QuanoZoViewer.setDrawFilePath(config.getString("bookPath") + File.separator + "draw");

        // start is queued after every setter has run, and the device code is generated when the
        // queued task runs.
        AppExecutors.execute(() -> //初始化后开启
                QuanoZoViewer.start(AndroidDeviceCode.generateDeviceCode(activity))
        );
    }
    static void updateSign(String sign) {
        QuanoZoViewer.setSign(sign);
        QuanoZoViewer.updateReadPermission();
    }

    static void setViewerCallback(BookViewerCallback callback) {
        QuanoZoViewer.setBookViewerCallback(callback);
    }


    static void resetCocosActivity() {
        // Keeps the shared Cocos activity only when it is an EllaReaderActivity; any other
        // activity is cleared.
        if (!(Cocos2dxHelper.sActivity instanceof EllaReaderActivity)) {
            Cocos2dxHelper.sActivity = null;
        }
    }

    /**
     * Returns null for an empty string or invalid JSON. A valid object without message gives an
     * empty string through optString; for example {"message":"ok"} gives ok.
     */
    @Nullable
    static String parseMessage(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(jsonStr);
            return jsonObject.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取应用签名的MD5值
     */
    public static String getSignatureMd5() {
        String result = null;
        try {

            // Only the first signature of this package is hashed into 16 MD5 bytes, written as
            // uppercase hex pairs joined by colons, 47 characters in all. A NameNotFoundException
            // or NoSuchAlgorithmException leaves the result null.
            Signature sign = SaasApp.getAppContext().getPackageManager().getPackageInfo(SaasApp.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];// 当前应用的签名信息
            byte[] signBytes = sign.toByteArray();// 签名数组
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signBytes);
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < md5.length; i++) {
                // Masking with 0xFF turns a signed byte into 0–255: byte -1 gives FF, and 10 gives
                // A, which is padded to 0A.
                String appendString = Integer.toHexString(0xFF & md5[i]).toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                if (i != md5.length - 1)
                    hexString.append(":");
            }
            result = hexString.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * AES/ECB/PKCS5Padding with the key bytes, in the Cipher mode given.
     */
    static byte[] doAES(byte[] data, byte[] key, int mode) throws GeneralSecurityException {
        // The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException, a
        // GeneralSecurityException; mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Whether the book's modes, such as "BOOK_PLAY,BOOK_READ", name the mode; false for none.
     */
    static boolean searchSoundReadMode(String bookMode, String mode) {
        // A plain substring test, so a mode of READ also matches BOOK_READ.
        return !TextUtils.isEmpty(bookMode) && bookMode.contains(mode);
    }

    static int dpToPx(float dps) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Uses the system display density; adding 0.5 rounds positive values to the nearest pixel,
        // so 10 dp at density 2.75 gives 27.5 + 0.5, which is 28.
        return (int) (dps * scale + 0.5f);
    }

    static void logDebug(String tag, String msg) {
        // Silent until setDebug(true); logInfo and logError follow the same flag.
        if (debugEnabled){
            Log.d(tag, msg);
        }
    }

    static void logInfo(String tag, String msg) {
        if (debugEnabled){
            Log.i(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        if (debugEnabled){
            Log.e(tag, msg);
        }
    }

    static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    static String getReaderVersion() {
        QuanoZoViewer.initLib(SaasApp.getAppContext());
        return QuanoZoViewer.getVersion();
    }


}
