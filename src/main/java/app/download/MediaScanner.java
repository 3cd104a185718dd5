/*
 * Asks the system media scanner to index one video file: the constructor connects, the connected
 * callback starts the scan with an MP4 type, and the completion callback disconnects.
 */
package app.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
    public MediaScannerConnection connection;
    public File file;

    public MediaScanner(Context context, File file)
    {
        this.file = file;
        this.connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(file.getPath(), "video/mp4");
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        // Disconnecting after the single scan releases the connection, so nothing else is scanned
        // through it.
        connection.disconnect();
    }
}
