/*
 * Holds the downloader's settings in one shared static instance that M3U8Downloader reads at each
 * use. build replaces it with defaults plus a folder under the app's external files directory, and
 * the setters chain on the returned object.
 */
package com.cyvazo.zeusdownloader.tools.downloader;

import android.content.Context;

/**
 * Settings of M3U8Downloader: timeouts in milliseconds, segment threads and the folder of the tasks.
 */
public class M3U8DownloaderConfig {
    /**
     * Until build or setSaveDir, saveDir is null, and new File(null, child) then resolves task
     * folders against the working directory.
     */
    public static M3U8DownloaderConfig config = new M3U8DownloaderConfig();

    /**
     * Milliseconds, applied to each connection's connect and read timeouts.
     */
    public int connTimeout = 10000;
    public int readTimeout = 30000;
    /**
     * Segment threads per task. fetchSegments always uses at least one.
     */
    public int threadCount = 3;
    public String saveDir;

    public static M3U8DownloaderConfig build(Context context) {
        config = new M3U8DownloaderConfig();
        config.saveDir = context.getExternalFilesDir(null) + "/m3u8";
        return config;
    }

    public M3U8DownloaderConfig setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
        return this;
    }

    public M3U8DownloaderConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public M3U8DownloaderConfig setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    public M3U8DownloaderConfig setSaveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }
}
