package com.quanozo.saassdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.example.ExampleLauncher;
import com.quanozo.example.HostActivity;
import com.quanozo.saassdk.data.BookInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test gets the example's host activity and its Host, an SDK initialised afresh (its
 * singletons outlive a test in Robolectric's sandbox), and helpers for books and the reader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    EllaReaderApi api = EllaReaderApi.getInstance();
    HostActivity activity;
    HostActivity.Host host;
    ActivityController<EllaReaderActivity> reader;

    @Before
    public void setUpSdk() throws Exception {
        freshApi();
        DownloadControl.getInstance().stop();
        ReaderControl2.getInstance().reset();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        host = activity.host;
        ExampleLauncher.signHostApp(activity);
        api.init(activity);
    }

    @After
    public void closeReader() {
        if (reader != null && !reader.get().isDestroyed()) {
            reader.pause().stop().destroy();
        }
    }

    void freshApi() throws ReflectiveOperationException {
        set("readerConfig", new EllaReaderApi.ReaderConfig());
        set("initialized", false);
        set("lastStartTime", 0L);
        api.setInReader(false);
        api.setRequesting(false);
        api.setDownloading(false);
    }

    private void set(String name, Object value) throws ReflectiveOperationException {
        Field field = EllaReaderApi.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(api, value);
    }

    /**
     * A book of the given pages in the root folder, zipped and unpacked, as decompressionQuanoZo
     * leaves it.
     */
    void makeBook(String bookCode, int pages) throws IOException {
        File zip = ExampleLauncher.zipBook(new File(api.getRootPath(), bookCode + ".zip"), pages);
        QuanoZoViewer.decompressFile(zip.getPath(), "");
    }

    BookInfo book(String bookCode, String sign) {
        BookInfo book = new BookInfo();
        book.setBookCode(bookCode);
        book.setSign(sign);
        book.setEllaReaderUse(host);
        book.setEllaSign(host);
        return book;
    }

    void await(String event) {
        assertTrue("host received " + event + " in " + host.received,
                ExampleLauncher.await(() -> host.received.contains(event), 5000));
    }

    /**
     * startReader of book B1 (3 pages): the viewer stand-in refuses the read permission (1040).
     * Behind that check, the reader is then opened as after a granted one: the same init, the
     * viewer's answer 11 with data, and EllaReaderActivity started from the intent it gives.
     */
    void openReader(int bookPlayMode, String bookMode) throws IOException {
        makeBook("B1", 3);
        BookInfo book = book("B1", "sign");
        book.setBookPlayMode(bookPlayMode);
        api.startReader(activity, book);
        await(REFUSED);
        host.received.clear();
        Bundle extras = new Bundle();
        extras.putString("bookCode", "B1");
        extras.putInt("bookPlayMode", bookPlayMode);
        ReaderControl2.getInstance().init(activity, host, host, extras);
        ReaderControl2.getInstance().onViewerReadPermissionNotice(11,
                "{\"data\": {\"bookMode\": \"" + bookMode + "\", \"readType\": \"FULL\"}}");
        ExampleLauncher.await(() -> !host.received.isEmpty(), 5000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            reader = Robolectric.buildActivity(EllaReaderActivity.class, started).setup();
            await("onControllerReady");
        }
    }

    static final String REFUSED = "onError 1040 read permission refused: the viewer stand-in grants no licence";
}
