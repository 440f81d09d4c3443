/*
 * Appends timestamped lines to a text file in the SDK's root folder, and offers DEVICE_INFO, a
 * one-line device description built from Build fields when the class loads.
 */
package com.quanozo.saassdk.utils;

import android.os.Build;
import android.util.Log;

import com.quanozo.saassdk.EllaReaderApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EllaLogFileUtils {
    public static final String DEVICE_INFO = "device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;

    private EllaLogFileUtils() {

    }

    /**
     * Appends a timed line to ella_log.txt in the SDK's root folder.
     */
    public static synchronized void print2File(String tag, String msg) {
        // The folder is read from EllaReaderApi's singleton on every call, so if the root path
        // changes, later lines go to a file in the new folder.
        File logFile = new File(EllaReaderApi.getInstance().getRootPath(), "ella_log.txt");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each line and closed at once. Because the method
        // is synchronized, two threads cannot write at the same time, so their lines never mix
        // within the file.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed write is only reported to logcat. The caller never learns that the line was
            // lost.
            Log.e("EllaLogFileUtils", "print2File fail: " + e);
        }
    }
}
