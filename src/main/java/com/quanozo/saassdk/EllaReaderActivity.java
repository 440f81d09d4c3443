/*
 * Hosts the reader viewer screen and lays a Flutter UI fragment over its content view. Its
 * lifecycle, permission, memory, back and user-leave callbacks are forwarded to the shared
 * ReaderControl2 singleton and, where shown, to the Flutter fragment. On a system-driven
 * re-creation, onCreate reads the flag written by onSaveInstanceState. If ReaderControl2 has lost
 * its reader use, onCreate re-initializes the viewer library and asks ReaderControl2 to restore.
 * readerControl is set in onCreate and nulled in onDestroy, so each forward checks it first. The
 * inReader flag on EllaReaderApi is raised in onCreate and dropped in onDestroy, and startReader
 * refuses to launch a second reader while it is raised.
 */
package com.quanozo.saassdk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.quanozo.QuanoZoViewer;
import cn.quanozo.QuanoZoViewerActivity;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class EllaReaderActivity extends QuanoZoViewerActivity {

    /**
     * Holds either the fragment the fragment manager restored under the tag or the one built in
     * initFlutterFragment. Later callbacks dereference it directly, so initFlutterFragment must
     * have run in onCreate before them.
     */
    private FlutterFragment flutterFragment;

    /**
     * A fresh fragment with a new engine and the controlView route is always built but only added
     * when no fragment with the tag exists. After a re-creation the restored fragment is reused
     * and the new one is dropped, so two Flutter views are not stacked on android.R.id.content.
     */
    private void initFlutterFragment() {
        String TAG_FLUTTER_FRAGMENT = "flutter_fragment";

        // 构建 FlutterFragment
        FlutterFragment flutterFragment = FlutterFragment.withNewEngine()
                // 设置初始路由
                .initialRoute("com.quanozo/controlView")
                .build(); // 无需传递给 Flutter 的初始参数

        // 查找 FlutterFragment
        this.flutterFragment = (FlutterFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_FLUTTER_FRAGMENT);

        // 添加 FlutterFragment
        if (this.flutterFragment == null) {
            this.flutterFragment = flutterFragment;
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, this.flutterFragment, TAG_FLUTTER_FRAGMENT)
                    .commit();
        }

    }


    /**
     * Static, so its values outlive the activity instance within the same process.
     * onSaveInstanceState fills it from ReaderControl2, and onCreate empties it after a system
     * re-creation.
     */
    static class SaveInstance {
        static IEllaReaderUse savedReaderUse;
        static Bundle savedParams;
        static String savedReadType;
        static String savedBookMode;
        static int savedReadMode;

        /**
         * Resets every field, leaving no stale reader use or bundle for a later re-creation.
         */
        static void clearSavedState() {
            savedReaderUse = null;
            savedParams = null;
            savedReadType = null;
            savedBookMode = null;
            savedReadMode = 0;
        }
    }


    /**
     * The ReaderControl2 singleton captured in onCreate; it is null again after onDestroy, and
     * every forwarding method checks for that.
     */
    private ReaderControl2 readerControl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A first launch has no saved bundle, so this stays false; it becomes true only when the
        // bundle carries the flag written by onSaveInstanceState.
        boolean isSystemCreate = false;
        if (savedInstanceState != null) {
            isSystemCreate = savedInstanceState.getBoolean("isSystemDestroy");
        }
        ReaderUtils.logInfo("EllaReaderActivity", "isSystemCreate->" + isSystemCreate);

        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onCreate");

        IEllaReaderUse readerUse = ReaderControl2.getInstance().getReaderUse();
        ReaderUtils.logInfo("EllaReaderActivity", "EllaReaderUser->" + (readerUse == null ? "null" : readerUse.toString()));

        if (isSystemCreate) {
            // A reader use that is still present means ReaderControl2 still holds its state, so
            // nothing is restored. Only when it is gone is the library re-initialized.
            if (readerUse == null) {
                QuanoZoViewer.initLib(this);
                ReaderUtils.logInfo("EllaReaderActivity", "-------reCreate------");


                ReaderUtils.logInfo("EllaReaderActivity", "isGLViewExist->" + QuanoZoViewer.isGLViewExist());
                ReaderUtils.logInfo("EllaReaderActivity", "iEllaReaderUse->" + SaveInstance.savedReaderUse);
                ReaderUtils.logInfo("EllaReaderActivity", "param->" + SaveInstance.savedParams);

                // Without an existing GL view, neither the viewer callback is rebound nor the
                // restore attempted. When one exists, the callback is bound to ReaderControl2
                // before restoreFromSaveInstance runs.
                if (QuanoZoViewer.isGLViewExist()) {
                    ReaderUtils.setViewerCallback(ReaderControl2.getInstance());
                    ReaderControl2.getInstance().restoreFromSaveInstance();
                }
            }
            // Cleared on every system re-creation, whether or not a restore happened.
            SaveInstance.clearSavedState();
        }

        readerControl = ReaderControl2.getInstance();
        readerControl.setActivity(this);

        // Set before super.onCreate, so from here on EllaReaderApi.startReader rejects new starts
        // with "EllaReaderActivity is active".
        EllaReaderApi.getInstance().setInReader(true);
        super.onCreate(savedInstanceState);


        // Runs after super.onCreate, which for a FragmentActivity restores saved fragments, so the
        // lookup by tag can find the old fragment.
        initFlutterFragment();


    }

    @Override
    protected void onStart() {
        super.onStart();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onStart");
        if (readerControl != null) {
            readerControl.start();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onResume");

        if (readerControl != null) {
            readerControl.resume();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onPause");
        if (readerControl != null) {
            readerControl.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onStop");
        if (readerControl != null) {
            readerControl.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropped first, so startReader can accept a new start once this screen is being
        // destroyed.
        EllaReaderApi.getInstance().setInReader(false);
        super.onDestroy();

        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onDestroy");
        if (readerControl != null) {
            // exit is the last call ReaderControl2 gets from this activity; the field is then
            // nulled so any later callback skips it.
            readerControl.exit();
            readerControl = null;
        }
    }

    @Override
    protected void onPostResume()       {
        super.onPostResume();
        // The fragment's engine is read only after the fragment has handled post-resume. Because
        // this runs on every resume, the ReaderControl2 channels and the generated plugins are
        // registered again each time.
        flutterFragment.onPostResume();

        FlutterEngine flutterEngine = flutterFragment.getFlutterEngine();

        attachFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        if (readerControl != null) {
            readerControl.postResume();
        }

    }


    /**
     * Registers ReaderControl2's Flutter channels on the given engine; after onDestroy it does
     * nothing.
     */
    public void attachFlutterEngine(FlutterEngine engine) {
        if (readerControl != null) {
            readerControl.registerFlutterChannel(engine, this);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterFragment.onNewIntent(intent);

        if (readerControl != null) {
            readerControl.onNewIntent(intent);
        }
    }

    /**
     * Asks ReaderControl2 to refresh the reader; it does not finish the activity itself.
     */
    public void exitReader() {
        if (readerControl != null) {
            readerControl.refreshReader();
        }
    }

    /**
     * 被系统销毁时保存当前阅读状态，重建时在onCreate中恢复
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onSaveInstanceState");
        if (outState != null) {
            // This flag is what lets onCreate tell a system re-creation from a fresh launch. The
            // static holder captures ReaderControl2's current reader use, extras, read type, book
            // mode and read mode.
            outState.putBoolean("isSystemDestroy", true);

            SaveInstance.savedReaderUse = ReaderControl2.getInstance().getReaderUse();
            SaveInstance.savedParams = ReaderControl2.getInstance().getExtras();
            SaveInstance.savedReadType = ReaderControl2.getInstance().getReadType();
            SaveInstance.savedBookMode = ReaderControl2.getInstance().getBookMode();
            SaveInstance.savedReadMode = ReaderControl2.getInstance().getReadMode();
        }
    }


    @Override
    public void finish() {
        super.finish();

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system clears the hide-navigation flags when the user touches the screen, so they
        // are reapplied whenever focus returns. IMMERSIVE_STICKY exists only from KitKat on, so
        // older versions get the same flags without it.
        if (hasFocus) {
            final View decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (readerControl != null) {
            // ReaderControl2 sees the back press first, then the activity's default handling, then
            // the Flutter fragment.
            readerControl.backPressed();
        }

        super.onBackPressed();

        flutterFragment.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (readerControl != null) {
            readerControl.requestPermissionsResult(requestCode, permissions, grantResults);
        }

        flutterFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (readerControl != null) {
            readerControl.userLeaveHint();
        }

        flutterFragment.onUserLeaveHint();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (readerControl != null) {
            readerControl.trimMemory(level);
        }

        flutterFragment.onTrimMemory(level);
    }


    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Generic motion and key events go only to the reader use. super is not called, so the
        // default activity handling never runs for them. Without a reader use, as after a
        // re-creation with nothing restored, they are left unconsumed, as its default hooks do.
        ReaderUtils.logInfo("EllaReaderActivity", "dispatchGenericMotionEvent: event=" + event.toString());

        IEllaReaderUse readerUse = ReaderControl2.getInstance().getReaderUse();
        return readerUse != null && readerUse.dispatchGenericMotionEvent(event);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ReaderUtils.logInfo("EllaReaderActivity", "onKeyDown: keyCode=" + keyCode + ",event=" + event.toString());

        IEllaReaderUse readerUse = ReaderControl2.getInstance().getReaderUse();
        return readerUse != null && readerUse.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ReaderUtils.logInfo("EllaReaderActivity", "onKeyUp: keyCode=" + keyCode + ",event=" + event.toString());
        // The back key-up returns here without calling super, so the default Activity key-up
        // handling that would lead to onBackPressed does not run for it. Exiting goes through
        // stopViewer instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // All four conditions must hold for the viewer to stop. Otherwise the back key is
            // consumed with no action.
            if (readerControl != null && readerControl.isViewerReady() && readerControl.getReaderUse() != null && readerControl.getReaderUse().canExitWithKEYBACK()) {
                ReaderUtils.logInfo("EllaReaderActivity", "KEYCODE_BACK to exitReader");
                readerControl.stopViewer();
            }
            return true;
        }


        // Any key other than back is passed to the current reader use and is reported unconsumed
        // when there is none.
        IEllaReaderUse readerUse = ReaderControl2.getInstance().getReaderUse();
        return readerUse != null && readerUse.onKeyUp(keyCode, event);
    }

}
