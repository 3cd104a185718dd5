/*
 * Called in order: onStart, then one of onSuccess, onFail if the folder remains, or onError.
 */
package com.cyvazo.zeusdownloader.tools.downloader;

/**
 * Steps of M3U8Downloader.cancelAndDelete, all called on the main thread.
 */
public interface OnDeleteTaskListener {
    void onStart();

    void onSuccess();

    void onFail();

    void onError(Throwable th);
}
