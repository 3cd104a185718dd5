/*
 * Process-wide preference holders; Downloader assigns settings, and both fields stay null until
 * some code sets them.
 */
package app.download;

import android.content.SharedPreferences;

public class SettingsHolder
{
    public static SharedPreferences settings;
    public static SharedPreferences preferences;
}
