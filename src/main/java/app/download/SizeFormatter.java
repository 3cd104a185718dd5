/*
 * Turns a byte count into short text by dividing by 1024 until the value is at most 1024 or TB is
 * reached.
 */
package app.download;

import app.downloads.ui.FileListAdapter;

public class SizeFormatter
{
    public static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    // Binary units like FileListAdapter.formatSize: 1536 gives "1.5 KB"
    public static String format(long size)
    {
        double value = size;
        int unit = 0;
        // The test is strict, so 1024 bytes stays "1024 B", while 1536 divides once to 1.5 with
        // unit 1, KB.
        while(value > 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        return FileListAdapter.sizeFormat.format(value) + " " + UNITS[unit];
    }
}
