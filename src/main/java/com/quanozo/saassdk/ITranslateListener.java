/*
 * Answer to a word lookup: its details, or a text error code and message.
 */
package com.quanozo.saassdk;

import com.quanozo.saassdk.data.WordDetails;

public interface ITranslateListener {

    void onSuccess(WordDetails wordDetails);

    void onError(String code, String msg);
}
