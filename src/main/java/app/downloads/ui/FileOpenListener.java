package app.downloads.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a downloaded file in an external video player. If the file no longer exists, its row is
 * removed instead.
 */
public class FileOpenListener implements View.OnClickListener {
    public final FileListAdapter adapter;
    public final File file;
    public final Context context;
    public final int position;

    public FileOpenListener(FileListAdapter adapter, File file, Context context, int position) {
        this.adapter = adapter;
        this.file = file;
        this.context = context;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (!this.file.exists()) {
            // The file is gone: drop it from the list
            this.adapter.files.remove(this.file);
            // position was captured at bind time and may be stale: the whole list is redrawn.
            this.adapter.notifyDataSetChanged();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The player reads the file through the app's FileProvider; a file outside its folders keeps
        // its plain path.
        Uri uri = Uri.parse(this.file.getAbsolutePath());
        try {
            uri = FileProvider.getUriForFile(this.context, "com.cyvazo.zeusdownloader", this.file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        intent.setDataAndType(uri, "video/*");
        // NEW_TASK is needed when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(this.context.getPackageManager()) != null) {
            this.context.startActivity(intent);
        } else {
            Toast.makeText(this.context, "Necesitas instalar un reproductor compatible", Toast.LENGTH_LONG).show();
        }
    }
}
