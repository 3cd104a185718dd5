/*
 * Sets up shared services when the application process starts. It initializes the Mobile Ads SDK
 * with an empty completion callback and configures the M3U8 downloader singleton: 30 s connect and
 * read timeouts, one thread, and saving under an m3u8 folder in app-specific external storage. On
 * Android 8.0 and later it also registers the notification channel whose id DownloadService builds
 * its notifications with.
 */
package com.cyvazo.zeusdownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.cyvazo.zeusdownloader.tools.downloader.M3U8DownloaderConfig;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class App extends MultiDexApplication {
    @Override
    public void onCreate() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
        M3U8DownloaderConfig.build(this).setConnTimeout(30000).setReadTimeout(30000).setThreadCount(1).setSaveDir(getExternalFilesDir(null) + "/m3u8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.cyvazo.zeusdownloader.NOTIFICATION_CHANNEL", "ZeusDownloaderChannel", NotificationManager.IMPORTANCE_DEFAULT);
            this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        super.onCreate();
    }
}
