/*
 * Serves as the SDK's public singleton entry point. Callers first call init with a context, may
 * configure the root folder, link mode, zip mode, launch logo and download domain through chained
 * setters, and then download books, start the reader, decompress packages or translate words.
 * Settings live in a ReaderConfig and are copied into a fresh Bundle by buildReaderArgs for every
 * viewer launch. startReader validates on a background thread and then launches the viewer on the
 * main thread with ReaderControl2 as its callback. startDownload launches the same viewer with
 * DownloadControl as its callback. The volatile flags inReader, requesting and downloading gate
 * which request may start, and are changed from outside only through the package-private setters.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.BookInfo;
import com.quanozo.saassdk.data.WordDetails;
import com.quanozo.saassdk.utils.EllaLogFileUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public final class EllaReaderApi {

    /**
     * Starts with linkMode 0 and downloadZipMode 1; rootPath stays null until setRootPath or init
     * sets it.
     */
    private ReaderConfig readerConfig = new ReaderConfig();
    private Context appContext;
    private boolean inReader;
    /**
     * Set true just before each viewer launch in startReader and startDownload. Only setRequesting
     * clears it, and while it is true both start methods refuse with code 1012.
     */
    private volatile boolean requesting;
    private volatile boolean downloading;
    private volatile boolean initialized;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last startReader call that got past the download check; it drives the one-second
     * throttle.
     */
    private long lastStartTime;

    private EllaReaderApi() {
    }

    public static EllaReaderApi getInstance() {
        return EllaReaderApiInstance.instance;
    }

    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            // Defaults to files/quanozo only when setRootPath has not been called first.
            if (readerConfig.rootPath == null) {
                // Calling setRootPath before init keeps that folder; otherwise the root becomes
                // the app's files/quanozo.
                readerConfig.rootPath = new File(appContext.getFilesDir(), "quanozo");
            }
            if (!readerConfig.rootPath.exists()) {
                readerConfig.rootPath.mkdirs();
            }
            // Set only on this success path; until then startReader and startDownload throw
            // "please init sdk first!".
            initialized = true;
        } else {
            throw new IllegalArgumentException("EllaReaderApi init error: context should not be null");
        }
    }

    /**
     * Looks in the Iphone1334 folder and falls back to Iphone2208 without checking that it exists.
     * Mode 0 needs the unpacked files; any other mode accepts either the zip in the root or
     * json.txt. Example: root ".../quanozo" and code "B1" give
     * ".../quanozo/B1/Iphone1334/index.json".
     */
    public boolean checkIsDownloaded(String bookCode, int downloadZipMode) {
        File bookFile = new File(readerConfig.rootPath + File.separator + bookCode + File.separator + "Iphone1334");
        if (!bookFile.exists()) {
            bookFile = new File(readerConfig.rootPath + File.separator + bookCode + File.separator + "Iphone2208");
        }
        if (downloadZipMode == 0) {
            // Mode 0 counts the book as present only when index.json, page/page1 and md5.json all
            // exist.
            File indexFile = new File(bookFile, "index.json");
            File pageFile = new File(bookFile, "page" + File.separator + "page1");
            File md5File = new File(bookFile, "md5.json");
            return indexFile.exists() && pageFile.exists() && md5File.exists();
        } else {
            // The zip is looked for directly in the root, e.g. root ".../quanozo" and code "B1"
            // give ".../quanozo/B1.zip".
            File zipFile = new File(readerConfig.rootPath, bookCode + ".zip");
            File jsonFile = new File(bookFile, "json.txt");
            return jsonFile.exists() || zipFile.exists();
        }
    }

    public void startReader(Activity activity, BookInfo bookInfo) {
        // All checks run off the caller's thread, in a fixed order. With no bookInfo or no reader
        // use there is nothing to report to, so those cases are only logged. Every later failure
        // is reported through the reader use's onError on the main thread.
        AppExecutors.runInBackground(() -> {
            if (!initialized) {
                throw new RuntimeException("please init sdk first!");
            }
            if (bookInfo == null) {
                Log.e("EllaReaderApi", "bookInfo should not be null");
                ReaderUtils.logError("EllaReaderApi", "bookInfo should not be null");
                return;
            }
            if (bookInfo.getEllaReaderUse() == null) {
                Log.e("EllaReaderApi", "IEllaReaderUse should not be null");
                ReaderUtils.logError("EllaReaderApi", "IEllaReaderUse should not be null");
                return;
            }
            if (activity == null) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "context should not be null");
                    ReaderUtils.logError("EllaReaderApi", "context should not be null");
                });
                return;
            }
            if (TextUtils.isEmpty(bookInfo.getBookCode())) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "bookCode should not be null");
                    ReaderUtils.logError("EllaReaderApi", "bookCode should not be null");
                });
                return;
            }
            if (TextUtils.isEmpty(bookInfo.getSign())) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "sign should not be null");
                    ReaderUtils.logError("EllaReaderApi", "sign should not be null");
                });
                return;
            }
            // Uses the zip mode configured at the time of the call, so a mode change after
            // downloading can make a present book look absent.
            if (!checkIsDownloaded(bookInfo.getBookCode(), readerConfig.downloadZipMode)) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_NOT_DOWNLOAD, "the book:[" + bookInfo.getBookCode() + "] is not download, please download first");
                    ReaderUtils.logError("EllaReaderApi", "the book:[" + bookInfo.getBookCode() + "] is not download, please download first");
                });
                return;
            }
            long nowTime = System.currentTimeMillis();
            // Example: lastStartTime 10000 and a call at 10600 give 600 < 1000, so the call is
            // rejected and lastStartTime is left unchanged, letting a call at 11050 pass. The
            // first call passes because lastStartTime starts at 0.
            if (nowTime - lastStartTime < 1000) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_START_INTERVAL_TOO_SHORT, "EllaReaderActivity start interval time too short");
                    ReaderUtils.logError("EllaReaderApi", "EllaReaderActivity start interval time too short");
                });
                return;
            }
            // Recorded before the inReader check, so a start refused because a reader is open
            // still restarts the one-second window.
            lastStartTime = nowTime;
            if (inReader) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "EllaReaderActivity is active, should exit first...");
                    ReaderUtils.logError("EllaReaderApi", "EllaReaderActivity is active, should exit first...");
                });
                return;
            } else {
                // With no reader open, any running download is stopped before reading begins.
                DownloadControl.getInstance().stop();
            }
            if (requesting) {
                AppExecutors.runOnMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(1012, "The request is in progress,please try again later");
                    ReaderUtils.logError("EllaReaderApi", "The request is in progress,please try again later");
                });
                return;
            }
            EllaLogFileUtils.print2File("EllaReaderApi", EllaLogFileUtils.DEVICE_INFO);
            EllaLogFileUtils.print2File("EllaReaderApi", "EllaReaderActivity start Read...");
            ReaderUtils.logInfo("EllaReaderApi", "EllaReaderActivity start Read...");
            AppExecutors.runOnMainThread(() -> {
                requesting = true;
                // The book's deviceSn is passed as the device code, so it ends up as "sn" in the
                // userInfo JSON when it is non-empty.
                Bundle bundle = buildReaderArgs(appContext, bookInfo.getBookCode(), readerConfig.rootPath, bookInfo.getSign(), bookInfo.getDeviceSn(),
                        false, bookInfo.getBookPlayMode(), bookInfo.getStartPage());
                ReaderControl2.getInstance().init(activity, bookInfo.getEllaReaderUse(), bookInfo.getEllaSign(), bundle);
                ReaderUtils.startViewer(activity, ReaderControl2.getInstance(), bundle);
            });
        });
    }

    public void startDownload(Activity activity, String bookCode, String sign, IDownloadListener listener) {
        // An empty deviceSn makes buildReaderArgs leave "sn" out of userInfo.
        startDownload(activity, bookCode, sign, "", listener);
    }

    public void startDownload(Activity activity, String bookCode, String sign, String deviceSn, IDownloadListener listener) {
        AppExecutors.runOnMainThread(() -> {
            if (!initialized) {
                throw new RuntimeException("please init sdk first!");
            }
            // This check comes before the argument check, so a book already on disk reports
            // onFinish even with an empty sign.
            if (checkIsDownloaded(bookCode, readerConfig.downloadZipMode)) {
                mainHandler.post(() -> {
                    listener.onFinish(bookCode);
                });
                ReaderUtils.logError("EllaReaderApi", "this book is download already");
                return;
            }
            if (TextUtils.isEmpty(bookCode) || TextUtils.isEmpty(sign)) {
                mainHandler.post(() -> {
                    listener.onError(bookCode, 1023, "bookCode and sign should not be null");
                });
                ReaderUtils.logError("EllaReaderApi", "bookCode, sign should not be null");
                return;
            }
            // Only one download may run at a time; a second request gets error 1026 until
            // setDownloading clears the flag.
            if (downloading) {
                mainHandler.post(() -> {
                    listener.onError(bookCode, 1026, "book is being downloaded");
                });
                ReaderUtils.logError("EllaReaderApi", "book is being downloaded");
                return;
            }
            if (requesting) {
                AppExecutors.runOnMainThread(() -> {
                    listener.onError(bookCode, 1012, "The request is in progress,please try again later");
                    ReaderUtils.logError("EllaReaderApi", "The request is in progress,please try again later");
                });
                return;
            }
            // Both flags are raised before the viewer starts; this class never clears them itself.
            downloading = true;
            requesting = true;
            DownloadControl.getInstance().prepare(bookCode, listener);
            // Download mode forces the screen-scale aspect ratio and passes play mode 0 and start
            // page 0.
            Bundle params = buildReaderArgs(appContext, bookCode, readerConfig.rootPath, sign, deviceSn, true, 0, 0);
            ReaderUtils.startViewer(activity, DownloadControl.getInstance(), params);
        });
    }

    public void stopDownload() {
        DownloadControl.getInstance().stop();
    }

    @Deprecated
    public void requestOrder(Activity activity, String bookCode, String sign, IRequestListener listener) {
        // Unlike the other requests, no initialized check is made. The bookCode is not sent to
        // EllaNet and is only echoed back to the listener.
        EllaNet.requestOrder(activity, readerConfig.linkMode, sign, new ICallback() {
            @Override
            public void onSuccess(JSONObject dataJson) {
                mainHandler.post(() -> {
                    listener.onSuccess(bookCode);
                });
            }

            @Override
            public void onError(String code, String msg) {
                // 重复下单按成功处理
                if (TextUtils.equals("40001005", code)) {
                    mainHandler.post(() -> {
                        listener.onSuccess(bookCode);
                    });
                } else {
                    mainHandler.post(() -> {
                        listener.onError(bookCode, code, msg);
                    });
                }
            }
        });

    }

    public void translate(Context context, String sign, String word, int type, ITranslateListener callback) {
        String deviceCode = getDeviceId(context);
        // The callback is invoked directly from the EllaNet result rather than posted through
        // mainHandler.
        EllaNet.translate(context, readerConfig.linkMode, sign, word, type, deviceCode, result -> {
            JSONObject data = result.optJSONObject("data");
            // A response without a "data" object fails with code "1010". Missing fields inside it
            // become empty strings through optString.
            if (data == null) {
                callback.onError(String.valueOf(1010), "server err,data is null");
                return;
            }
            WordDetails details = new WordDetails();
            details.explains = data.optString("explains");
            details.initial = data.optString("initial");
            details.phonetic = data.optString("phonetic");
            details.ukPhonetic = data.optString("ukPhonetic");
            details.ukSpeech = data.optString("ukSpeech");
            details.usPhonetic = data.optString("usPhonetic");
            details.usSpeech = data.optString("usSpeech");
            details.word = data.optString("word");
            details.wordDesc = data.optString("wordDesc");
            details.chSpeech = data.optString("chSpeech");
            callback.onSuccess(details);
        });
    }

    /**
     * 解压缩电子书
     *
     * @param context     上下文
     * @param srcPath     待解压的压缩包路径
     * @param compressKey 解压缩密钥
     */
    public void decompressionQuanoZo(Activity context, String srcPath, String compressKey, IDecompressionListener listener) {
        // Runs on a worker thread. Each outcome is posted to the main thread, and only when a
        // listener was given: 1030 for bad arguments, 1031 for a missing file, 1032 for a failed
        // decompression.
        AppExecutors.runOnWorkerThread(() -> {
            if ((context == null) || TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(compressKey)) {
                if (listener != null) {
                    mainHandler.post(() -> {
                        listener.onFail(compressKey, "参数错误,context/srcPath/compressKey不能为空", 1030);
                    });
                }
                return;
            }
            File srcFile = new File(srcPath);
            if (!srcFile.exists()) {
                if (listener != null) {
                    mainHandler.post(() -> {
                        listener.onFail(compressKey, "压缩包[" + srcPath + "]不存在", 1031);
                    });
                }
                return;
            }
            QuanoZoViewer.initLib(context);
            QuanoZoViewer.initJNI(context, context.getAssets());
            int ret = QuanoZoViewer.decompressFile(srcPath, compressKey);
            // With no listener, the method returns right after decompressing, skipping the log and
            // resetCocosActivity.
            if (listener == null) {
                return;
            }
            ReaderUtils.logInfo("EllaReaderApi", "decompression ret=" + ret);
            ReaderUtils.resetCocosActivity();
            // Only a return value of 0 counts as success; any other value is reported as code
            // 1032.
            if (ret == 0) {
                // The output folder is srcPath minus its last extension, e.g. "/sdcard/b/ab12.zip"
                // becomes "/sdcard/b/ab12". A dot in a folder name is no extension.
                String destPath = srcPath.replaceFirst("\\.[^./]*$", "");
                File destFile = new File(destPath);
                // The output folder's existence is only logged; success is reported even if it
                // does not exist.
                ReaderUtils.logInfo("EllaReaderApi", "decompression dest=" + destPath + ",file exist=" + destFile.exists());
                mainHandler.post(() -> {
                    listener.onSuccess(compressKey, srcPath, new File(destPath));
                });
            } else {
                mainHandler.post(() -> {
                    listener.onFail(compressKey, "解压缩出错", 1032);
                });
            }
        });
    }

    /**
     * 获取当前设备的deviceCode
     */
    public String getDeviceId(Context context) {
        return AndroidDeviceCode.generateDeviceCode(context);
    }

    /**
     * Throws until init has stored the application context.
     */
    public Context getApplicationContext() {
        if (appContext != null) {
            return appContext;
        } else {
            throw new RuntimeException("please init sdk first!");
        }
    }

    public String getSdkVersion() {
        return "0.0.5";
    }

    public String getReaderVersion() {
        return ReaderUtils.getReaderVersion();
    }

    void reset() {
    }

    void setInReader(boolean inEllaReaderActivity) {
        this.inReader = inEllaReaderActivity;
    }

    void setRequesting(boolean isRequesting) {
        requesting = isRequesting;
    }

    boolean isRequesting() {
        return requesting;
    }

    void setDownloading(boolean isDownloading) {
        this.downloading = isDownloading;
    }

    /**
     * The int is narrowed to a byte, e.g. 256 becomes 0, which checkIsDownloaded then treats as
     * the unpacked-files mode.
     */
    public EllaReaderApi setDownloadZipMode(int downloadZipMode) {
        readerConfig.downloadZipMode = (byte) downloadZipMode;
        return this;
    }

    /**
     * An empty path is ignored and the previous root is kept. Calling this before init stops init
     * from applying its default folder.
     */
    public EllaReaderApi setRootPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return this;
        }
        File rootFile = new File(path);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        readerConfig.rootPath = rootFile;
        return this;
    }

    /**
     * The colour and the path are stored only together. An empty path leaves both earlier values
     * in place, and the colour components are kept without range checks.
     */
    public EllaReaderApi setLaunchLogoPath(String path, float alpha, float red, float green, float blue) {
        if (TextUtils.isEmpty(path)) {
            return this;
        }
        readerConfig.launchBackGroundColor = new LaunchBackGroundColor(alpha, red, green, blue);
        readerConfig.launchLogoPath = path;
        return this;
    }

    public EllaReaderApi setLinkMode(int mode) {
        readerConfig.linkMode = mode;
        return this;
    }

    public EllaReaderApi setCustomDomainUrl(String domainUrl) {
        readerConfig.customDomainUrl = domainUrl;
        return this;
    }

    public File getRootPath() {
        return this.readerConfig.rootPath;
    }

    public String getLaunchPath() {
        return readerConfig.launchLogoPath;
    }

    public int getLinkMode() {
        return readerConfig.linkMode;
    }


    public byte getDownloadZipMode() {
        return readerConfig.downloadZipMode;
    }

    public String getCustomDomainUrl() {
        return readerConfig.customDomainUrl;
    }

    public void refreshReader(String sign) {
        ReaderUtils.updateSign(sign);
    }

    private Bundle buildReaderArgs(Context context, String bookCode, File rootPath, String sign, String deviceCode, boolean download, int bookPlayMode, int startPage) {
        // The ratio comes from the book's own files. It falls back to the screen scale when none
        // is found (0) and always in download mode.
        float aspectRatio = ReaderUtils.getBookRatio(bookCode, rootPath);
        if (aspectRatio == 0 || download) {
            aspectRatio = ReaderUtils.getScreenScale();
        }
        Bundle params = new Bundle();
        params.putString("bookPath", new File(rootPath, bookCode).getAbsolutePath());
        params.putInt("bookPlayMode", bookPlayMode);
        params.putString("launchLogoPath", readerConfig.launchLogoPath);
        params.putSerializable("launchBackGroundColor", readerConfig.launchBackGroundColor);
        params.putString("bookCode", bookCode);
        params.putInt("page", startPage);
        params.putFloat("memorySize", ReaderUtils.getMemoryBudget());
        final int[] res = ReaderUtils.getResolution();
        // getResolution's first element is used as the width and its second as the height.
        params.putInt("width", res[0]);
        params.putInt("height", res[1]);
        params.putFloat("aspectRatio", aspectRatio);
        params.putString("resolutionPolicy", ReaderUtils.getFitMode(aspectRatio));
        params.putByte("preloadMode", (byte) 0);
        params.putInt("linkMode", readerConfig.linkMode);
        params.putByte("downloadZipMode", readerConfig.downloadZipMode);
        String appPkg = context.getPackageName();
        String appSign = ReaderUtils.getSignatureMd5();
        // The JSON is built by plain string formatting, e.g. package "com.a", sign "ab" and sn
        // "S1" give {"appPackage":"com.a", "appSign":"ab", "sn":"S1"}.
        String userInfo = String.format("{\"appPackage\":\"%s\", \"appSign\":\"%s\"}", appPkg, appSign);
        if (!TextUtils.isEmpty(deviceCode)) {
            userInfo = String.format("{\"appPackage\":\"%s\", \"appSign\":\"%s\", \"sn\":\"%s\"}", appPkg, appSign, deviceCode);
        }
        params.putString("userInfo", userInfo);
        params.putString("sign", sign);
        params.putString("downloadDomainUrl", readerConfig.customDomainUrl);
        return params;
    }

    /**
     * Sets ReaderUtils' debug flag; it does not report the current state.
     */
    public static void isDebug(boolean debug) {
        ReaderUtils.setDebug(debug);
    }

    public static boolean isFullScreenPhone() {
        return ReaderUtils.isLongScreen();
    }

    /**
     * Holds the mutable settings shared by all calls on the singleton; its private fields are
     * reached directly by the enclosing class.
     */
    static class ReaderConfig {

        private File rootPath;
        private String launchLogoPath;
        private LaunchBackGroundColor launchBackGroundColor;
        private int linkMode = 0;
        private byte downloadZipMode = 1;
        private String customDomainUrl;
    }

    /**
     * Holder idiom: the JVM creates the instance on first use of this class, and class
     * initialization makes that creation thread-safe.
     */
    private static class EllaReaderApiInstance {
        private static final EllaReaderApi instance = new EllaReaderApi();
    }


    /**
     * Serializable so buildReaderArgs can put it into the Bundle with putSerializable.
     */
    static class LaunchBackGroundColor implements Serializable {

        public float alpha;
        public float red;
        public float green;
        public float blue;

        public LaunchBackGroundColor(float alpha, float red, float green, float blue) {
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

    }


}
