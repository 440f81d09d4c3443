/*
 * requestOrder and translate each build a URL-encoded form and hand it to post. post reads the
 * service address on the calling thread, sends the form through send on AppExecutors' background
 * pool, and passes the parsed JSON, or null, back through runOnMainThread. requestOrder turns that
 * result into an ICallback success or error; translate passes the object through.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's client of its web service, at the address set by EllaReaderApi.setCustomDomainUrl.
 * Each request is a form POST sent off the main thread; the answer comes on the main thread. A
 * response is JSON: {"code": "…", "message": "…", "data": {…}}.
 */
class EllaNet {
    private EllaNet() {

    }

    interface IResponse {
        /**
         * @param result the response, or null when there is none
         */
        void onResponse(JSONObject result);
    }

    /**
     * onSuccess(data) for code "0", onError(code, message) for any other, and 1041 without an
     * answer.
     */
    static void requestOrder(Activity activity, int linkMode, String sign, ICallback callback) {
        // Encodes as, for example, "linkMode=0&sign=book-sign".
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("linkMode", String.valueOf(linkMode))
                .appendQueryParameter("sign", sign);
        post("/order", form, result -> {
            // Null stands for any missing answer: no address set, an I/O failure, or a body that
            // is not JSON.
            if (result == null) {
                callback.onError(String.valueOf(IEllaReaderUse.ELLA_ERROR_NETWORK_ERROR), "network error, no answer from the server");
            } else if (TextUtils.equals("0", result.optString("code"))) {
                // optJSONObject gives null when data is missing or is not an object.
                callback.onSuccess(result.optJSONObject("data"));
            } else {
                callback.onError(result.optString("code"), result.optString("message"));
            }
        });
    }

    /**
     * Hands on the whole response, or an empty object without an answer.
     */
    static void translate(Context context, int linkMode, String sign, String word, int type, String deviceCode, IResponse callback) {
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("linkMode", String.valueOf(linkMode))
                .appendQueryParameter("sign", sign)
                .appendQueryParameter("word", word)
                .appendQueryParameter("type", String.valueOf(type))
                .appendQueryParameter("deviceCode", deviceCode);
        // The listener never sees null: a missing answer arrives as an empty object.
        post("/translate", form, result -> callback.onResponse(result == null ? new JSONObject() : result));
    }

    private static void post(String path, Uri.Builder form, IResponse callback) {
        // Read before leaving the calling thread, so the request uses the address in force at call
        // time.
        String domainUrl = EllaReaderApi.getInstance().getCustomDomainUrl();
        AppExecutors.runInBackground(() -> {
            JSONObject result = null;
            // With no address, nothing is sent, but the callback still runs, with null.
            if (!TextUtils.isEmpty(domainUrl)) {
                try {
                    // The path is appended to the address as it stands, so an address ending in a
                    // slash yields a double slash.
                    result = new JSONObject(send(domainUrl + path, form.build().getEncodedQuery()));
                } catch (IOException | JSONException e) {
                    ReaderUtils.logError("EllaNet", path + " fail: " + e);
                }
            }
            // Copied to an effectively final local so the main-thread lambda can capture it.
            JSONObject response = result;
            AppExecutors.runOnMainThread(() -> callback.onResponse(response));
        });
    }

    private static String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each to connect and to read. A time-out is an IOException and so ends as
            // a null answer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // HttpURLConnection throws here for error statuses (400 and up), so those also end as
            // a null answer and the error body is not read.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    response.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8, whatever charset the server names.
            return response.toString("UTF-8");
        } finally {
            // Runs on every path, on success or exception.
            connection.disconnect();
        }
    }
}
