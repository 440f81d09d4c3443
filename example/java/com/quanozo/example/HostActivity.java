/*
 * Keeps one Host for the SDK to call back. Host implements six SDK listener interfaces at once, so
 * a single object can serve as BookInfo's reader callbacks and signer and as the listener for
 * downloads, unpacking, translation and orders. Each reported event becomes one text line,
 * appended to received and sent to the Android log, so a caller reads the SDK's answers in the
 * order they came. Objects the SDK hands over (the reader control, the Flutter channel and the
 * control view) stay in public fields, and getSign answers from the sign field.
 */
package com.quanozo.example;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quanozo.saassdk.IDecompressionListener;
import com.quanozo.saassdk.IDownloadListener;
import com.quanozo.saassdk.IEllaReaderControl;
import com.quanozo.saassdk.IEllaReaderUse;
import com.quanozo.saassdk.IEllaSign;
import com.quanozo.saassdk.IRequestListener;
import com.quanozo.saassdk.ITranslateListener;
import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.data.WordDetails;
import com.quanozo.saassdk.flutter.FlutterEventChannel;
import com.quanozo.saassdk.tts.TTSConfig;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A host app's activity: it opens books through EllaReaderApi, and its Host logs each callback it
 * gets. (An Activity cannot itself implement IEllaReaderUse: that interface declares onStart,
 * onStop and the like as public hooks, which Activity keeps protected.)
 */
public class HostActivity extends Activity {

    /**
     * Made with the activity and never replaced, so every call a caller makes through this
     * activity reports into the same received list.
     */
    public final Host host = new Host();

