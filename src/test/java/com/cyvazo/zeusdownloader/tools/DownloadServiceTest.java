/*
 * Exercises DownloadService and the M3U8Downloader engine end to end against a TestSupport.Server
 * over the ffmpeg-made HLS stream. setUp clears the engine singleton, points the "path" and "root"
 * settings at a temp folder, and opens the download database. Tests either queue rows in that
 * database and start the service, or drive the engine directly with recorder as its listener.
 * Outcomes are read from database rows, notification titles, task states, files and the server's
 * hit counts, always polled through waitFor so main-looper callbacks run. tearDown destroys the
 * service if one was started and stops the server.
 */
package com.cyvazo.zeusdownloader.tools;

import static com.cyvazo.zeusdownloader.TestSupport.duration;
import static com.cyvazo.zeusdownloader.TestSupport.get;
import static com.cyvazo.zeusdownloader.TestSupport.hls;
import static com.cyvazo.zeusdownloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.download.DownloadDatabase;
import app.download.FfmpegRunnable;
import app.model.DownloadItem;

import com.arthenica.mobileffmpeg.Config;
import com.cyvazo.zeusdownloader.TestSupport.Server;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;
import com.cyvazo.zeusdownloader.tools.downloader.OnDeleteTaskListener;
import com.cyvazo.zeusdownloader.tools.downloader.OnM3U8DownloadListener;
import com.cyvazo.zeusdownloader.tools.downloader.bean.M3U8Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    Application app;
    Server server;
    File saveFolder;
    DownloadDatabase database;
    ServiceController<DownloadService> service;
    M3U8Downloader engine;
    /**
     * Engine and deletion events in arrival order, as "name url"; recorder fills it.
     */
    final List<String> events = new ArrayList<>();

    /** Records each engine event as "name url" and fails on one off the main thread. */
    OnM3U8DownloadListener recorder = new OnM3U8DownloadListener() {
        void record(String name, M3U8Task task) {
            // The event name is the assertion message, so a failure shows which callback arrived
            // off the main thread.
            assertTrue(name, Looper.myLooper() == Looper.getMainLooper());
            events.add(name + " " + task.getUrl());
        }

        @Override
        public void onDownloadPending(M3U8Task task) { record("pending", task); }

        @Override
        public void onDownloadPrepare(M3U8Task task) { record("prepare", task); }

        @Override
        public void onDownloadSuccess(M3U8Task task) { record("success", task); }

        @Override
        public void onDownloadPause(M3U8Task task) { record("pause", task); }

        @Override
        public void onDownloadError(M3U8Task task, Throwable error) { record("error", task); }
    };

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes getInstance build a new engine, so tasks and
        // listeners from an earlier test don't carry over.
        M3U8Downloader.instance = null;
        engine = M3U8Downloader.getInstance();
        app = RuntimeEnvironment.getApplication();
        server = new Server(hls());
        saveFolder = Files.createTempDirectory("Zeus").toFile();
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("path", saveFolder.getPath()).putString("root", saveFolder.getPath()).commit();
        database = new DownloadDatabase(app);
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        server.http.stop(0);
    }

    void startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1; tests
        // queue their rows before calling this.
        service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
    }

    String notificationTitle(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // A missing notification reads as "", so the polling conditions can compare titles without
        // null checks.
        return notification == null ? "" : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void queuedPlaylistsEndOneAfterTheOtherAsMp4FilesInThePathFolder() throws Exception {
        // A 100 ms delay per segment keeps each download running long enough for its progress
        // title to be sampled.
        server.delayMs = 100;
        database.save(new DownloadItem(null, server.url("master.m3u8"), "Primero", -1, 0));
        database.save(new DownloadItem(null, server.url("v/out.m3u8"), "Segundo", -1, 0));
        startService();
        final boolean[] sawPercent = {false};
        // The condition checks on every poll that at most one row is in state 1 or 2. It also
        // samples the progress title each pass so a passing value isn't missed. It ends once the
        // queue is empty, the completion title shows and the service has stopped itself.
        waitFor("both downloads", () -> {
            int active = 0;
            for (DownloadItem item : database.getAll())
                if (item.state == 1 || item.state == 2)
                    active++;
            assertTrue("one download at a time", active <= 1);
            // Matches a title such as "Descargando 37.5 % 120 KB/s": a one-decimal percentage with
            // either decimal separator, then a rate per second.
            sawPercent[0] |= notificationTitle(1255).matches("Descargando \\d+[.,]\\d % .*/s");
            return database.getAll().isEmpty() && "Descarga Completa".equals(notificationTitle(17259))
                    && shadowOf(service.get()).isStoppedBySelf();
        });
        assertTrue(sawPercent[0]);
        // Each row becomes title.mp4 in the path folder with the full four seconds, and the
        // engine's m3u8 working folder under external files is left empty.
        assertEquals("00:00:04", duration(new File(saveFolder, "Primero.mp4")));
        assertEquals("00:00:04", duration(new File(saveFolder, "Segundo.mp4")));
        assertEquals(0, new File(app.getExternalFilesDir(null), "m3u8").list().length);
    }

    @Test
    public void pauseKeepsFinishedSegmentsResumeSkipsThemAndCancelDeletesTheFolder() throws Exception {
        engine.setOnM3U8DownloadListener(recorder);
        // At 300 ms per segment there is time to pause after the first segment lands and before
        // the last one is requested.
        server.delayMs = 300;
        String url = server.url("master.m3u8");
        engine.download(url);
        // The engine saves segment i as i.ts in the task folder, so 0.ts appearing means one
        // segment is complete.
        waitFor("first segment", () -> new File(engine.taskDir(url), "0.ts").exists());
        engine.pause(url);
        waitFor("pause", () -> events.contains("pause " + url));
        assertEquals(5, engine.getTask(url).getState());
        assertFalse(engine.isRunning());
        // Hit counts and saved files are copied at pause time; the resumed download is judged
        // against them.
        Map<String, Integer> atPause = new HashMap<>(server.hits);
        List<String> saved = Arrays.asList(engine.taskDir(url).list());
        assertFalse("only the segment in flight is asked for", atPause.containsKey("/v/out3.ts"));

        engine.download(url);
        waitFor("success", () -> events.contains("success " + url));
        // A segment is fetched once more only if it wasn't saved. For example, out0 hit once with
        // 0.ts saved expects 1; out1 hit once but cut off by the pause expects 2; out3 never hit
        // expects 1.
        for (int i = 0; i < 4; i++) {
            String segment = "/v/out" + i + ".ts";
            int expected = atPause.getOrDefault(segment, 0) + (saved.contains(i + ".ts") ? 0 : 1);
            assertEquals(segment, Integer.valueOf(expected), server.hits.get(segment));
        }
        // The engine's local playlist refers to saved segments by absolute path, checked here for
        // the last one.
        String local = new String(Files.readAllBytes(new File(engine.getM3U8Path(url)).toPath()));
        assertTrue(local, local.contains(new File(engine.taskDir(url), "3.ts").getAbsolutePath()));

        List<String> steps = new ArrayList<>();
        engine.cancelAndDelete(url, new OnDeleteTaskListener() {
            void record(String step) {
                assertTrue(step, Looper.myLooper() == Looper.getMainLooper());
                steps.add(step);
            }

            public void onStart() { record("start"); }

            public void onSuccess() { record("success"); }

            public void onFail() { record("fail"); }

            public void onError(Throwable th) { record("error"); }
        });
        // Waits for any two steps rather than for success, so a wrong second step fails the next
        // assertion instead of timing out.
        waitFor("delete", () -> steps.size() == 2);
        assertEquals(List.of("start", "success"), steps);
        assertFalse(engine.taskDir(url).exists());
    }

    @Test
    public void aDownloadAskedForWhileAnotherRunsIsPendingUntilItEnds() throws Exception {
        engine.setOnM3U8DownloadListener(recorder);
        server.delayMs = 50;
        String first = server.url("master.m3u8"), second = server.url("v/out.m3u8");
        engine.download(first);
        engine.download(second);
        // Asked for while the first task is active, the second is set to -1 at once, before any
        // callback runs.
        assertEquals(-1, engine.getTask(second).getState());
        waitFor("both", () -> events.contains("success " + second));
        // The second task only prepares after the first succeeds, so the engine runs one task at a
        // time and holds the rest as pending.
        assertEquals(List.of("prepare " + first, "pending " + second, "success " + first, "prepare " + second,
                "success " + second), events);
    }

    @Test
    public void aMissingPlaylistIsAnErrorAndAFullDiskIsNoSpace() throws Exception {
        // There is no missing.m3u8 on the server, so the playlist request gets a 404; the row ends
        // in state 4 with the error notification.
        database.save(new DownloadItem(null, server.url("missing.m3u8"), "Nada", -1, 0));
        startService();
        waitFor("error", () -> database.getAll().get(0).state == 4);
        assertEquals("Error en descarga", notificationTitle(17259));

        engine.setOnM3U8DownloadListener(recorder);
        String url = server.url("v/out.m3u8");
        engine.taskDir(url).mkdirs();
        // 0.ts.tmp is made a link to /dev/full before the download starts, so writing the first
        // segment fails for lack of space; the task then reports an error and state 6.
        Files.createSymbolicLink(new File(engine.taskDir(url), "0.ts.tmp").toPath(), new File("/dev/full").toPath());
        engine.download(url);
        waitFor("no space", () -> events.contains("error " + url));
        assertEquals(6, engine.getTask(url).getState());
    }

    @Test
    public void aFailedConversionDeletesTheRowAndQuotedArgumentsStayWhole() throws Exception {
        database.save(new DownloadItem(null, server.url("v/out.m3u8"), "Roto", 8, 0));
        startService();
        DownloadService downloadService = service.get();
        // The row is handed to transcodeManager by hand, so the FfmpegRunnable run below reports
        // on it.
        downloadService.transcodeManager.item = database.getAll().get(0);
        // ffmpeg's error names the input on a line longer than the 4000 characters logged at once
        File input = new File(saveFolder, "no such 'file'" + "a".repeat(5000) + ".m3u8");
        // The arguments use double and single quotes around paths that contain spaces and quotes,
        // plus a doubled space. If splitting broke the input path apart, ffmpeg's output would not
        // name it whole.
        new FfmpegRunnable(downloadService.transcodeManager, "-i \"" + input + "\"  -c copy '" + saveFolder + "/a b.mp4'").run();
        waitFor("failure", () -> database.getAll().isEmpty());
        assertEquals("Error al convertir", notificationTitle(17259));
        // The check reads ffmpeg's stored output rather than the log, so the whole path must
        // appear there in one piece.
        String output = Config.getNativeLastCommandOutput();
        assertTrue(output, output.contains(input.getPath()));

        // A save that fails on a full disk keeps the converted file and deletes the row
        database.save(new DownloadItem(null, server.url("v/out.m3u8"), "Lleno", 7, 0));
        downloadService.transcodeManager.item = database.getAll().get(0);
        downloadService.transcodeManager.fileName = "Lleno";
        File converted = new File(saveFolder, "convertido.mp4");
        Files.write(converted.toPath(), new byte[10]);
        downloadService.transcodeManager.tempPath = converted.getPath();
        Files.createSymbolicLink(new File(saveFolder, "Lleno.mp4").toPath(), new File("/dev/full").toPath());
        // -version succeeds without touching files, so only the save to Lleno.mp4 through the
        // /dev/full link can fail.
        new FfmpegRunnable(downloadService.transcodeManager, "-version").run();
        waitFor("save failure", () -> database.getAll().isEmpty());
        assertEquals("Error al guardar", notificationTitle(17259));
        assertTrue(converted.exists());
    }

    @Test
    public void localFileServerAnswersFilesFoldersAndMissingPathsOfTheStorageOnly() throws Exception {
        startService();
        // The service's local server on port 1122 takes the request path as a file path.
        File storage = Environment.getExternalStorageDirectory(), outside = new File(hls(), "master.m3u8");
        File playlist = new File(storage, "master.m3u8");
        Files.copy(outside.toPath(), playlist.toPath());
        new File(storage, "v").mkdirs();
        // A file comes back byte for byte; a folder comes back as an HTML listing whose subfolder
        // links end in "/".
        assertEquals(new String(Files.readAllBytes(playlist.toPath())), get("http://127.0.0.1:1122" + playlist));
        String listing = get("http://127.0.0.1:1122" + storage);
        assertTrue(listing, listing.contains(">master.m3u8</a>") && listing.contains(">v/</a>"));
        // A missing path answers "File not exist" followed by the decoded path with < and >
        // escaped. An existing file outside the external storage directory gets the same answer.
        assertEquals("File not exist/nada/&lt;aqui&gt;", get("http://127.0.0.1:1122/nada/%3Caqui%3E"));
        assertEquals("File not exist" + outside, get("http://127.0.0.1:1122" + outside));
    }
}
