// Stand-in for the book viewer engine's static API (a native renderer that cannot be had here).
// It keeps what it is given and answers from that; it renders, plays and downloads nothing.
// Its read-permission check (sign, app package, app signature, trial) is a licence and purchase
// check: this stand-in always refuses it.
package cn.quanozo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.quanozo.lib.Cocos2dxHelper;

public class QuanoZoViewer {

    // Any code but 11, which grants the read permission.
    private static final int READ_PERMISSION_REFUSED = 10;

    static BookViewerCallback callback;
    static boolean glViewExist;
    private static String bookPath;
    private static int currentPage = 1;
    private static byte bookPlayMode;
    private static String sign;
    private static int volume;

    public static void initLib(Context context) {
    }

    public static void initJNI(Activity activity, AssetManager assets) {
        Cocos2dxHelper.sActivity = activity;
    }

    // The renderer's and the downloader's settings: nothing here renders or downloads.
    public static void initResource(int width, int height, float aspectRatio) {
    }

    public static void setResolutionPolicy(String policy) {
    }

    public static void setDeviceMemorySize(float memorySize) {
    }

    public static void setServerMode(int linkMode) {
    }

    public static void setUserDataInfomation(String userInfo) {
    }

    public static void setLaunchLogoPath(String path, float red, float green, float blue, float alpha) {
    }

    public static void setReadBookZipType(byte zipType) {
    }

    public static void setDownloadDomainUrl(String url) {
    }

    public static void setDrawFilePath(String path) {
    }

    public static void setBookPath(String path, int page) {
        bookPath = path;
        currentPage = Math.max(page, 1);
    }

    public static void setBookViewerCallback(BookViewerCallback viewerCallback) {
        callback = viewerCallback;
    }

    public static void setBookPlayMode(byte mode) {
        bookPlayMode = mode;
    }

    public static byte getBookPlayMode() {
        return bookPlayMode;
    }

    public static void setSign(String newSign) {
        sign = newSign;
    }

    public static void setVolume(int value) {
        volume = value;
    }

    public static void start(String deviceCode) {
        checkReadPermission();
    }

    public static void updateReadPermission() {
        checkReadPermission();
    }

    private static void checkReadPermission() {
        if (callback != null) {
            callback.onViewerReadPermissionNotice(READ_PERMISSION_REFUSED,
                    "{\"message\": \"read permission refused: the viewer stand-in grants no licence\"}");
        }
    }

    /**
     * The files in the book's page folder, Iphone1334 first, else Iphone2208.
     */
    public static int getBookPages() {
        File screenDir = new File(bookPath, "Iphone1334");
        if (!screenDir.exists()) {
            screenDir = new File(bookPath, "Iphone2208");
        }
        String[] pages = new File(screenDir, "page").list();
        return pages == null ? 0 : pages.length;
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    public static boolean isLastPage() {
        return currentPage == getBookPages();
    }

    public static void pageUp() {
        gotoPage(currentPage - 1);
    }

    public static void pageDown() {
        gotoPage(currentPage + 1);
    }

    public static void gotoPage(int page) {
        currentPage = Math.max(1, Math.min(page, getBookPages()));
        if (callback != null) {
            callback.isViewerReady(true);
        }
    }

    // Nothing plays, and no tips page exists, without the renderer.
    public static void pause() {
    }

    public static void resume() {
    }

    public static void popWebView() {
    }

    // The book's questions and page types come from its content, which only the renderer parses.
    public static Map<Integer, Integer> getQuestionQuantity() {
        return new HashMap<>();
    }

    public static Map<Integer, String> getPageTypes() {
        return new HashMap<>();
    }

    public static boolean isGLViewExist() {
        return glViewExist;
    }

    public static void endBookViewer() {
        glViewExist = false;
        if (Cocos2dxHelper.sActivity instanceof QuanoZoViewerActivity) {
            Cocos2dxHelper.sActivity.finish();
        }
    }

    public static String getVersion() {
        return "QuanoZoViewer stand-in 1.0";
    }

    /**
     * Unzips src into src less its extension: 0 on success, 1 for a file that holds no zip entry
     * or cannot be read. The key is the engine's archive key, which plain zips do not use.
     */
    public static int decompressFile(String src, String key) {
        File destDir = new File(src.replaceFirst("\\.[^./]*$", ""));
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(src))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File out = new File(destDir, entry.getName());
                entries++;
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            return 1;
        }
        return entries == 0 ? 1 : 0;
    }
}
