/*
 * How an order request for a book ends; its error code is text.
 */
package com.quanozo.saassdk;

public interface IRequestListener {

    void onSuccess(String bookCode);

    void onError(String bookCode, String code, String msg);
}
