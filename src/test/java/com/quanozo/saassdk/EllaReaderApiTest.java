/*
 * Checks EllaReaderApi's local behaviour: the root folder chosen at init, when a book counts as
 * downloaded in each mode, the error codes of the download and decompression calls, and the device
 * id. Each test starts from SdkTestBase's freshly initialised SDK and host, and waits for
 * asynchronous answers among the host's received strings.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.quanozo.example.ExampleLauncher;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class EllaReaderApiTest extends SdkTestBase {

    @Test
    public void initGivesTheRootFolder() throws Exception {
        // By default the root is a "quanozo" folder inside the app's files directory, and it
        // already exists after init. The context kept is the Application, not the activity that
        // was passed in.
        assertEquals(new File(activity.getFilesDir(), "quanozo"), api.getRootPath());
        assertTrue(api.getRootPath().isDirectory());
        assertEquals(activity.getApplication(), api.getApplicationContext());

        // freshApi clears the initialised flag, so the second init takes the path set just before
        // it.
        freshApi();
        File chosen = new File(activity.getCacheDir(), "books");
        api.setRootPath(chosen.getPath()).init(activity);
        assertEquals(chosen, api.getRootPath());
        assertThrows(IllegalArgumentException.class, () -> api.init(null));
    }

    @Test
    public void checkIsDownloadedByMode() throws Exception {
        // Mode 0 looks in the book's Iphone1334 folder. index.json and md5.json are not enough:
        // the page folder must hold at least one file. The same folder does not count for mode 1.
        File screen = new File(api.getRootPath(), "B1/Iphone1334");
        new File(screen, "page").mkdirs();
        new File(screen, "index.json").createNewFile();
        new File(screen, "md5.json").createNewFile();
        assertFalse(api.checkIsDownloaded("B1", 0));
        new File(screen, "page/page1").createNewFile();
        assertTrue(api.checkIsDownloaded("B1", 0));
        assertFalse(api.checkIsDownloaded("B1", 1));

        // Mode 1 looks in Iphone2208 and accepts a json.txt there, which does not count for mode
        // 0. For mode 1 a bare B3.zip in the root folder also counts as downloaded.
        File longScreen = new File(api.getRootPath(), "B2/Iphone2208");
        longScreen.mkdirs();
        new File(longScreen, "json.txt").createNewFile();
        assertTrue(api.checkIsDownloaded("B2", 1));
        assertFalse(api.checkIsDownloaded("B2", 0));
        new File(api.getRootPath(), "B3.zip").createNewFile();
        assertTrue(api.checkIsDownloaded("B3", 1));
    }

    @Test
    public void startDownloadCodes() throws Exception {
        // An empty sign is rejected with code 1023 and the book code in the message.
        api.startDownload(activity, "B1", "", host);
        await("download onError B1 1023 bookCode and sign should not be null");

        makeBook("B2", 1);
        // With the book already unpacked on disk and zip mode 0, the download ends in onFinish.
        api.setDownloadZipMode(0);
        api.startDownload(activity, "B2", "sign", host);
        await("download onFinish B2");
    }

    @Test
    public void refusedDownloadEndsWith1040AndFreesTheNext() {
        api.startDownload(activity, "B1", "sign", host);
        // The second call, which also passes a device serial, starts while the first is still
        // running and is refused with 1026. The first call then ends with the viewer's
        // read-permission refusal, 1040.
        api.startDownload(activity, "B1", "sign", "device-sn", host);
        await("download onError B1 1026 book is being downloaded");
        await("download onError B1 " + REFUSED.substring("onError ".length()));

        host.received.clear();
        // After that refusal a new download of B1 is accepted and reaches the same 1040, so the
        // busy state was cleared when the first download ended.
        api.startDownload(activity, "B1", "sign", host);
        await("download onError B1 " + REFUSED.substring("onError ".length()));
    }

    @Test
    public void downloadFinishedBehindTheCheckReachesOnFinish() {
        // As startDownload prepares it, then the viewer's answers after a granted check.
        DownloadControl.getInstance().prepare("B1", host);
        DownloadControl.getInstance().onViewerReadPermissionNotice(11, "{}");
        // The viewer's finish notice reaches the host as onFinish for the book given to prepare.
        DownloadControl.getInstance().onBookDownloadFinish();
        await("download onFinish B1");
    }

    @Test
    public void decompressionUnpacksBesideTheArchive() throws Exception {
        // zipBook writes a two-page book archive. Decompression unpacks it into a B1 folder beside
        // B1.zip and reports that folder together with the screen folders it contains.
        File zip = ExampleLauncher.zipBook(new File(api.getRootPath(), "B1.zip"), 2);
        api.decompressionQuanoZo(activity, zip.getPath(), "key", host);
        File dest = new File(api.getRootPath(), "B1");
        await("decompression onSuccess " + dest + " [Iphone1334]");
        assertEquals(Arrays.asList("page1", "page2"), Arrays.asList(new File(dest, "Iphone1334/page").list()).stream().sorted().toList());
        // The unpacked layout is exactly what checkIsDownloaded accepts for mode 0.
        assertTrue(api.checkIsDownloaded("B1", 0));
    }

    @Test
    public void decompressionErrors() throws Exception {
        File zip = ExampleLauncher.zipBook(new File(api.getRootPath(), "B1.zip"), 1);
        // An empty key gives 1030, a missing archive gives 1031 with its path in the message, and
        // a file that is not a zip gives 1032.
        api.decompressionQuanoZo(activity, zip.getPath(), "", host);
        await("decompression onFail 1030 参数错误,context/srcPath/compressKey不能为空");

        String missing = new File(api.getRootPath(), "none.zip").getPath();
        api.decompressionQuanoZo(activity, missing, "key", host);
        await("decompression onFail 1031 压缩包[" + missing + "]不存在");

        File text = new File(api.getRootPath(), "text.zip");
        Files.write(text.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        api.decompressionQuanoZo(activity, text.getPath(), "key", host);
        await("decompression onFail 1032 解压缩出错");
    }

    @Test
    public void deviceIdIsTheMd5OfAndroidIdAndPackage() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The expected id is the MD5 of "ella_" + ANDROID_ID + "_" + package name, written as 32
        // lowercase hex digits. %032x restores any leading zeros that BigInteger drops.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest(("ella_a1b2c3d4_" + activity.getPackageName()).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), api.getDeviceId(activity));
    }
}