    public static class Host implements IEllaReaderUse, IEllaSign, IDownloadListener,
            IDecompressionListener, ITranslateListener, IRequestListener {

        /**
         * ExampleLauncher.print reads this by index, starting from its own count of lines already
         * printed. Lines are only appended here; removing or reordering them would make it skip or
         * repeat answers.
         */
        public final List<String> received = new ArrayList<>();
        // What getSign answers; null answers an error.
        public String sign = "0123456789abcdef";
        /**
         * Null until the SDK calls onControllerReady.
         */
        public IEllaReaderControl readerControl;
        public FlutterEventChannel flutterEventChannel;
        public View controlView;

        /**
         * Every callback that reports an event comes through here, under the log tag
         * "HostActivity".
         */
        private void log(String event) {
            received.add(event);
            Log.i("HostActivity", event);
        }

        @Override
        public void onProgressChanged(String bookCode, int currentPage, int totalPages) {
            // For example, book B001 at page 2 of 3 gives "onProgressChanged B001 2/3".
            log("onProgressChanged " + bookCode + " " + currentPage + "/" + totalPages);
        }

        @Override
        public void onLoadComplete(View controlView) {
            log("onLoadComplete");
        }

        @Override
        public void onError(int errorCode, String msg) {
            log("onError " + errorCode + " " + msg);
        }

        @Override
        public void onReaderModeChanged(int mode) {
            log("onReaderModeChanged " + mode);
        }

        @Override
        public void onViewerReady(boolean ready) {
            log("onViewerReady " + ready);
        }

        @Override
        public void onResume() {
            log("onResume");
        }

        @Override
        public void onPause() {
            log("onPause");
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Every key is logged and answered true.
            log("onKeyDown " + keyCode);
            return true;
        }

        // The back key may close the reader.
        @Override
        public boolean canExitWithKEYBACK() {
            return true;
        }

        @Override
        public void onExit() {
            log("onExit");
        }

        @Override
        public void onBookEnd() {
            log("onBookEnd");
        }

        @Override
        public int logoTopMargin() {
            return 10;
        }

        @Override
        public int logoRightMargin() {
            return 10;
        }

        @Override
        public void registerFlutterChannel(FlutterEngine flutterEngine, AppCompatActivity activity) {
            // The channel is bound to the activity the SDK passes in. It is then set as the
            // handler of the method channel "com.quanozo/control" on the engine's Dart executor,
            // so Dart calls on that name reach it.
            flutterEventChannel = new FlutterEventChannel(activity);
            new MethodChannel(flutterEngine.getDartExecutor(), "com.quanozo/control").setMethodCallHandler(flutterEventChannel);
            log("registerFlutterChannel");
        }

        @Override
        public View genControlView(Context context) {
            // Not logged; the view is kept so a caller can reach the same instance the SDK was
            // given.
            controlView = new View(context);
            return controlView;
        }

        @Override
        public void refreshReader() {
            log("refreshReader");
        }

        @Override
        public void onSuccess() {
            log("onSuccess");
        }

        @Override
        public void onReaderSuccess() {
            log("onReaderSuccess");
        }

        @Override
        public void onControllerReady(IEllaReaderControl readerControl) {
            this.readerControl = readerControl;
            log("onControllerReady");
        }

        @Override
        public void onTryEnd() {
            log("onTryEnd");
        }

        @Override
        public void onSubtitleStart() {
            log("onSubtitleStart");
        }

        @Override
        public void onSubtitleSentence(List<Sentence> sentence) {
            log("onSubtitleSentence " + sentence);
        }

        @Override
        public TTSConfig getSubtitleDeaconConfig() {
            TTSConfig config = new TTSConfig();
            // Only the speech rate is set; all other fields keep TTSConfig's defaults.
            config.speechRate = 0.9f;
            return config;
        }

        @Override
        public void onMediaPlay(boolean isPlaying) {
            log("onMediaPlay " + isPlaying);
        }

        @Override
        public void onSubtitleErr(String error) {
            log("onSubtitleErr " + error);
        }

        @Override
        public void onSubtitleCancel() {
            log("onSubtitleCancel");
        }

        @Override
        public void onSubtitleTranslate() {
            log("onSubtitleTranslate");
        }

        @Override
        public void onClassModeResult(QuestResult[] questResult) {
            // One result with page 2, question 5, result "ok", no time-outs and one wrong answer
            // gives "onClassModeResult 2,5,ok,0,1". An empty array gives just "onClassModeResult".
            StringBuilder results = new StringBuilder("onClassModeResult");
            for (QuestResult result : questResult) {
                results.append(" ").append(result.getPageId()).append(",").append(result.getQuestionId()).append(",")
                        .append(result.getResult()).append(",").append(result.getTimeOutNumber()).append(",").append(result.getWrongNumber());
            }
            log(results.toString());
        }

        @Override
        public void onClassModeEnd() {
            log("onClassModeEnd");
        }

        // IEllaSign
        @Override
        public void getSign(String bookCode, ISignCallback callback) {
            log("getSign " + bookCode);
            // Answers at once, inside the call. With sign set to null, the SDK gets error code 1
            // and a message naming the book.
            if (sign != null) {
                callback.onSuccess(sign);
            } else {
                callback.onError(1, "no sign for " + bookCode);
            }
        }

        // IDownloadListener
        @Override
        public void onFinish(String bookCode) {
            log("download onFinish " + bookCode);
        }

        /**
         * The prefixes "download", "decompression", "translate" and "order" tell apart callbacks
         * from different interfaces that share the names onSuccess and onError.
         */
        @Override
        public void onError(String bookCode, int code, String msg) {
            log("download onError " + bookCode + " " + code + " " + msg);
        }

        // IDecompressionListener
        @Override
        public void onSuccess(String compressKey, String srcPath, File destFile) {
            // list() returns null when destFile is not a directory, and Arrays.toString then gives
            // "null".
            log("decompression onSuccess " + destFile + " " + Arrays.toString(destFile.list()));
        }

        @Override
        public void onFail(String compressKey, String msg, int code) {
            log("decompression onFail " + code + " " + msg);
        }

        // ITranslateListener
        @Override
        public void onSuccess(WordDetails details) {
            // A null field joins as the text "null", so the ten fields keep their places,
            // separated by "|".
            log("translate onSuccess " + String.join("|", details.word, details.initial, details.phonetic, details.ukPhonetic,
                    details.usPhonetic, details.ukSpeech, details.usSpeech, details.chSpeech, details.explains, details.wordDesc));
        }

        @Override
        public void onError(String code, String msg) {
            log("translate onError " + code + " " + msg);
        }

        // IRequestListener
        @Override
        public void onSuccess(String bookCode) {
            log("order onSuccess " + bookCode);
        }

        @Override
        public void onError(String bookCode, String code, String msg) {
            log("order onError " + bookCode + " " + code + " " + msg);
        }
    }
}
