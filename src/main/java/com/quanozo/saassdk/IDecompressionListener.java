/*
 * How unpacking an archive ends: the destination folder, or a message and code.
 */
package com.quanozo.saassdk;

import java.io.File;

public interface IDecompressionListener {

    /**
     * @param destFile 解压后的文件夹
     */
    void onSuccess(String compressKey, String srcPath, File destFile);

    void onFail(String compressKey, String msg, int code);
}
