/*
 * Main screen: a URL field and button load a page on a background thread, find an HLS playlist in
 * it and queue it as a download. Two tabs sit below: Descargas over the rows stored in
 * DownloadDatabase, and Archivos over the .mp4 files of the root folder. onCreate sets a default
 * folder and builds the adapters and tabs. onResume rereads the files and starts a once-a-second
 * refresh, which onPause stops. Queuing saves the row first, refreshes the list, then starts
 * DownloadService.
 */
package com.cyvazo.zeusdownloader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.DownloadHost;
import app.download.DownloadDatabase;
import app.download.FetchListener;
import app.download.HttpFetcher;
import app.download.SettingsHolder;
import app.download.UrlLoader;
import app.downloads.ui.DownloadAdapter;
import app.downloads.ui.FragmentTabAdapter;
import app.downloads.ui.TabFragment;
import app.model.DownloadItem;

import com.cyvazo.zeusdownloader.tools.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    public static final Pattern PLAYLIST_URL = Pattern.compile("https?://[^\\s\"'<>]*?\\.m3u8[^\\s\"'<>]*");
    /**
     * DOTALL lets a title span lines, the lazy group stops at the first closing tag, and case is
     * ignored.
     */
    public static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public DownloadDatabase database;
    public DownloadQueue downloadQueue = new DownloadQueue();
    public final ArrayList<DownloadItem> downloads = new ArrayList<>();
    public DownloadAdapter downloadAdapter;
    public DownloadHost fileHost;
    public EditText urlText;
    /**
     * Created while the activity is built on the main thread, so it posts the refresher there.
     */
    public Handler handler = new Handler();

    // Refreshes the Descargas tab from the database about once a second while the screen is shown
    public Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshDownloads();
            // Reposting itself keeps the loop going until onPause removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SettingsHolder.settings = getSharedPreferences("Settings", 0);
        // Runs only when root was never saved: both path and root then point at a Zeus folder on
        // external storage, and an existing choice is left alone.
        if (SettingsHolder.settings.getString("root", null) == null) {
            String folder = Environment.getExternalStorageDirectory() + File.separator + "Zeus";
            SettingsHolder.settings.edit().putString("path", folder).putString("root", folder).apply();
        }
        database = new DownloadDatabase(this);
        // The adapter holds the same downloads list that refreshDownloads refills in place.
        downloadAdapter = new DownloadAdapter(downloads, this);
        fileHost = new DownloadHost(this);

        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        TabFragment downloadsPage = new TabFragment();
        // Set before the pager creates the page's view, which is when TabFragment reads it.
        downloadsPage.adapter = downloadAdapter;
        tabAdapter.addFragment(downloadsPage, "Descargas");
        TabFragment filesPage = new TabFragment();
        filesPage.adapter = fileHost.adapter;
        tabAdapter.addFragment(filesPage, "Archivos");
        ((ViewPager) findViewById(R.id.viewpager)).setAdapter(tabAdapter);

        urlText = findViewById(R.id.et_url);
        findViewById(R.id.btn_descargar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.Dialog);
                dialog.setMessage("Cargando");
                dialog.setCancelable(false);
                dialog.show();
                // The fetch runs on its own thread so the network is not used on the main thread.
                // The result arrives in PageLoadListener, which closes this dialog.
                HttpFetcher fetcher = new HttpFetcher(MainActivity.this, new PageLoadListener(dialog), null);
                // Trimmed so spaces around a pasted URL do not become part of it.
                new Thread(new UrlLoader(fetcher, urlText.getText().toString().trim())).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so a root changed in the settings screen or files added
        // meanwhile are shown.
        fileHost.reload();
        // Paired with the removal in onPause, so only one refresh loop runs while the screen is
        // shown.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        // Without this the loop would keep querying the database and holding the activity after it
        // leaves the screen.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Ajustes").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has a single entry, so any item opens the settings screen.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /**
     * Replaces the shown rows with every database row. enqueue and remove therefore show at once,
     * and the refresher picks up changes made elsewhere.
     */
    public void refreshDownloads() {
        ArrayList<DownloadItem> rows = database.getAll();
        // A download that left the queue may have saved a file
        if (rows.size() < downloads.size())
            fileHost.reload();
        // Cleared and refilled in place because the adapter holds this very list.
        downloads.clear();
        downloads.addAll(rows);
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Queue backed by the database: each change is written there first, then the list follows
     * through refreshDownloads.
     */
    public class DownloadQueue {
        public void enqueue(DownloadItem item) {
            database.save(item);
            refreshDownloads();
            // Started on each enqueue. Android keeps one instance of a service, so a repeated
            // start reaches the running one.
            startService(new Intent(MainActivity.this, DownloadService.class));
        }

        public void remove(String downloadId) {
            database.deleteById(downloadId);
            refreshDownloads();
        }
    }

    /**
     * Handles the fetched page: closes the loading dialog, then either queues a video or shows an
     * error dialog.
     */
    public class PageLoadListener implements FetchListener {
        public final ProgressDialog loadingDialog;

        public PageLoadListener(ProgressDialog loadingDialog) {
            this.loadingDialog = loadingDialog;
        }

        public void onLoaded(String body, String finalUrl) {
            loadingDialog.cancel();
            String video = null;
            // A body that is itself a playlist (it starts with #EXTM3U after trimming) is queued
            // under finalUrl.
            if (body.trim().startsWith("#EXTM3U")) {
                video = finalUrl;
            } else {
                // Otherwise the first .m3u8 link in the HTML is taken, and later ones are ignored.
                Matcher playlist = PLAYLIST_URL.matcher(body);
                if (playlist.find())
                    video = playlist.group();
            }
            if (video == null) {
                new AlertDialog.Builder(MainActivity.this, R.style.Dialog).setTitle("Error")
                        .setMessage("No se encontró ningún video en la página")
                        .setPositiveButton("Aceptar", null).show();
                return;
            }
            Matcher title = TITLE.matcher(body);
            // The title text is trimmed, so "<title> Mi Video </title>" gives "Mi Video". Without
            // a title tag, the name is the last path segment of finalUrl, such as "lista.m3u8".
            String name = title.find() ? title.group(1).trim() : Uri.parse(finalUrl).getLastPathSegment();
            // A new row has a null id, state -1 and progress 0.
            downloadQueue.enqueue(new DownloadItem(null, video, name, -1, 0));
        }
    }
}
