/*
 * Drives the reader under Robolectric: startReader's error codes, opening EllaReaderActivity
 * through SdkTestBase.openReader, the control interface the host receives, viewer callbacks into
 * ReaderControl2, the Flutter method channel, and recreating the activity. Most tests open book B1
 * of three pages, so progress reads as page/3, and every check reads the strings the host records.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.utils.PermissionUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReaderTest extends SdkTestBase {

    @Test
    public void startReaderCodes() throws Exception {
        // The checks come in order: an empty sign gives 1042, and a valid sign for a book not on
        // disk gives 1043.
        api.startReader(activity, book("B1", ""));
        await("onError 1042 sign should not be null");
        api.startReader(activity, book("B1", "sign"));
        await("onError 1043 the book:[B1] is not download, please download first");

        makeBook("B1", 2);
        api.startReader(activity, book("B1", "sign"));
        // The first start reaches the read-permission check and is refused with 1040. The second
        // comes too soon after the first and is turned away with 1047. Neither start launches an
        // activity.
        api.startReader(activity, book("B1", "sign"));
        await(REFUSED);
        await("onError 1047 EllaReaderActivity start interval time too short");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantedReadPermissionOpensTheReader() throws Exception {
        // Opening reports, among other events, onSuccess, registration of the Flutter channel,
        // load completion, controller readiness and progress 1 of 3.
        openReader(0, "BOOK_PLAY,BOOK_READ");
        assertTrue(host.received.containsAll(Arrays.asList("onSuccess", "registerFlutterChannel", "onLoadComplete",
                "onReaderSuccess", "onControllerReady", "onProgressChanged B1 1/3")));
        // The host's control view sits in a container whose second child is an ImageView. A
        // Flutter fragment is attached under the tag flutter_fragment.
        ViewGroup hud = (ViewGroup) host.controlView.getParent();
        assertTrue(hud.getChildAt(1) instanceof ImageView);
        assertNotNull(reader.get().getSupportFragmentManager().findFragmentByTag("flutter_fragment"));
    }

    @Test
    public void readerForwardsLifecycleAndKeys() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        // Pause and resume reach the host. The volume-up key is consumed and passed on as
        // onKeyDown with its key code. Releasing back is consumed and finishes the reader.
        reader.pause().resume();
        assertTrue(host.received.containsAll(Arrays.asList("onResume", "onPause")));
        assertTrue(reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(host.received.contains("onKeyDown " + KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(reader.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void unsupportedPlayModeGets10411() throws Exception {
        // Play mode LEARN is rejected with 10411 before any activity starts, so reader stays null
        // and the host records nothing but that error.
        openReader(IEllaReaderUse.ELLA_READ_MODE_LEARN, "BOOK_PLAY,BOOK_READ");
        assertEquals(Collections.singletonList("onError 10411 暂不支持此阅读模式"), host.received);
        assertNull(reader);
    }

    @Test
    public void controllerDrivesTheViewer() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        IEllaReaderControl control = host.readerControl;
        // Each page move reports progress. lastPage goes back one page: from 3 it moves to 2 and
        // still returns true.
        assertTrue(control.nextPage());
        await("onProgressChanged B1 2/3");
        control.gotoPage(3);
        await("onProgressChanged B1 3/3");
        assertTrue(control.isInLastPage());
        assertTrue(control.lastPage());
        await("onProgressChanged B1 2/3");
        assertEquals(2, control.getCurrentPage());
        assertEquals(3, control.getTotalPage());

        // With bookMode "BOOK_PLAY,BOOK_READ" the supported modes are 0 and 1. Setting mode 1 is
        // reported as onReaderModeChanged, and setting mode 4 returns false.
        assertArrayEquals(new int[]{0, 1}, control.getSupportedReadMode());
        assertTrue(control.setReadMode(1));
        await("onReaderModeChanged 1");
        assertEquals(1, control.getReadMode());
        assertFalse(control.setReadMode(4));

        // exit finishes the activity. Destroying it reports onExit to the host and removes the
        // viewer's GL view.
        control.exit();
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        assertTrue(host.received.contains("onExit"));
        assertFalse(QuanoZoViewer.isGLViewExist());
    }

    @Test
    public void classModeAsksForTheMicrophone() throws Exception {
        // With BOOK_CLASS in bookMode, mode 5 is accepted but needs the microphone. setReadMode
        // returns true while the mode stays 0 until PermissionActivity's result grants
        // RECORD_AUDIO.
        openReader(0, "BOOK_PLAY,BOOK_CLASS");
        IEllaReaderControl control = host.readerControl;
        assertTrue(control.setReadMode(5));
        assertEquals(0, control.getReadMode());
        // The permission activity is started from the application context, so its intent is read
        // from the Application's shadow rather than the host activity's.
        Intent ask = shadowOf(activity.getApplication()).getNextStartedActivity();
        PermissionUtils.PermissionActivity asking = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class, ask).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        await("onReaderModeChanged 5");
        assertEquals(5, control.getReadMode());
        assertTrue(asking.isFinishing());

        // Granted already: the mode changes at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Mode 0 is set first so that setting 5 again is a real change of mode.
        assertTrue(control.setReadMode(0));
        assertTrue(control.setReadMode(5));
        assertEquals(5, control.getReadMode());
    }

    @Test
    public void viewerEventsReachTheHost() {
        // Each error ends the session: the reader is set up again for the next.
        ReaderControl2 control = ReaderControl2.getInstance();
        // Codes 3, 6 and 7 map to errors 10410, 1044 and 1045. Idling the main looper delivers
        // each posted error before the next init.
        for (int code : new int[]{3, 6, 7}) {
            control.init(activity, host, host, new Bundle());
            control.onStateCodeNotice(code);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("onError 10410 书籍解析内容为空", "onError 1044 书籍解压失败", "onError 1045 书籍md5校验失败"), host.received);

        control.init(activity, host, host, new Bundle());
        control.onStateCodeNotice(13);
        // The result's pageid, questionid, result, timeoutnumber and wrongnumber reach the host in
        // that order, joined by commas.
        control.onClassModeResult(new String[]{
                "{\"pageid\": 4, \"questionid\": 2, \"result\": \"right\", \"timeoutnumber\": 1, \"wrongnumber\": 3}"});
        // In play mode 0 the book end is reported as onTryEnd. In play mode 1 it is reported as
        // onBookEnd, and the frequency check shows that happens only once.
        QuanoZoViewer.setBookPlayMode((byte) 0);
        control.onBookEnd();
        await("onTryEnd");
        await("onClassModeResult 4,2,right,1,3");
        QuanoZoViewer.setBookPlayMode((byte) 1);
        control.onBookEnd();
        await("onBookEnd");
        assertEquals(1, Collections.frequency(host.received, "onBookEnd"));
    }

    @Test
    public void viewerEventsTurnThePage() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        // Hiding the page buttons is reported to the host as onMediaPlay true.
        ReaderControl2.getInstance().bookPageButtonVisible(false);
        await("onMediaPlay true");
        // The host's default onAutoPageDown turns the page, 500 ms after the viewer asks.
        ReaderControl2.getInstance().onAutoPageDown(2);
        await("onProgressChanged B1 2/3");
        // Ending class mode reports onClassModeEnd and also moves on to the next page.
        ReaderControl2.getInstance().onClassModeEnd();
        await("onClassModeEnd");
        await("onProgressChanged B1 3/3");
    }

    @Test
    public void refreshReaderRechecksTheSign() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        // refreshReader runs the read-permission check again with the new sign. The refusal leaves
        // the reader's host in place.
        api.refreshReader("new-sign");
        await(REFUSED);
        assertSame(host, ReaderControl2.getInstance().getReaderUse());
    }

    @Test
    public void flutterChannelDrivesTheReader() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        List<Object> answers = new ArrayList<>();
        // Every reply is collected: success values, error codes, or the string notImplemented.
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answers.add(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add(errorCode);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
        List<MotionEvent> touches = new ArrayList<>();
        // The listener records each touch that reaches the viewer's GL view.
        reader.get().getGLSurfaceView().setOnTouchListener((View v, MotionEvent event) -> touches.add(event));

        host.flutterEventChannel.onMethodCall(new MethodCall("pageDown", null), result);
        await("onProgressChanged B1 2/3");
        host.flutterEventChannel.onMethodCall(new MethodCall("getBookPlayMode", null), result);
        // pageDown turns the page, getBookPlayMode answers 0, onClickDown sends a touch-down to
        // the GL view (x as an int, y as a double), refreshReader is passed to the host, and
        // volumeUp has no handler. Only two calls reply at all, so the list ends up as [0,
        // notImplemented].
        host.flutterEventChannel.onMethodCall(new MethodCall("onClickDown", Map.of("x", 10, "y", 20.5)), result);
        host.flutterEventChannel.onMethodCall(new MethodCall("refreshReader", null), result);
        host.flutterEventChannel.onMethodCall(new MethodCall("volumeUp", null), result);
        assertEquals(Arrays.asList(0, "notImplemented"), answers);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertTrue(host.received.contains("refreshReader"));
    }

    @Test
    public void recreatedReaderRestoresTheHost() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        assertTrue(host.readerControl.nextPage());
        // After recreation ReaderControl2 still holds the host, the extras and the read type.
        // Paging continues from page 2 to page 3, so the viewer's position survives.
        reader.recreate();
        assertSame(host, ReaderControl2.getInstance().getReaderUse());
        assertEquals("B1", ReaderControl2.getInstance().getExtras().getString("bookCode"));
        assertEquals("FULL", ReaderControl2.getInstance().getReadType());
        assertNotNull(host.readerControl.getSupportedReadMode());
        assertTrue(host.readerControl.nextPage());
        await("onProgressChanged B1 3/3");
    }

    @Test
    public void readerRecreatedInANewProcessHasNoHost() throws Exception {
        // A new process: no reader use, no viewer view and no speech engine yet.
        QuanoZoViewer.endBookViewer();
        // The speech engine is cleared by reflection, because nothing public resets it.
        Field tts = ReaderControl2.class.getDeclaredField("tts");
        tts.setAccessible(true);
        tts.set(ReaderControl2.getInstance(), null);
        Bundle saved = new Bundle();
        saved.putBoolean("isSystemDestroy", true);
        // A saved state flagged isSystemDestroy starts the reader with no host. Keys and scroll
        // events are not consumed, the subtitle and speech callbacks run without throwing, and the
        // activity can still be destroyed.
        reader = Robolectric.buildActivity(EllaReaderActivity.class).setup(saved);
        assertNull(ReaderControl2.getInstance().getReaderUse());
        assertFalse(reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(reader.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(reader.get().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 0, 0, 0)));
        ReaderControl2.getInstance().onSubtitleSplit(1, 2, new Object[]{"Hello."}, "s1.mp3");
        ReaderControl2.getInstance().onSubtitleDeacon("Hello");
        ReaderControl2.getInstance().onControllDeaconPlay();
        reader.pause().stop().destroy();
        assertTrue(reader.get().isDestroyed());
    }
}
