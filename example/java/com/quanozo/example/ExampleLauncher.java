package com.quanozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.data.BookInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.EllaWebService;

/**
 * Runs the example under Robolectric (mvn -B -ntp -Pexample test): starts HostActivity and, through
 * it, calls the SDK as a host app does, printing what the host received for each call.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    private HostActivity.Host host;
    private int printed;

    @Test
    public void run() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        host = activity.host;
        signHostApp(activity);
        EllaReaderApi api = EllaReaderApi.getInstance();
        File root = new File(activity.getFilesDir(), "example-books");
        api.setRootPath(root.getPath()).init(activity);
        print("init -> root " + api.getRootPath());

        print("checkIsDownloaded(B001, 0) -> " + api.checkIsDownloaded("B001", 0));

        api.startDownload(activity, "B001", "book-sign", host);
        print("startDownload(B001)");

        File zip = zipBook(new File(root, "B001.zip"), 3);
        api.decompressionQuanoZo(activity, zip.getPath(), "book-key", host);
        print("decompressionQuanoZo(" + zip.getName() + ")");
        print("checkIsDownloaded(B001, 0) -> " + api.checkIsDownloaded("B001", 0));

        BookInfo book = new BookInfo();
        book.setBookCode("B001");
        book.setSign("book-sign");
        book.setEllaReaderUse(host);
        book.setEllaSign(host);
        api.startReader(activity, book);
        print("startReader(B001)");

        EllaWebService webService = EllaWebService.start(0);
        try {
            api.setCustomDomainUrl(webService.getUrl());
            api.translate(activity, "book-sign", "Apple", 0, host);
            print("translate(Apple) at the web-service stand-in " + webService.getUrl());
            api.requestOrder(activity, "B001", "book-sign", host);
            print("requestOrder(B001)");
        } finally {
            webService.stop();
        }

        print("getDeviceId -> " + api.getDeviceId(activity));
        print("getSdkVersion -> " + api.getSdkVersion() + ", getReaderVersion -> " + api.getReaderVersion());
    }

    /**
     * Prints the call, then, once its answers have come, what the host received.
     */
    private void print(String call) {
        System.out.println(call);
        await(() -> host.received.size() > printed, 300);
        for (; printed < host.received.size(); printed++) {
            System.out.println("    host received: " + host.received.get(printed));
        }
    }

    /**
     * Gives the host app the signing certificate that every installed app has and Robolectric
     * leaves out.
     */
    public static void signHostApp(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f003082010a0282010100")};
    }

    /**
     * Runs the main looper, its clock included, until the condition holds, or until the time (in
     * ms) is up.
     */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.yield();
        } while (System.nanoTime() < end);
        return false;
    }

    /**
     * A book archive as the viewer unpacks it: Iphone1334 with index.json, md5.json and the pages.
     */
    public static File zipBook(File zip, int pages) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"index.json", "md5.json"}) {
                out.putNextEntry(new ZipEntry("Iphone1334/" + name));
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            for (int page = 1; page <= pages; page++) {
                out.putNextEntry(new ZipEntry("Iphone1334/page/page" + page));
                out.write(("page " + page).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }
}
