package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

/**
 * The download side of the viewer: startDownload runs the viewer with this callback, and the
 * viewer's answers end the download on the main thread. It shows no HUD.
 */
class DownloadControl implements BookViewerCallback {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String bookCode;
    private IDownloadListener listener;

    private DownloadControl() {
    }

    static DownloadControl getInstance() {
        return DownloadControlInstance.instance;
    }

    private static class DownloadControlInstance {
        private static final DownloadControl instance = new DownloadControl();
    }

    void prepare(String bookCode, IDownloadListener listener) {
        this.bookCode = bookCode;
        this.listener = listener;
    }

    /**
     * Ends a running download without telling its listener; does nothing when none runs.
     */
    void stop() {
        end();
    }

    /**
     * Clears EllaReaderApi's downloading and requesting flags and ends the viewer, so the next
     * download or reader start may run. Returns the ended download's listener, null when none ran.
     */
    private synchronized IDownloadListener end() {
        IDownloadListener ended = listener;
        if (ended != null) {
            listener = null;
            EllaReaderApi.getInstance().setDownloading(false);
            EllaReaderApi.getInstance().setRequesting(false);
            QuanoZoViewer.endBookViewer();
        }
        return ended;
    }

    /**
     * Code 11 grants the read permission and the viewer goes on to download. Any other code ends
     * the download with the error the reader gets for it: 1041 for a time-out, else 1040, with
     * the JSON's "message".
     */
    @Override
    public void onViewerReadPermissionNotice(int code, String message) {
        ReaderUtils.logInfo("DownloadControl", "onViewerReadPermissionNotice type=" + code + ", message=" + message);
        if (code == 11) {
            return;
        }
        String parsedMessage = message != null && message.startsWith("{") ? ReaderUtils.parseMessage(message) : null;
        String desc = TextUtils.isEmpty(parsedMessage) ? message : parsedMessage;
        int errCode = TextUtils.equals("联网超时", message) ? IEllaReaderUse.ELLA_ERROR_NETWORK_ERROR : IEllaReaderUse.ELLA_ERROR_NO_PERMISSION;
        String book = bookCode;
        mainHandler.post(() -> {
            IDownloadListener ended = end();
            if (ended != null) {
                ended.onError(book, errCode, desc);
            }
        });
    }

    @Override
    public void onBookDownloadFinish() {
        String book = bookCode;
        mainHandler.post(() -> {
            IDownloadListener ended = end();
            if (ended != null) {
                ended.onFinish(book);
            }
        });
    }

    @Override
    public View getHudView(ViewGroup container) {
        return null;
    }

    @Override
    public void onBookDownloadProgress(float progress) {
        ReaderUtils.logInfo("DownloadControl", "onBookDownloadProgress=" + progress);
    }

    // A download puts no book on screen: the reader's events do not arise.
    @Override
    public void onViewerNotice(int code) {
    }

    @Override
    public void onStateCodeNotice(int code) {
    }

    @Override
    public void isViewerReady(boolean ready) {
    }

    @Override
    public void bookPageButtonVisible(boolean visible) {
    }

    @Override
    public void onAutoPageDown(int pageIndex) {
    }

    @Override
    public void onBookEnd() {
    }

    @Override
    public void onPageStateNotice(int code, int eventType) {
    }

    @Override
    public void onTipsEnable(boolean enable) {
    }

    @Override
    public void onTipsShow(boolean enable) {
    }

    @Override
    public void onPageEnd(int pageIndex) {
    }

    @Override
    public void onMemoryOverflow() {
    }

    @Override
    public void onClassModeEnd() {
    }

    @Override
    public void onClassModeResult(String[] results) {
    }

    @Override
    public void onSubtitleSplit(int pageIndex, int locationID, Object[] wordList, String voice) {
    }

    @Override
    public void onSubtitleSelect(Object[] wordList) {
    }

    @Override
    public void onSubtitleDeacon(String text) {
    }

    @Override
    public void onControllDeaconPlay() {
    }
}
