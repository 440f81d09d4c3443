package com.quanozo.saassdk;

/**
 * The host signs a book on request; it hands this in through BookInfo.
 */
public interface IEllaSign {

    void getSign(String bookCode, ISignCallback callback);

    interface ISignCallback {
        void onSuccess(String sign);

        void onError(int code, String error);
    }
}
