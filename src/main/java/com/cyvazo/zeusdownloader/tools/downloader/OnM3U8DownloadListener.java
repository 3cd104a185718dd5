/*
 * Every method is empty, so a subclass overrides only the events it needs.
 */
package com.cyvazo.zeusdownloader.tools.downloader;

import com.cyvazo.zeusdownloader.tools.downloader.bean.M3U8Task;

/**
 * Events of M3U8Downloader's tasks, all called on the main thread.
 */
public abstract class OnM3U8DownloadListener {
    public void onDownloadPending(M3U8Task task) {}

    public void onDownloadPrepare(M3U8Task task) {}

    /**
     * itemFileSize is the segment's length, or 0 when its rename failed. curTs counts completed
     * segments from 1 up to totalTs.
     */
    public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {}

    public void onDownloadProgress(M3U8Task task) {}

    public void onDownloadSuccess(M3U8Task task) {}

    public void onDownloadPause(M3U8Task task) {}

    public void onDownloadError(M3U8Task task, Throwable errorMsg) {}
}
