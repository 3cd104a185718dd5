/*
 * Handles a download row's pause button according to the task's state. A paused task resumes, or
 * waits in MainActivity's download queue while another download runs; a failed task is retried;
 * any other state is paused. Resuming and retrying call the downloader and then start
 * DownloadService.
 */
package app.downloads.ui;

import android.content.Intent;
import android.view.View;

import app.model.DownloadItem;

import com.cyvazo.zeusdownloader.MainActivity;
import com.cyvazo.zeusdownloader.tools.DownloadService;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;

public class PauseResumeListener implements View.OnClickListener {
    public final DownloadAdapter adapter;
    public final DownloadItem task;
    public final M3U8Downloader downloader;
    public final String taskId;

    public PauseResumeListener(DownloadAdapter adapter, DownloadItem task, M3U8Downloader downloader, String taskId) {
        this.adapter = adapter;
        this.task = task;
        this.downloader = downloader;
        this.taskId = taskId;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // 5 = paused, 4 = error: both restart the download; any other state gets paused
        if (this.task.state == 5) {
            if (this.downloader.isRunning()) {
                // Another download is active, so this one waits as pending
                this.task.state = -1;
                ((MainActivity) this.adapter.context).downloadQueue.enqueue(this.task);
                return;
            }

            this.downloader.download(this.taskId);
            intent = new Intent(this.adapter.context, DownloadService.class);
            this.adapter.context.startService(intent);
        } else if (this.task.state == 4) {
            // Unlike resume, a retry does not check whether another download is running.
            this.downloader.download(this.taskId);
            intent = new Intent(this.adapter.context, DownloadService.class);
            this.adapter.context.startService(intent);
        } else {
            // DownloadAdapter shows this button only in states 1, 2, 4 and 5, so this branch
            // serves preparing and downloading rows.
            this.downloader.pause(this.taskId);
        }
    }
}
