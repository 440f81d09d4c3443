/*
 * Answer of EllaNet.requestOrder: the response's data object, possibly null, or an error code and
 * message.
 */
package com.quanozo.saassdk;

import org.json.JSONObject;

public interface ICallback {

    void onSuccess(JSONObject dataJson);

    void onError(String code, String msg);
}
