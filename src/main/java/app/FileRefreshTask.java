/*
 * Runnable that removes one file's entry from the host's shared list by equality and asks the
 * adapter to redraw. The file on disk is not touched.
 */
package app;

import android.content.Context;

import java.io.File;

/**
 * Drops a file's row from the host's list, leaving the file on disk.
 */
public class FileRefreshTask implements Runnable
{
    public final DownloadHost host;
    public final Context context;
    public final File file;

    public FileRefreshTask(DownloadHost host, Context context, File file)
    {
        this.host = host;
        this.context = context;
        this.file = file;
    }

    @Override
    public void run()
    {
        host.files.remove(file);
        host.adapter.notifyDataSetChanged();
    }
}
