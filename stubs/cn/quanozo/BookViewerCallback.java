// Stand-in for the book viewer engine's callback interface (the engine is a native renderer that
// cannot be had here): the calls the engine makes to the SDK, as ReaderControl2 implements them.
package cn.quanozo;

import android.view.View;
import android.view.ViewGroup;

public interface BookViewerCallback {

    void onViewerReadPermissionNotice(int code, String message);

    void onViewerNotice(int code);

    void onStateCodeNotice(int code);

    void isViewerReady(boolean ready);

    View getHudView(ViewGroup container);

    void bookPageButtonVisible(boolean visible);

    void onAutoPageDown(int pageIndex);

    void onBookEnd();

    void onPageStateNotice(int code, int eventType);

    void onTipsEnable(boolean enable);

    void onTipsShow(boolean enable);

    void onPageEnd(int pageIndex);

    void onMemoryOverflow();

    void onClassModeEnd();

    void onClassModeResult(String[] results);

    void onSubtitleSplit(int pageIndex, int locationID, Object[] wordList, String voice);

    void onSubtitleSelect(Object[] wordList);

    void onSubtitleDeacon(String text);

    void onControllDeaconPlay();

    void onBookDownloadProgress(float progress);

    void onBookDownloadFinish();
}
