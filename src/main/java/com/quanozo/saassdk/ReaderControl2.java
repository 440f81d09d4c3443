/*
 * Bridges a book-viewer engine (QuanoZoViewer, which reports through the BookViewerCallback
 * methods) to a host-supplied IEllaReaderUse, and exists as one shared instance per process. The
 * flow runs in order. init stores the launch activity, callback, sign provider and extras. A
 * permission notice parses the allowed read modes, checks the requested mode and starts
 * EllaReaderActivity. getHudView builds the overlay views and the text-to-speech helper. A state
 * notice of 0 hands the host a controller. Host callbacks are posted to mainHandler so they run on
 * the main looper, and reset or exit clear the shared fields and pending posts. The controller is
 * a dynamic proxy that answers with default values until readerReady is set.
 */
package com.quanozo.saassdk;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;
import cn.quanozo.XSVoiceEvaluation;

import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.utils.PermissionUtils;
import com.quanozo.saassdk.utils.SentenceSplitUtils;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

// "实际"的阅读器控制
@SuppressWarnings("unchecked")
class ReaderControl2 implements BookViewerCallback {
    private static final String TAG = "EllaReaderControl";

    /**
     * Every host notification is posted here. reset removes all pending posts, including the
     * delayed logo hide and the 500 ms page-down and book-end notices.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built during field initialization. The proxy's handler creates its EllaReaderDelegate right
     * away, so the delegate is bound to this single instance.
     */
    private final IEllaReaderControl controller = createControllerProxy();
    /**
     * Set by init or restoreFromSaveInstance and nulled by reset. Each posted lambda therefore
     * checks it again when it runs, not when it was posted.
     */
    IEllaReaderUse readerUse;
    /**
     * Launch parameters. The keys read in this class are "bookPlayMode" (required read mode) and
     * "bookCode" (used for progress reports and the subtitle sign request).
     */
    Bundle extras;
    /**
     * Activity passed to init. It is used only to start EllaReaderActivity and is cleared right
     * after that start.
     */
    private Activity launchActivity;
    /**
     * Activity hosting the viewer, set through setActivity. getHudView, audio focus and the
     * subtitle dialog all depend on it.
     */
    private Activity readerActivity;
    private EllaTTs tts;

    /**
     * logoShowing becomes true the first time the logo fades in and only reset clears it, so the
     * logo appears at most once per session. logoVisible marks whether it is currently shown and
     * awaiting a hide.
     */
    private boolean logoShowing;
    private boolean logoVisible;
    private ImageView logoView;

    /**
     * Cached page values. isViewerReady compares them with the viewer to decide whether to report
     * progress. totalPages is fetched once and is zero until then.
     */
    private int totalPages;
    private int currentPage;
    /**
     * Written by the isViewerReady callback and read by the delegate's guard checks, hence
     * volatile.
     */
    private volatile boolean viewerReady;
    /**
     * Kept in ascending order so Arrays.binarySearch works on it. It is null until a permission
     * notice with data arrives, and again after reset.
     */
    private int[] supportedReadModes;
    private View controlView;
    private IEllaSign ellaSign;
    /**
     * Empty or null before the first successful permission notice. That emptiness decides whether
     * the notice launches the reader activity.
     */
    private String readType;
    private String bookMode;

    /**
     * Gate for the controller proxy. Delegate methods run only once it is true; before that,
     * callers get default return values.
     */
    boolean readerReady = false;

    /**
     * Private so the only instance is the one created by the nested holder class.
     */
    private ReaderControl2() {
    }

    /**
     * Holder idiom: the JVM creates the instance when EllaReaderControl is first loaded, on the
     * first call here. Class initialization makes that creation lazy and thread-safe.
     */
    static ReaderControl2 getInstance() {
        return EllaReaderControl.instance;
    }

    private static class EllaReaderControl {
        private static final ReaderControl2 instance = new ReaderControl2();
    }

    private IEllaReaderControl createDelegate() {
        return new EllaReaderDelegate();
    }

