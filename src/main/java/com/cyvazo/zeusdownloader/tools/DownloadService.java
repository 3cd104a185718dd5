/*
 * Foreground service that works through a queue of M3U8 downloads stored in DownloadDatabase,
 * starting at most one when the downloader is idle, and then converts each finished playlist to
 * MP4 with ffmpeg. onStartCommand and several downloader callbacks call startNextDownload, which
 * rereads the database and starts an item on the M3U8Downloader singleton, or stops the service
 * when nothing can be picked. Listener callbacks copy the task state into the matching
 * DownloadItem by URL and save it. On success the item goes to the Downloader, whose onFinished
 * deletes it, rescans media and resumes the queue two seconds later.
 */
package com.cyvazo.zeusdownloader.tools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.model.DownloadItem;
import app.download.DownloadDatabase;
import app.download.Downloader;
import app.download.FfmpegRunnable;
import app.download.LocalFileServer;
import app.download.MediaScanner;

import com.cyvazo.zeusdownloader.MainActivity;
import com.cyvazo.zeusdownloader.R;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;
import com.cyvazo.zeusdownloader.tools.downloader.OnM3U8DownloadListener;
import com.cyvazo.zeusdownloader.tools.downloader.bean.M3U8Task;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DownloadService extends Service {
    public Downloader transcodeManager;
    public DownloadDatabase database;
    /**
     * Cached database rows that the listener callbacks search by URL; it is refreshed only when
     * startNextDownload runs, so a row added since then is not found until the next refresh.
     */
    public ArrayList<DownloadItem> tasks;
    public LocalFileServer fileServer;
    public NotificationManagerCompat notifier;
    /**
     * The progress notices reuse the startForeground id and so replace the placeholder, while
     * completion and error notices share completedId, so each one replaces the previous one.
     */
    public int foregroundId=1255;
    public int completedId=17259;
    public Handler handler=new Handler();


    public final void startNextDownload(){
        // Each loop overwrites nextDownload, so an item with state 2 beats one with state -1,
        // which beats state 0 or 1; within a state, the first row in database order wins. Items in
        // any other state, such as 7 or 8, are never picked, and if only such items remain the
        // service stops itself.
        tasks = database.getAll();
        DownloadItem nextDownload = null;
        boolean hasNext = false;
        for (DownloadItem i : tasks) {
            if (i.state == 0 || i.state == 1) {
                nextDownload = i;
                hasNext = true;
                break;
            }
        }
        for (DownloadItem i : tasks) {
            if (i.state == -1) {
                nextDownload = i;
                hasNext = true;
                break;
            }
        }
        for (DownloadItem i : tasks) {
            if (i.state == 2) {
                nextDownload = i;
                hasNext = true;
                break;
            }
        }
        if (!hasNext) {

            stopSelf();
        }  else if(!M3U8Downloader.getInstance().isRunning()){
            M3U8Downloader.getInstance().download(nextDownload.url);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startNextDownload();
        // With START_NOT_STICKY, the system does not recreate the service after the process is
        // killed until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        PendingIntent activity = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.cyvazo.zeusdownloader.NOTIFICATION_CHANNEL");
        builder.setContentText("Hay descargas activas");
        builder.setContentTitle("Descargando");
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setOngoing(true);
        builder.setProgress(100, 0, false);
        builder.setContentIntent(activity);
        Notification notification = builder.build();
        startForeground(foregroundId, notification);
        notifier = NotificationManagerCompat.from(this);

        fileServer= new LocalFileServer();
        try {
            // A start failure is only printed and the service continues without the server;
            // onDestroy checks isAlive before stopping it.
            fileServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        transcodeManager = new Downloader(this, new Downloader.DownloadCallback() {
            @Override
            public void onFinished(final DownloadItem item) {
                // The finished row is deleted before the media rescan. The queue resumes and the
                // completion notice is posted two seconds later through a Handler bound to the
                // calling thread's looper.
                database.deleteById(item.downloadId);
                try {
                    scanFinishedDownloads();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                Handler h= new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeQueue(DownloadService.this);
                        notifier.notify(completedId, buildNotification(item, "Descarga Completa"));
                    }
                },2000);
            }

            @Override
            public void onStatus(DownloadItem item, String status) {
                // State 7 keeps the item out of startNextDownload's selection while an
                // indeterminate notice shows the status text.
                item.state = 7;
                database.save(item);
                notifier.notify(foregroundId, buildProgressNotification(item, status, 0, true));
            }

            @Override
            public void onStarted(DownloadItem item) {
            }
        });


        database = new DownloadDatabase(this);
        tasks = database.getAll();
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener() {
            @Override
            public void onDownloadPending(M3U8Task task) {
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        i.state=task.getState();
                        database.save(i);
                        break;
                    }
                }
                // After saving the state, the queue is checked; a running download is left alone,
                // and otherwise the next item is started.
                startNextDownload();
                super.onDownloadPending(task);
            }

            @Override
            public void onDownloadPrepare(M3U8Task task) {
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        i.state=task.getState();

                        database.save(i);
                        break;
                    }
                }
                startNextDownload();
                super.onDownloadPrepare(task);
            }

            @Override
            public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        i.state=task.getState();
                        database.save(i);
                        break;
                    }
                }
                super.onDownloadItem(task, itemFileSize, totalTs, curTs);
            }

            @Override
            public void onDownloadProgress(M3U8Task task) {
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        // Progress is a fraction: 0.456 gives "45.6 % " plus the speed, and a bar
                        // value of 45 after the int cast truncates. The decimal separator follows
                        // the default locale.
                        String message="Descargando " +String.format("%.1f " ,task.getProgress() * 100) + "% " + task.getFormatSpeed();
                        i.progress=task.getProgress();
                        database.save(i);
                        notifier.notify(foregroundId,buildProgressNotification(i,message, (int) (task.getProgress() * 100),false));
                        break;
                    }
                }
                super.onDownloadProgress(task);
            }

            @Override
            public void onDownloadSuccess(M3U8Task task) {
                Log.d("DOWNLOAD_TAG", "Succes");
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        // State 8 keeps this item out of startNextDownload's selection while the
                        // conversion runs.
                        i.state=8;
                        database.save(i);
                        notifier.notify(foregroundId, buildProgressNotification(i, "Transcoding", 0, true));
                        // The single Downloader instance carries the current item, file name and
                        // output path in fields, and it is passed to FfmpegRunnable along with the
                        // command.
                        Downloader downloader = transcodeManager;
                        String path = M3U8Downloader.getInstance().getM3U8Path(task.getUrl());
                        String title = i.title;
                        downloader.item = i;
                        downloader.fileName = title;
                        File outputDir = new File(downloader.context.getExternalFilesDir(null) + "/Zeus");
                        if (!outputDir.exists()) {
                            outputDir.mkdirs();
                        }
                        try {
                            // URL-encoding keeps the title a single file name: "My/Video 1"
                            // becomes My%2FVideo+1, giving .../Zeus/My%2FVideo+1.mp4 in
                            // app-specific external storage.
                            title = URLEncoder.encode(title, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        downloader.tempPath = outputDir.toString() + "/" + title + ".mp4";
                        // ffmpeg arguments: copy the playlist streams into an MP4 container without re-encoding
                        String command = String.format("-i %s -c %s -bsf:a aac_adtstoasc %s", path, "copy", downloader.tempPath);
                        downloader.callback.onStarted(downloader.item);
                        // ffmpeg runs on its own thread so this callback returns at once;
                        // onStarted has already been called synchronously.
                        new Thread(new FfmpegRunnable(downloader, command)).start();
                        break;
                    }
                }

                super.onDownloadSuccess(task);
            }

            @Override
            public void onDownloadPause(M3U8Task task) {
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        i.state=task.getState();
                        database.save(i);
                        break;
                    }
                }
                Log.d("DOWNLOAD_TAG", "Paused");
                // The paused item keeps the state the downloader reported, and two seconds later
                // the queue is rechecked, which may pick this item again if its state is one that
                // startNextDownload selects.
                Handler h=new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeQueue(DownloadService.this);
                    }
                },2000);
                super.onDownloadPause(task);
            }

            @Override
            public void onDownloadError(M3U8Task task, Throwable errorMsg) {
                for (DownloadItem i : tasks) {
                    if (i.url.equals(task.getUrl())) {
                        // An error notice is posted and the reported state is saved for the
                        // matching item, then the queue moves on.
                        notifier.notify(completedId, buildNotification(i, "Error en descarga"));
                        Log.d("DOWNLOAD_TAG", "Error " + task.getState() + " " + errorMsg.getMessage());
                        i.state=task.getState();
                        database.save(i);
                        break;
                    }
                }
                startNextDownload();
                super.onDownloadError(task, errorMsg);
            }
        });
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds completion and error notices: tapping one opens MainActivity and removes it, and
     * setOnlyAlertOnce keeps updates under the same id silent.
     */
    public final Notification buildNotification(DownloadItem item, String title){
        Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 1, notificationIntent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(DownloadService.this, "com.cyvazo.zeusdownloader.NOTIFICATION_CHANNEL");
        notification.setContentText(item.title);
        notification.setContentTitle(title);
        notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notification.setSmallIcon(R.drawable.ic_action_name);
        notification.setOnlyAlertOnce(true);
        notification.setAutoCancel(true);
        notification.setContentIntent(pendingIntent);
        return notification.build();
    }

    /**
     * Like buildNotification, but with a progress bar out of 100 and no auto-cancel; the
     * indeterminate flag is used while there is no measurable progress.
     */
    public final Notification buildProgressNotification(DownloadItem item, String title, int progress, boolean indeterminate){
        Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 1, notificationIntent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(DownloadService.this, "com.cyvazo.zeusdownloader.NOTIFICATION_CHANNEL");
        notification.setContentText(item.title);
        notification.setContentTitle(title);
        notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notification.setSmallIcon(android.R.drawable.stat_sys_download);
        notification.setOnlyAlertOnce(true);
        notification.setProgress(100, progress, indeterminate);
        notification.setContentIntent(pendingIntent);
        return notification.build();
    }

    public static void resumeQueue(DownloadService service ){
        service.startNextDownload();
    }

    public void postOnHandler(Runnable runnable){
        handler.post(runnable);
    }

    /**
     * Hands each .mp4 file found directly inside a Zeus folder on a readable volume to
     * MediaScanner. Subfolders are not searched, and any name that merely contains .mp4 also
     * matches.
     */
    public void scanFinishedDownloads() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        Method getVolumePathsMethod = sm.getClass().getMethod("getVolumePaths");
        String[] paths = (String[]) getVolumePathsMethod.invoke(sm);

        for (String path : paths) {

            File file = new File(path);
            if (file.canRead()) {

                File internal = new File(file.getAbsolutePath() + File.separator + "Zeus");

                if (internal.exists()) {

                    File[] files = internal.listFiles();
                    for (File file1 : files) {
                        if (file1 != null && !file1.isDirectory() && file1.getName().contains(".mp4")) {
                            new MediaScanner(this, file1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The server is stopped only if it exists and is still alive.
        if(fileServer!=null && fileServer.isAlive()){
            fileServer.stop();
        }
        super.onDestroy();
    }
}
