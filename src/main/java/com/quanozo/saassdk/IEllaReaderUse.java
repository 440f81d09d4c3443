/*
 * Declares the hooks a host implements around the reader: progress, loading, errors, mode changes,
 * subtitle sentences, class-mode results, and activity or input events, plus requests for layout
 * margins, views, a TTSConfig and Flutter channel registration. Most members have empty defaults,
 * so an implementation overrides only what it needs. The boolean input hooks return false by
 * default, which leaves the event unconsumed. The only default that does anything is
 * onAutoPageDown.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.tts.TTSConfig;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface IEllaReaderUse {

    int ELLA_READ_MODE_MANUAL = 0;

    int ELLA_READ_MODE_AUTO = 1;

    int ELLA_READ_MODE_EDUCATION = 3;

    //学练模式
    int ELLA_READ_MODE_LEARN = 4;

    //课堂模式
    int ELLA_READ_MODE_CLASS = 5;

    /**
     * Codes run from 1040 to 1049 and then continue as 10410 and 10411, so a range check on
     * 1040–1049 misses the last two.
     */
    int ELLA_ERROR_NO_PERMISSION = 1040;            //无上传签名权限
    int ELLA_ERROR_NETWORK_ERROR = 1041;            //网络异常
    int ELLA_ERROR_OTHER = 1042;                    //其他错误
    int ELLA_ERROR_NOT_DOWNLOAD = 1043;             //没有下载书籍
    int ELLA_ERROR_DECOMPRESS = 1044;               //解压缩失败
    int ELLA_ERROR_INVALID_MD5 = 1045;              //测评启动md5错误
    int ELLA_ERROR_DATA = 1046;                     //测评失败：数据上传错误
    int ELLA_ERROR_START_INTERVAL_TOO_SHORT = 1047; //启动测评时间间隔太短
    int ELLA_ERROR_MD5FILE_ERR = 1048;              //书籍文件错误
    int ELLA_ERROR_PAGE1_MD5 = 1049;                //获取首页数据错误
    int ELLA_ERROR_ANALYSIS_EMPTY = 10410;           //普通书拖拽题找不到关联点
    int ELLA_ERROR_READ_MODE_NOT_SUPPORT = 10411;         //当前不支持的阅读方式
    /**
     * @param bookCode    书籍id
     * @param currentPage 当前页
     * @param totalPages  总页数
     */
    void onProgressChanged(String bookCode, int currentPage, int totalPages);

    void onLoadComplete(View controlView);

    void onError(int errorCode, String msg);

    /**
     * SOURCE retention means only lint and the compiler see this annotation, and nothing checks it
     * at run time; its list holds just MANUAL, AUTO and EDUCATION, so lint flags LEARN or CLASS
     * passed to onReaderModeChanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {ELLA_READ_MODE_MANUAL,
            ELLA_READ_MODE_AUTO,
            ELLA_READ_MODE_EDUCATION})
    @interface EllaReadMode {

    }

    void onReaderModeChanged(@EllaReadMode int mode);

    default void onPause() {
    }

    default void onPostResume() {
    }

    default void onNewIntent(Intent intent) {
    }

    void onViewerReady(boolean ready);

    void onExit();

    void onBookEnd();//当一本书读完时调用该方法

    default void onBackPressed() {
    }

    default void loadingBook() {

    }

    default void loadingErr(int errorCode) {

    }

    default void loadingSuccess() {

    }

    //纵向间距
    int logoTopMargin();

    //横向间距
    int logoRightMargin();

    default void onTrimMemory(int level) {
    }

    void registerFlutterChannel(FlutterEngine flutterEngine, AppCompatActivity activity);

    /**
     * Returns null unless overridden; genControlView below follows the same rule.
     */
    default View genLoadingView(Context context) {
        return null;
    }

    default void refreshReader() {

    }

    void onSuccess();

    void onReaderSuccess();

    default void onTipsShow(boolean isShow) {

    }

    default View genControlView(Context context) {
        return null;
    }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    void onControllerReady(IEllaReaderControl readerControl);

    void onTryEnd();

    default void onUserLeaveHint() {
    }

    void onSubtitleStart();

    void onSubtitleSentence(List<Sentence> sentence);

    TTSConfig getSubtitleDeaconConfig();

    default void onResume() {
    }

    void onMediaPlay(boolean isPlaying);

    void onSubtitleErr(String error);

    //字幕弹窗关闭
    void onSubtitleCancel();

    //字幕弹窗请求翻译
    void onSubtitleTranslate();

    void onClassModeResult(QuestResult[] questResult);

    void onClassModeEnd();

    default void onStart() {
    }

    default void onStop() {
    }

    default void onTipsEnable(boolean isEnable) {

    }


    default boolean canExitWithKEYBACK() {
        return false;
    }

    /**
     * @param event {@link android.view.InputDevice#SOURCE_MOUSE}
     *
     * @return 是否消耗事件
     */
    default boolean dispatchGenericMotionEvent(MotionEvent event) {
        // false leaves the mouse event unconsumed; onKeyUp and onKeyDown default the same way.
        return false;
    }

    default boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    default boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The default ignores toPage and turns one page through QuanoZoViewer.pageDown; an override
     * replaces that turn, so it has to page itself if paging is still wanted.
     */
    default void onAutoPageDown(int toPage) {
        QuanoZoViewer.pageDown();
    }

    default void onPageEnd(int page) {}
}
