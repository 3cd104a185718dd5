/*
 * Runs on the UI thread after a file row fails to bind, and posts a FileRefreshTask for that file,
 * with the host and context, to the adapter's DownloadHost handler.
 */
package app.downloads.ui;

import android.content.Context;

import app.DownloadHost;
import app.FileRefreshTask;

import java.io.File;

public class ErrorReportRunnable implements Runnable {
    public final FileListAdapter adapter;
    public final Context context;
    public final File file;

    public ErrorReportRunnable(FileListAdapter adapter, Context context, File file){
         this.adapter = adapter;
              this.context = context;
              this.file = file;
    }

    @Override
    public void run() {
        DownloadHost host = this.adapter.host;
        host.handler.post(new FileRefreshTask(host, this.context, this.file));
    }
}