    /**
     * Requests permanent focus on the music stream with no change listener. The result is only
     * logged, so a denied request does not stop playback.
     */
    private void requestAudioFocus(Context context) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(null,  // AudioManager.OnAudioFocusChangeListener
                AudioManager.STREAM_MUSIC,                          // int streamType
                AudioManager.AUDIOFOCUS_GAIN                       // int durationHint
        );
        ReaderUtils.logInfo(TAG, "reader audio focus result is " + result);
    }

    /**
     * Abandons with the same null listener that requestAudioFocus registered.
     */
    private void abandonAudioFocus(Context context) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * The host sees onError before cleanup. When cleanup is true, resetCocosActivity runs first
     * and then reset, which nulls readerUse and drops any posts queued after this one.
     */
    private void notifyError(int code, String message, boolean cleanup) {
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onError(code, message);
            }
            if (cleanup) {
                ReaderUtils.resetCocosActivity();
                reset();
            }
        });
    }

    /**
     * Only a null callback is rejected. Activity, sign and extras may be null, and other fields
     * left from an earlier session are not touched here.
     */
    void init(Activity activity, IEllaReaderUse callback, IEllaSign sign, Bundle extras) {
        ReaderUtils.logInfo(TAG, "Activity=" + activity + ", ellaReaderUse=" + callback);
        if (callback == null) {
            throw new IllegalArgumentException("IEllaReaderUse should not be null");
        }
        this.launchActivity = activity;
        this.readerUse = callback;
        this.ellaSign = sign;
        this.extras = extras;
    }

    /**
     * Called with the reader activity once it exists. getHudView returns null until this has a
     * value.
     */
    void setActivity(Activity activity) {
        this.readerActivity = activity;
    }

    /**
     * Pending posts are removed first so no queued lambda reaches the host after its fields are
     * cleared. ellaSign, bookMode and tts keep their values.
     */
    void reset() {
        mainHandler.removeCallbacksAndMessages(null);
        controlView = null;
        logoShowing = false;
        logoVisible = false;
        logoView = null;
        extras = null;
        readerActivity = null;
        launchActivity = null;
        readerUse = null;
        totalPages = 0;
        currentPage = 0;
        viewerReady = false;
        supportedReadModes = null;
        readType = null;
        readerReady = false;
        EllaReaderApi.getInstance().reset();
    }

    /**
     * Code 11 is the success path, and its message is JSON whose "data" object lists modes in
     * bookMode. For example, "BOOK_PLAY|BOOK_READ" gives [MANUAL, AUTO] after sorting. Matching
     * uses contains, so any substring hit counts. Every other code becomes a posted error.
     */
    @Override
    public void onViewerReadPermissionNotice(int code, String message) {
        ReaderUtils.logInfo(TAG, "onViewerReadPermissionNotice type=" + code + ", message=" + message);
        EllaReaderApi.getInstance().setRequesting(false);
        // Captured before readType is replaced below, so only the first notice of a session starts
        // the reader activity. Later notices only report success or error, and only then does an
        // error trigger cleanup.
        boolean needStartReader = TextUtils.isEmpty(readType);
        if (code == 11) {
            try {
                // Without a "data" object the mode check is skipped and the flow goes straight to
                // the success post.
                JSONObject object = new JSONObject(message).optJSONObject("data");
                if (object != null) {
                    bookMode = object.optString("bookMode", "");
                    readType = object.optString("readType");
                    List<Integer> supportedModes = new ArrayList<>();
                    if (bookMode.contains("BOOK_PLAY")) {
                        supportedModes.add(IEllaReaderUse.ELLA_READ_MODE_MANUAL);
                    }
                    if (bookMode.contains("BOOK_READ")) {
                        supportedModes.add(IEllaReaderUse.ELLA_READ_MODE_AUTO);
                    }
                    if (bookMode.contains("BOOK_SELF_STUDY")) {
                        supportedModes.add(IEllaReaderUse.ELLA_READ_MODE_LEARN);
                    }
                    if (bookMode.contains("BOOK_CLASS")) {
                        supportedModes.add(IEllaReaderUse.ELLA_READ_MODE_CLASS);
                    }
                    if (bookMode.contains("BOOK_PARENTING")) {
                        supportedModes.add(IEllaReaderUse.ELLA_READ_MODE_EDUCATION);
                    }
                    this.supportedReadModes = new int[supportedModes.size()];
                    for (int i = 0; i < supportedModes.size(); i++) {
                        this.supportedReadModes[i] = supportedModes.get(i);
                    }
                    Arrays.sort(supportedReadModes);
                    // Bundle.getInt gives 0 when "bookPlayMode" is absent. The request then passes
                    // only if some supported mode has the value 0.
                    int readMode = extras.getInt("bookPlayMode");
                    if (Arrays.binarySearch(supportedReadModes, readMode) < 0) {
                        notifyError(IEllaReaderUse.ELLA_ERROR_READ_MODE_NOT_SUPPORT, "暂不支持此阅读模式", needStartReader);
                        return;
                    }
                }
                // Launch and success are posted together, so the host's onSuccess runs after
                // startActivity has been issued.
                mainHandler.post(() -> {
                    if (readerUse != null) {
                        if (needStartReader) {
                            if (launchActivity != null) {
                                Intent intent = new Intent(launchActivity, EllaReaderActivity.class);
                                if (launchActivity instanceof Activity) {
                                    launchActivity.startActivity(intent);
                                    // Passing 0 for both animations starts the reader activity
                                    // without a transition.
                                    launchActivity.overridePendingTransition(0, 0);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    launchActivity.startActivity(intent);
                                }
                                // Cleared so the launching activity is not held after it has
                                // started the reader.
                                launchActivity = null;
                            } else {
                                ReaderUtils.logError("Reader", "activity is null");
                                // Fallback through the application context. Starting an activity
                                // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                                Intent intent = new Intent(SaasApp.getApp(), EllaReaderActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SaasApp.getApp().startActivity(intent);
                            }
                        }
                        readerUse.onSuccess();
                    } else {
                        ReaderUtils.resetCocosActivity();
                        String err = "IEllaReaderUse should not be null";
                        Log.e(TAG, err);
                        ReaderUtils.logError(TAG, err);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                notifyError(IEllaReaderUse.ELLA_ERROR_DATA, "图书数据错误:data=" + message, needStartReader);
            }
        } else {
            mainHandler.post(() -> {
                // A message starting with "{" is treated as JSON, and its parsed text is used when
                // non-empty. Otherwise the raw message is passed through.
                String desc = message;
                if (message != null && message.startsWith("{")) {
                    String parsedMessage = ReaderUtils.parseMessage(message);
                    if (!TextUtils.isEmpty(parsedMessage))
                        desc = parsedMessage;
                }
                int errCode = IEllaReaderUse.ELLA_ERROR_NO_PERMISSION;
                // Only this exact message string maps to ELLA_ERROR_NETWORK_ERROR. Any other
                // failure reports ELLA_ERROR_NO_PERMISSION.
                if (TextUtils.equals("联网超时", message)) {
                    errCode = IEllaReaderUse.ELLA_ERROR_NETWORK_ERROR;
                }
                // Already on the main thread here, but notifyError posts again, so the error
                // reaches the host one message later.
                notifyError(errCode, desc, needStartReader);
            });
        }
    }

    @Override
    public void onViewerNotice(int code) {
        // Code 0 hands the host the view stored by getHudView, which is null if that method has
        // not run. Codes 6 and 5 request and release audio focus through the application context.
        // Other codes are ignored.
        if (code == 0) {
            ReaderUtils.logInfo(TAG, "onViewerNotice success, start checkNetwork");
            mainHandler.post(() -> {
                if (readerUse != null) {
                    readerUse.onLoadComplete(controlView);
                }
            });
        } else if (code == 6) {
            if (readerActivity != null) {
                requestAudioFocus(readerActivity.getApplicationContext());
            }
        } else if (code == 5) {
            if (readerActivity != null) {
                abandonAudioFocus(readerActivity.getApplicationContext());
            }
        }
    }

    /**
     * Code 0 completes setup. Codes 3, 6 and 7 are fatal and trigger cleanup. Codes 11, 12 and 13
     * are posted as loading and trial notices. Unlisted codes are only logged.
     */
    @Override
    public void onStateCodeNotice(int code) {
        ReaderUtils.logInfo(TAG, "onStateCodeNotice=" + code);
        if (code == 0) {
            mainHandler.post(() -> {
                if (readerUse != null) {
                    readerUse.onReaderSuccess();
                    // Set before onControllerReady so that calls the host makes on the controller
                    // inside that callback reach the delegate rather than getting default values.
                    readerReady = true;
                    //注册完成回调生成controller
                    readerUse.onControllerReady(controller);
                }
            });
        } else if (code == 3) {
            notifyError(IEllaReaderUse.ELLA_ERROR_ANALYSIS_EMPTY, "书籍解析内容为空", true);
        } else if (code == 6) {
            notifyError(IEllaReaderUse.ELLA_ERROR_DECOMPRESS, "书籍解压失败", true);
        } else if (code == 7) {
            notifyError(IEllaReaderUse.ELLA_ERROR_INVALID_MD5, "书籍md5校验失败", true);
        } else if (code == 12) {
            mainHandler.post(() -> {
                if (readerUse != null) {
                    readerUse.loadingSuccess();
                }
            });
        } else if (code == 11) {
            mainHandler.post(() -> {
                if (readerUse != null) {
                    readerUse.loadingBook();
                }
            });
        } else if (code == 13) {
            mainHandler.post(() -> {
                if (readerUse != null) {
                    readerUse.onTryEnd();
                }
            });
        }
    }

    /**
     * Also called by restoreFromSaveInstance with true. Progress is reported only when the
     * viewer's page differs from the cached one. For example, cached 0 and viewer page 1 set
     * currentPage to 1, fetch totalPages if it is 0, then post onProgressChanged(bookCode, 1, N)
     * and show the logo.
     */
    @Override
    public void isViewerReady(final boolean ready) {
        viewerReady = ready;
        ReaderUtils.logDebug(TAG, "isHandlerReady:" + viewerReady);
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onViewerReady(ready);
            }
        });
        if (viewerReady) {
            if (currentPage != QuanoZoViewer.getCurrentPage()) {
                currentPage = QuanoZoViewer.getCurrentPage();
                if (totalPages == 0) {
                    totalPages = QuanoZoViewer.getBookPages();
                }
                mainHandler.post(() -> {
                    if (readerUse != null) {
                        // The lambda reads currentPage and totalPages when it runs, so a later
                        // change made before it runs is what gets reported.
                        readerUse.onProgressChanged(extras.getString("bookCode"), currentPage, totalPages);
                        updateLogo(currentPage, false);
                    }
                });
            }
        }
    }

    /**
     * Example: the first report of page 1 fades the logo in and schedules a hide 5000 ms later. A
     * later page, or a mode change, hides it at once if it is still visible. Returning to page 1
     * does not show it again because logoShowing stays true.
     */
    private void updateLogo(int page, boolean playModeChanged) {
        //只在未切换阅读模式且当前为首页时显示Logo
        if (playModeChanged || page != 1) {
            if (logoVisible) {
                hideLogo();
            }
            return;
        }
        if (!logoShowing) {
            logoShowing = true;
            logoVisible = true;
            logoView.setVisibility(View.VISIBLE);
            logoView.setAlpha(0);
            logoView.animate()
                    .alpha(1)
                    .start();
            // The delayed hide is skipped if a page change or mode change already hid the logo.
            mainHandler.postDelayed(() -> {
                if (logoVisible) {
                    hideLogo();
                }
            }, 5000);
        }
    }

    /**
     * Fades alpha to 0 and only then sets GONE. The null check covers reset having cleared
     * logoView before the animation ends.
     */
    private void hideLogo() {
        logoVisible = false;
        logoView.animate()
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (logoView != null)
                            logoView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Returns null until both the reader activity and the host are set. Views are added in order
     * (control view, logo, loading view), so later ones are drawn above earlier ones in the
     * container.
     */
    @Override
    public View getHudView(ViewGroup container) {
        if (readerActivity == null || readerUse == null) {
            return null;
        }
        ReaderUtils.logInfo(TAG, "mEllaReaderUser=" + readerUse);
        Context context = container.getContext();
        View controlView = readerUse.genControlView(context);
        if (controlView != null) {
            container.addView(controlView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.controlView = controlView;
        }
        // The logo is 135 by 37 dp, aligned to the end edge, with host-supplied top and right
        // margins. It starts INVISIBLE so updateLogo can fade it in.
        logoView = new ImageView(container.getContext());
        logoView.setImageResource(R.mipmap.ella_logo);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ReaderUtils.dpToPx(135.0F),
                ReaderUtils.dpToPx(37.0F));
        params.gravity = Gravity.END;
        params.rightMargin = ReaderUtils.dpToPx(readerUse.logoRightMargin());
        params.topMargin = ReaderUtils.dpToPx(readerUse.logoTopMargin());
        container.addView(logoView, params);
        logoView.setVisibility(View.INVISIBLE);
        // The host's loading view is added hidden. The class does not keep a reference to it after
        // adding it.
        View loadingView = readerUse.genLoadingView(readerActivity);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            container.addView(loadingView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // tts is used by showSubtitleSentences, onSubtitleDeacon, onControllDeaconPlay and exit,
        // which leave it alone until getHudView has run.
        tts = new EllaTTs(readerUse, readerUse.getSubtitleDeaconConfig());
        // Returns the stored field, which holds the view added just above when genControlView
        // produced one.
        return this.controlView;
    }

    @Override
    public void bookPageButtonVisible(boolean visible) {
        mainHandler.post(() -> {
            if (readerUse != null) {
                // Inverted: hidden page buttons are reported to the host as media playing.
                readerUse.onMediaPlay(!visible);
            }
        });
    }

    @Override
    public void onAutoPageDown(int pageIndex) {
        ReaderUtils.logInfo(TAG, "pageIndex=" + pageIndex);
        // Delivered 500 ms late. A reset within that window cancels it.
        mainHandler.postDelayed(() -> {
            if (readerUse != null) {
                readerUse.onAutoPageDown(pageIndex);
            }
        }, 500);
    }

    @Override
    public void onBookEnd() {
        //只有阅读模式1才回调
        if (QuanoZoViewer.getBookPlayMode() == IEllaReaderUse.ELLA_READ_MODE_AUTO) {
            // Same 500 ms delay as onAutoPageDown. A reset in between drops the notice.
            mainHandler.postDelayed(() -> {
                if (readerUse != null) {
                    readerUse.onBookEnd();
                }
            }, 500);
        }
    }

    /**
     * Rebuilds state from the activity's saved statics. extras is restored before
     * isViewerReady(true) because that call can post a progress report reading "bookCode".
     * readerReady is set before the controller calls, or the proxy would turn them into no-ops.
     */
    void restoreFromSaveInstance() {
        readerUse = EllaReaderActivity.SaveInstance.savedReaderUse;
        readType = EllaReaderActivity.SaveInstance.savedReadType;
        bookMode = EllaReaderActivity.SaveInstance.savedBookMode;
        extras = EllaReaderActivity.SaveInstance.savedParams;
        isViewerReady(true);
        readerReady = true;
        controller.resume();
        // If supportedReadModes was cleared by reset, this succeeds only when the viewer already
        // runs the saved mode. Otherwise setReadMode returns false.
        controller.setReadMode(EllaReaderActivity.SaveInstance.savedReadMode);
    }

    /**
     * The unchecked cast lets the field take the proxy as IEllaReaderControl. An exception thrown
     * inside a delegate method arrives wrapped in InvocationTargetException. Since interface
     * methods do not declare it, the proxy rethrows it as UndeclaredThrowableException.
     */
    public <T> T createControllerProxy() {
        return (T) Proxy.newProxyInstance(IEllaReaderControl.class.getClassLoader(),
                new Class[]{IEllaReaderControl.class}, new InvocationHandler() {
                    final IEllaReaderControl delegate = createDelegate();

                    // Default answer while readerReady is false. Examples: nextPage gives false,
                    // getTotalPage gives 0, and getSupportedReadMode gives null rather than an
                    // empty array. void.class also counts as primitive and falls through to 0,
                    // which the proxy discards for void methods.
                    private Object resultFor(Method method) {
                        Class type = method.getReturnType();
                        if (type.isPrimitive()) {
                            if (boolean.class == type) {
                                return false;
                            }
                            if (byte.class == type) {
                                return (byte) 0;
                            }
                            if (short.class == type) {
                                return (short) 0;
                            }
                            if (long.class == type) {
                                return (long) 0;
                            }
                            if (float.class == type) {
                                return (float) 0;
                            }
                            if (double.class == type) {
                                return (double) 0;
                            }
                            if (char.class == type) {
                                return (char) 0;
                            }
                            return 0;
                        }
                        return null;
                    }

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
                        String name = method.getName();
                        ReaderUtils.logInfo("EllaReaderControlProxy", "control method[" + name + "] call");
                        // The Object methods are forwarded even before readerReady, so logging or
                        // comparing the proxy never hits the default-value path.
                        if (name.equals("toString")
                                || name.equals("equals")
                                || name.equals("hashCode")) {
                            return method.invoke(delegate, args);
                        }
                        if (!readerReady) {
                            return resultFor(method);
                        }
                        Object result = method.invoke(delegate, args);
                        ReaderUtils.logInfo("EllaReaderControlProxy", "result=" + result);
                        return result;
                    }
                });
    }

    /**
     * Methods that drive the viewer check viewerReady first where shown. The getters, resume,
     * setVolume and the question and page-type queries call QuanoZoViewer directly.
     */
    private class EllaReaderDelegate implements IEllaReaderControl {

        @Override
        public Activity getReaderActivity() {
            return readerActivity;
        }

        @Override
        public boolean nextPage() {
            if (!viewerReady) {
                return false;
            }
            QuanoZoViewer.pageDown();
            return true;
        }

        @Override
        public boolean lastPage() {
            if (!viewerReady) {
                return false;
            }
            QuanoZoViewer.pageUp();
            return true;
        }

        @Override
        public boolean pause() {
            if (!viewerReady) {
                return false;
            }
            QuanoZoViewer.pause();
            return true;
        }

        @Override
        public boolean resume() {
            // Unlike pause, this runs without the viewerReady check.
            QuanoZoViewer.resume();
            return true;
        }

        @Override
        public int getTotalPage() {
            return QuanoZoViewer.getBookPages();
        }

        @Override
        public int getCurrentPage() {
            return QuanoZoViewer.getCurrentPage();
        }

        @Override
        public boolean isRenderFinish() {
            return viewerReady;
        }

        @Override
        public int[] getSupportedReadMode() {
            // A copy is returned so callers cannot reorder the sorted array that binarySearch
            // depends on. No modes parsed (a notice without data, or a restore) gives none.
            return supportedReadModes == null ? new int[0] : Arrays.copyOf(supportedReadModes, supportedReadModes.length);
        }

        /**
         * Order of checks: viewer not ready gives false; the same mode gives true with no host
         * callback; no host or no parsed modes gives false; an unsupported mode gives false. The
         * switch casts the mode to byte, tells the host, and hides the logo.
         */
        @Override
        public boolean setReadMode(int readMode) {
            if (!viewerReady) {
                return false;
            }
            //当前阅读模式相同则直接返回成功
            if (QuanoZoViewer.getBookPlayMode() == readMode)
                return true;
            if (readerUse == null || supportedReadModes == null) {
                return false;
            }
            if (Arrays.binarySearch(supportedReadModes, readMode) < 0) {
                return false;
            }
            // Class mode first asks for RECORD_AUDIO. The method returns true before the
            // permission result arrives. On denial the mode stays unchanged and only an error is
            // logged.
            if (readMode == IEllaReaderUse.ELLA_READ_MODE_CLASS) {
                //检测打开麦克风权限
                PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
                        .callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> granted) {
                                QuanoZoViewer.setBookPlayMode((byte) readMode);
                                mainHandler.post(() -> readerUse.onReaderModeChanged(readMode));
                                updateLogo(currentPage, true);
                                // Only the class-mode path also configures XSVoiceEvaluation after
                                // switching.
                                XSVoiceEvaluation.getInstance()
                                        .setEvaluatingType(2);
                            }

                            @Override
                            public void onDenied(List<String> permanentDenied, List<String> denied) {
                                ReaderUtils.logError(TAG, "get permission \"" + Manifest.permission.RECORD_AUDIO + "\" fail");
                            }
                        })
                        .request();
            } else {
                QuanoZoViewer.setBookPlayMode((byte) readMode);
                mainHandler.post(() -> readerUse.onReaderModeChanged(readMode));
                updateLogo(currentPage, true);
            }
            return true;
        }

        @Override
        public int getReadMode() {
            return QuanoZoViewer.getBookPlayMode();
        }

        @Override
        public void gotoPage(int page) {
            if (!viewerReady) {
                return;
            }
            QuanoZoViewer.gotoPage(page);
        }

        @Override
        public boolean isInLastPage() {
            return QuanoZoViewer.isLastPage();
        }

        @Override
        public Map<Integer, Integer> getQuestionQuantity() {
            return QuanoZoViewer.getQuestionQuantity();
        }

        @Override
        public void setVolume(int volume) {
            ReaderUtils.logInfo(TAG, "volume=" + volume);
            QuanoZoViewer.setVolume(volume);
        }

        @Override
        public Map<Integer, String> getPageTypes() {
            return QuanoZoViewer.getPageTypes();
        }

        /**
         * Ends the viewer only once it is ready. Host-side cleanup is done by the outer exit
         * method, not here.
         */
        @Override
        public void exit() {
            if (!viewerReady) {
                return;
            }
            stopViewer();
        }

        @Override
        public String toString() {
            return "EllaReaderDelegate";
        }
    }

    IEllaReaderUse getReaderUse() {
        return readerUse;
    }

    Bundle getExtras() {
        return extras;
    }

    String getReadType() {
        return readType;
    }

    String getBookMode() {
        return bookMode;
    }

    /**
     * Goes through the proxy, so it returns 0 while readerReady is false.
     */
    int getReadMode() {
        return controller.getReadMode();
    }

    /**
     * Each forwarder from here to stop passes one activity event straight to the host on the
     * calling thread. Events arriving after reset are dropped.
     */
    void postResume() {
        if (readerUse != null) {
            readerUse.onPostResume();
        }
    }

    void registerFlutterChannel(FlutterEngine engine, AppCompatActivity activity) {
        if (readerUse != null) {
            readerUse.registerFlutterChannel(engine, activity);
        }
    }

    void onNewIntent(Intent intent) {
        if (readerUse != null) {
            readerUse.onNewIntent(intent);
        }
    }

    void refreshReader() {
        if (readerUse != null) {
            readerUse.refreshReader();
        }
    }

    void resume() {
        if (readerUse != null) {
            readerUse.onResume();
        }
    }

    void backPressed() {
        if (readerUse != null) {
            readerUse.onBackPressed();
        }
    }

    void userLeaveHint() {
        if (readerUse != null) {
            readerUse.onUserLeaveHint();
        }
    }

    void trimMemory(int level) {
        if (readerUse != null) {
            readerUse.onTrimMemory(level);
        }
    }

    void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (readerUse != null) {
            readerUse.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void start() {
        if (readerUse != null) {
            readerUse.onStart();
        }
    }

    void pause() {
        if (readerUse != null) {
            readerUse.onPause();
        }
    }

    void stop() {
        if (readerUse != null) {
            readerUse.onStop();
        }
    }

    /**
     * onExit runs first while readerUse is still set. reset then clears it, and the tts helper is
     * released last.
     */
    void exit() {
        if (readerUse != null) {
            readerUse.onExit();
        }
        reset();
        if (tts != null) {
            tts.release();
        }
    }

    /**
     * Only logged, with no host callback.
     */
    @Override
    public void onPageStateNotice(int code, int eventType) {
        ReaderUtils.logInfo(TAG, "onPageStateNotice");
    }

    @Override
    public void onTipsEnable(boolean enable) {
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onTipsEnable(enable);
            }
        });
        ReaderUtils.logInfo(TAG, "onTipsEnable");
    }

    @Override
    public void onTipsShow(boolean enable) {
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onTipsShow(enable);
            }
        });
        ReaderUtils.logInfo(TAG, "onTipsShow");
    }

    @Override
    public void onPageEnd(int pageIndex) {
        // Posted like the tip notices above, so the host sees page ends in the order the viewer
        // reported them.
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onPageEnd(pageIndex);
            }
        });
        ReaderUtils.logInfo(TAG, "onPageEnd");
    }

    @Override
    public void onMemoryOverflow() {
        ReaderUtils.logInfo(TAG, "onMemoryOverflow");
    }

    @Override
    public void onClassModeEnd() {
        ReaderUtils.logInfo(TAG, "onClassModeEnd");
        // After the host is told, the book advances one page unless it is already on its last
        // page. For example, page 5 of 12 moves on, and page 12 of 12 stays.
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onClassModeEnd();
                if (QuanoZoViewer.getCurrentPage() != QuanoZoViewer.getBookPages()) {
                    QuanoZoViewer.pageDown();
                }
            }
        });
    }

    @Override
    public void onClassModeResult(String[] results) {
        ReaderUtils.logInfo(TAG, Arrays.toString(results));
        // Parsing runs inside the post on the main thread. Missing keys become 0 or "" through
        // optInt and optString. Entries parsed before a bad one are discarded, not sent.
        mainHandler.post(() -> {
            if (readerUse != null) {
                // null or empty input, or one result that is not JSON, yields an empty result
                // array. The JSON keys are all lowercase.
                if (results == null || results.length == 0) {
                    readerUse.onClassModeResult(new QuestResult[0]);
                    return;
                }
                QuestResult[] questionResults = new QuestResult[results.length];
                for (int i = 0, length = results.length; i < length; i++) {
                    try {
                        JSONObject object = new JSONObject(results[i]);
                        QuestResult result = new QuestResult();
                        result.setPageId(object.optInt("pageid"));
                        result.setQuestionId(object.optInt("questionid"));
                        result.setResult(object.optString("result"));
                        result.setTimeOutNumber(object.optInt("timeoutnumber"));
                        result.setWrongNumber(object.optInt("wrongnumber"));
                        questionResults[i] = result;
                    } catch (JSONException e) {
                        readerUse.onClassModeResult(new QuestResult[0]);
                        e.printStackTrace();
                        return;
                    }
                }
                readerUse.onClassModeResult(questionResults);
            }
        });
    }

    @Override
    public void onSubtitleSplit(int pageIndex, int locationID, Object[] wordList, String voice) {
        // onSubtitleStart is posted, but splitting and showSubtitleSentences run at once on the
        // caller's thread, so the start notice may reach the host after processing has begun.
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onSubtitleStart();
            }
        });
        ReaderUtils.logInfo(TAG, "segmentID=" + pageIndex + " sentenceID=" + locationID + " " + Arrays.toString(wordList) + " soundFile=" + voice);
        List<Sentence> sentenceList = SentenceSplitUtils.splitSentences(wordList);
        showSubtitleSentences(sentenceList);
    }

    @Override
    public void onSubtitleSelect(Object[] wordList) {
        mainHandler.post(() -> {
            if (readerUse != null) {
                readerUse.onSubtitleStart();
            }
        });
        ReaderUtils.logInfo(TAG, Arrays.toString(wordList));
        // Same flow as onSubtitleSplit, but with the selected-words splitter.
        List<Sentence> sentenceList = SentenceSplitUtils.splitSelectedSentences(wordList);
        showSubtitleSentences(sentenceList);
    }


    /**
     * Any current speech is stopped first. If any sentence is Chinese, the whole list goes through
     * the signed, encrypted dialog path. Otherwise the list is posted to the host unchanged.
     */
    public void showSubtitleSentences(List<Sentence> sentenceList) {
        if (tts != null) {
            tts.stopSpeaking();
        }
        boolean isChinese = false;
        for (Sentence sentence : sentenceList) {
            ReaderUtils.logInfo(TAG, sentence.toString());
            if (sentence.isChineseSentence()) {
                isChinese = true;
                break;
            }
        }
        if (isChinese) {
            // Copied to a local so the sign callback keeps a usable activity even if reset later
            // nulls the field.
            Activity activity = readerActivity;
            if (ellaSign == null || activity == null) {
                mainHandler.post(() -> {
                    if (readerUse != null)
                        readerUse.onSubtitleErr("mEllaSign is null,please implements and init");
                });
                return;
            }
            // Each sentence's words are joined, then "#" is appended. For example, sentences
            // ["你","好"] and ["再见"] give "你好#再见#".
            StringBuilder str = new StringBuilder();
            for (Sentence sentence : sentenceList) {
                for (String w : sentence.wordList)
                    str.append(w);
                str.append("#");
            }
            // The sign for this book's code is used as the AES key bytes. The encrypted text is
            // Base64 without line breaks.
            ellaSign.getSign(extras.getString("bookCode"), new IEllaSign.ISignCallback() {
                @Override
                public void onSuccess(String sign) {
                    String text;
                    try {
                        text = Base64.encodeToString(ReaderUtils.doAES(str.toString().getBytes(), sign.getBytes(), Cipher.ENCRYPT_MODE),
                                Base64.NO_WRAP);
                    } catch (Exception e) {
                        // On encryption failure the dialog still opens, with an empty message.
                        text = "";
                        ReaderUtils.logError(TAG, "get subtitle sentence error:" + e.toString());
                    }
                    String finalText = text;
                    // Dialog work runs on the activity's UI thread. The viewer is paused while the
                    // dialog is open.
                    activity.runOnUiThread(() -> {
                        controller.pause();
                        String lang = "zh-CN";
                        if (SaasApp.getApp() != null) {
                            Locale locale = SaasApp.getApp().getResources().getConfiguration().locale;
                            // Built from the app's locale as language-country, for example "zh-CN"
                            // or "en-US". It stays "zh-CN" when no app is available.
                            lang = locale.getLanguage() + "-" + locale.getCountry();
                        }
                        // True when bookMode contains BOOK_PLAY. It selects the alternate button
                        // labels and, together with the locale, the OK action.
                        boolean showLFlag = ReaderUtils.searchSoundReadMode(bookMode, "BOOK_PLAY");
                        String language = lang;
                        EllaDialog.Builder.with(activity)
                                .setMessageText(finalText)
                                .setOkText(showLFlag? activity.getString(R.string.dialog_sentence_read_l): activity.getString(R.string.dialog_ella_sentence_read))
                                .setCancelText(showLFlag? activity.getString(R.string.dialog_sentence_know_l): activity.getString(R.string.dialog_sentence_cancel))
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(false)
                                .setDefaultLine(!language.equals("zh-CN") || !showLFlag)
                                .setOnCancelClickListener((dialog, which) -> {
                                    controller.resume();
                                    mainHandler.post(() -> {
                                        if (readerUse != null)
                                            readerUse.onSubtitleCancel();
                                    });
                                })
                                .setOnOkClickListener((dialog, which) -> {
                                    // Both buttons resume the viewer. OK reports a translate
                                    // request only when the locale is not zh-CN and BOOK_PLAY is
                                    // present; otherwise it behaves like cancel.
                                    if (language.equals("zh-CN") || !showLFlag) {
                                        controller.resume();
                                        mainHandler.post(() -> {
                                            if (readerUse != null)
                                                readerUse.onSubtitleCancel();
                                        });
                                    } else {
                                        controller.resume();
                                        mainHandler.post(() -> {
                                            if (readerUse != null)
                                                readerUse.onSubtitleTranslate();
                                        });
                                    }
                                })
                                .show();
                    });
                }

                @Override
                public void onError(final int code, final String error) {
                    mainHandler.post(() -> {
                        if (readerUse != null)
                            readerUse.onSubtitleErr(error);
                    });
                }
            });
        } else {
            mainHandler.post(() -> {
                if (readerUse != null)
                    readerUse.onSubtitleSentence(sentenceList);
            });
        }
    }

    @Override
    public void onSubtitleDeacon(String text) {
        ReaderUtils.logInfo(TAG, text);
        // Text is only spoken while a reader activity is attached and getHudView has made tts.
        if (!TextUtils.isEmpty(text) && readerActivity != null && tts != null) {
            tts.speak(text);
        }
    }

    @Override
    public void onControllDeaconPlay() {
        // Cuts off any speech begun by onSubtitleDeacon.
        ReaderUtils.logInfo(TAG, "onControlDeaconPlay");
        if (tts != null) {
            tts.stopSpeaking();
        }
    }

    @Override
    public void onBookDownloadProgress(float progress) {
        // Download progress and completion are only logged, not forwarded to the host.
        ReaderUtils.logInfo(TAG, "onBookDownloadProgress");
    }

    @Override
    public void onBookDownloadFinish() {
        ReaderUtils.logInfo(TAG, "onBookDownloadFinish");
    }

    /**
     * Called by the delegate's exit once the viewer is ready.
     */
    void stopViewer() {
        QuanoZoViewer.endBookViewer();
    }

    /**
     * No-argument getter for the flag that the isViewerReady(boolean) callback sets.
     */
    boolean isViewerReady() {
        return viewerReady;
    }
}
