/*
 * Mutable state of one download. Fields are volatile because the downloader's threads write them
 * and the main thread reads them.
 */
package com.cyvazo.zeusdownloader.tools.downloader.bean;

import app.download.SizeFormatter;

/**
 * A playlist download. States as DownloadAdapter lists them.
 */
public class M3U8Task {
    /**
     * PENDING is -1, apart from the run of 0 to 6.
     */
    public static final int NEW = 0, PREPARE = 1, DOWNLOADING = 2, SUCCESS = 3, ERROR = 4, PAUSE = 5, NO_SPACE = 6, PENDING = -1;

    public final String url;
    public volatile int state = NEW;
    public volatile float progress;
    public volatile long speed;
    // Set to stop the task's run between reads
    public volatile boolean stopped;
    /**
     * Thread of the latest run, joined by cancelAndDelete. It is never reset to null.
     */
    public volatile Thread thread;

    public M3U8Task(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }

    // Bytes per second, such as "1.2 MB/s"
    public String getFormatSpeed() {
        // For example, a speed of 1536 gives "1.5 KB/s".
        return SizeFormatter.format(speed) + "/s";
    }
}
