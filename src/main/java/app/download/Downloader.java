/*
 * Copies a finished temporary file to its final place, which is either a plain folder path or a
 * document-tree URI, depending on the "path" setting. Before calling either save method, a caller
 * sets fileName, tempPath and item. Both methods write fileName plus ".mp4" and delete the
 * temporary file only after the full copy, then report through callback.onFinished. An IOException
 * leaves the temporary file in place and skips the callback.
 */
package app.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import app.model.DownloadItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Downloader
{
    public Context context;
    public DownloadCallback callback;
    public String fileName, savePath, tempPath;
    public DownloadItem item;

    public Downloader(Context context, DownloadCallback callback)
    {
        this.context = context;
        this.callback = callback;
        // This also fills the shared SettingsHolder.settings, so later readers see the same
        // preferences; savePath is null if no folder was ever chosen.
        SettingsHolder.settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        savePath = SettingsHolder.settings.getString("path", null);
    }

    public final void saveToFile() throws IOException
    {
        // Example: savePath "/sdcard/Movies" and fileName "clip" give "/sdcard/Movies/clip.mp4".
        File file = new File(savePath + File.separator +  fileName + ".mp4");
        File tempFile = new File(tempPath);

        File dir = file.getParentFile();
        // mkdir creates only the last folder level, so if a higher level is missing, the folder is
        // not created and createNewFile throws an IOException.
        if(dir != null && !dir.exists())
            dir.mkdir();

        // createNewFile does nothing if the file already exists; FileOutputStream then truncates
        // it, so a file of the same name is overwritten.
        file.createNewFile();

        InputStream is = new FileInputStream(tempFile);
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // A read result of 0 or -1 ends the loop; FileInputStream returns -1 at end of
                // file.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }finally{
                os.close();
            }
            // Only a complete copy replaces the temporary file
            tempFile.delete();
            callback.onFinished(item);
        }finally
        {
            is.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void saveToDocumentTree() throws IOException
    {
        File tempFile = new File(tempPath);

        // Here savePath holds a tree URI string, the "content:" form that FfmpegRunnable checks
        // for before choosing this method.
        Uri directory = Uri.parse(savePath);

        context.getContentResolver().takePersistableUriPermission(directory, 0);

        DocumentFile documentTree = DocumentFile.fromTreeUri(context, directory);

        // Output goes into a subfolder of the chosen tree, which is reused if it is present and
        // created otherwise.
        DocumentFile folder = documentTree.findFile("Zeus");

        if(folder == null || !folder.exists() || !folder.isDirectory())
            folder = documentTree.createDirectory("Zeus");

        DocumentFile file = folder.createFile(null, fileName + ".mp4");

        InputStream is = new FileInputStream(tempFile);

        try
        {
            // Closing the stream closes the descriptor
            OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(context.getContentResolver().openFileDescriptor(file.getUri(), "rw"));
            try
            {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }finally{
                os.close();
            }
            // Only a complete copy replaces the temporary file
            tempFile.delete();
            callback.onFinished(item);
        }finally
        {
            is.close();
        }
    }

    public interface DownloadCallback
    {
        void onFinished(DownloadItem item);

        void onStatus(DownloadItem item, String status);

        void onStarted(DownloadItem item);
    }
}
