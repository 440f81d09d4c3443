/*
 * How a book download ends: finished, or an error code and message.
 */
package com.quanozo.saassdk;

public interface IDownloadListener {

    void onFinish(String bookCode);

    void onError(String bookCode, int code, String msg);
}
