package com.quanozo.saassdk;

import android.app.Activity;

import java.util.Map;

/**
 * The host gets this through IEllaReaderUse.onControllerReady.
 */
public interface IEllaReaderControl {

    Activity getReaderActivity();

    boolean nextPage();

    boolean lastPage();

    boolean pause();

    boolean resume();

    void exit();

    /**
     * 获取当前书籍总页数
     *
     * @return 总页数
     */
    int getTotalPage();

    /**
     * 获取当前页数
     *
     * @return 当前页数
     */
    int getCurrentPage();

    /**
     * 当前是否渲染完成
     */
    boolean isRenderFinish();

    /**
     * 获取支持的阅读模式
     */
    int[] getSupportedReadMode();

    /**
     * 设置当前阅读模式
     *
     * @param mode 阅读模式
     *
     * @return 是否设置成功
     */
    boolean setReadMode(int mode);

    /**
     * 获取当前阅读模式
     */
    int getReadMode();

    /**
     * 跳转指定页
     *
     * @param index 页码
     */
    void gotoPage(int index);

    /**
     * 是否在最后一页
     *
     * @return 是否在最后一页
     */
    boolean isInLastPage();

    Map<Integer, Integer> getQuestionQuantity();

    void setVolume(int value);

    Map<Integer, String> getPageTypes();
}
