/*
 * Keeps a list of the .mp4 files that sit directly in the folder saved under the "root" setting,
 * together with the adapter that shows them. reload() rereads the folder into the same list and
 * tells the adapter the list changed.
 */
package app;

import android.content.Context;
import android.os.Handler;

import app.download.SettingsHolder;
import app.downloads.ui.FileListAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Host of the Archivos page: the .mp4 files of the download folder ("root") and their adapter.
 */
public class DownloadHost
{
    public final Handler handler = new Handler();
    public final ArrayList<File> files = new ArrayList<>();
    /**
     * The adapter is given this same list object, so clearing and refilling files in reload is
     * what it shows after notifyDataSetChanged.
     */
    public final FileListAdapter adapter = new FileListAdapter(files, this);
    public final Context context;

    public DownloadHost(Context context)
    {
        this.context = context;
    }

    public void reload()
    {
        // The preferences are read again on each reload, so a root changed in settings takes
        // effect here.
        SettingsHolder.settings = context.getSharedPreferences("Settings", 0);
        File[] list = new File(SettingsHolder.settings.getString("root", "")).listFiles();
        files.clear();
        // listFiles gives null for a missing or unreadable folder, and the list then stays empty.
        if(list != null)
            for(File file : list)
                if(file.isFile() && file.getName().endsWith(".mp4"))
                    files.add(file);
        adapter.notifyDataSetChanged();
    }
}
