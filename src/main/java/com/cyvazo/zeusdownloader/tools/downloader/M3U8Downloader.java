/*
 * Runs one HLS download at a time. download() starts a task on its own thread or queues it.
 * runTask reads the playlist, fetches segments in a pool and writes local.m3u8. finish() then
 * reports on the main thread and starts the next queued task. Tasks are kept per URL, and current
 * and pending are changed under the instance lock. Stopping is cooperative: the stopped flag is
 * checked between reads and the task ends as paused. Files go under saveDir in a folder named by
 * the URL's MD5, so the same URL resumes into the same folder.
 */
package com.cyvazo.zeusdownloader.tools.downloader;

import android.os.Handler;
import android.os.Looper;

import app.download.Utils;

import com.cyvazo.zeusdownloader.tools.downloader.bean.M3U8Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads HLS playlists, one task at a time, into <saveDir>/<md5 of url>/ as numbered .ts segments
 * and a local.m3u8 that names them. A task's url is its id. Listener calls come on the main thread.
 */
public class M3U8Downloader {
    public static M3U8Downloader instance;

    /**
     * Bound to the main looper, so posted listener calls run on the main thread whichever thread
     * posts them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One task per URL, created by getTask on first use and dropped only by cancelAndDelete.
     */
    public final Map<String, M3U8Task> tasks = new HashMap<>();
    /**
     * FIFO of tasks waiting for current to end. finish polls its head.
     */
    public final LinkedList<M3U8Task> pending = new LinkedList<>();
    /**
     * Null means nothing runs. It is cleared only in finish's posted runnable, on the main thread.
     */
    public volatile M3U8Task current;
    /**
     * An empty default, so events can be posted before any listener is set.
     */
    public OnM3U8DownloadListener listener = new OnM3U8DownloadListener() {};

    public static synchronized M3U8Downloader getInstance() {
        if (instance == null)
            instance = new M3U8Downloader();
        return instance;
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isRunning() {
        return current != null;
    }

    public synchronized boolean isCurrentTask(String url) {
        return current != null && current.getUrl().equals(url);
    }

    /**
     * The same URL always gives the same object, so state and the stopped flag are shared by
     * download, stop and cancelAndDelete.
     */
    public synchronized M3U8Task getTask(String url) {
        M3U8Task task = tasks.get(url);
        if (task == null) {
            task = new M3U8Task(url);
            tasks.put(url, task);
        }
        return task;
    }

    public String getM3U8Path(String url) {
        // Where runTask writes the local playlist. The file exists only after a run that finished
        // without being stopped.
        return new File(taskDir(url), "local.m3u8").getPath();
    }

    public File taskDir(String url) {
        // The folder name is the 32-character MD5 hex of the URL, so any URL gives a valid name
        // and a repeat of the URL reuses its segments.
        return new File(M3U8DownloaderConfig.config.saveDir, md5(url));
    }

    /** Starts the task, or makes it pending while another one runs. */
    public synchronized void download(String url) {
        final M3U8Task task = getTask(url);
        // A task that is running or waiting is left as it is, so a second call does not queue it
        // twice.
        if (task == current || pending.contains(task))
            return;
        // Clears an earlier stop, so a paused task can be started again.
        task.stopped = false;
        // Only one task runs at a time. Others wait in pending and get onDownloadPending.
        if (current != null) {
            task.state = M3U8Task.PENDING;
            pending.add(task);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadPending(task);
                }
            });
            return;
        }
        // Set under the lock before the thread starts, so a concurrent download call sees it and
        // queues instead.
        current = task;
        task.state = M3U8Task.PREPARE;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadPrepare(task);
            }
        });
        // The thread is kept on the task so cancelAndDelete can join it before deleting the
        // folder.
        task.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
        task.thread.start();
    }

    public void pause(String url) {
        stop(getTask(url));
    }

    /** Stops the task; a running one ends through onDownloadPause, a pending one is paused at once. */
    public synchronized void stop(final M3U8Task task) {
        // A running task reads this flag in fetch and fetchSegments, then ends through finish. A
        // task that is neither running nor pending just keeps the flag until download clears it.
        task.stopped = true;
        // remove is true only for a waiting task. Such a task has no thread that would report the
        // pause, so it is paused here.
        if (pending.remove(task)) {
            task.state = M3U8Task.PAUSE;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadPause(task);
                }
            });
        }
    }

    /**
     * onStart is posted first. The task is then stopped, its thread joined and its folder deleted,
     * and the outcome is posted to the main thread.
     */
    public void cancelAndDelete(final String url, final OnDeleteTaskListener deleteListener) {
        final M3U8Task task = getTask(url);
        post(new Runnable() {
            @Override
            public void run() {
                deleteListener.onStart();
            }
        });
        stop(task);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Joining first ensures no segment write lands in the folder after it is
                    // deleted. The thread field is never cleared, so for a finished task join
                    // returns at once.
                    Thread running = task.thread;
                    if (running != null)
                        running.join();
                    File dir = taskDir(url);
                    Utils.deleteDirectory(dir);
                    // Success is judged by whether the folder is gone, not by deleteDirectory's
                    // result, so a folder that was never created also counts.
                    final boolean deleted = !dir.exists();
                    synchronized (M3U8Downloader.this) {
                        // Taken under the lock because the other methods use tasks there. A later
                        // getTask builds a fresh task.
                        tasks.remove(url);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (deleted)
                                deleteListener.onSuccess();
                            else
                                deleteListener.onFail();
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            deleteListener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs on the task's own thread. Every outcome, including a stop, ends in finish.
     */
    public void runTask(final M3U8Task task) {
        Throwable error = null;
        try {
            File dir = taskDir(task.getUrl());
            dir.mkdirs();
            List<String> lines = new ArrayList<>();
            // lines keeps the media playlist's tags and URIs in order, for the rewrite below.
            List<URL> segments = readPlaylist(new URL(task.getUrl()), lines);
            task.state = M3U8Task.DOWNLOADING;
            fetchSegments(task, dir, segments);
            // A stopped run writes no local.m3u8, so the file's presence marks a complete
            // download.
            if (!task.stopped) {
                Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "local.m3u8")), StandardCharsets.UTF_8);
                int index = 0;
                for (String line : lines)
                    writer.write((line.startsWith("#") ? line : new File(dir, (index++) + ".ts").getAbsolutePath()) + "\n");
                writer.close();
            }
        } catch (Throwable e) {
            error = e;
        }
        finish(task, error);
    }

    /** Ends the run on the main thread, then starts the next pending task. */
    public void finish(final M3U8Task task, final Throwable error) {
        // A stop takes precedence over any error, so an exception raised while stopping still
        // reports a pause.
        if (task.stopped)
            task.state = M3U8Task.PAUSE;
        else if (error == null)
            task.state = M3U8Task.SUCCESS;
        else
            task.state = String.valueOf(error.getMessage()).contains("No space") ? M3U8Task.NO_SPACE : M3U8Task.ERROR;
        // current is cleared and the next task taken on the main thread after the state is set.
        // Listeners therefore see the final state, and the next download finds no current.
        post(new Runnable() {
            @Override
            public void run() {
                M3U8Task next;
                synchronized (M3U8Downloader.this) {
                    current = null;
                    next = pending.poll();
                }
                if (task.state == M3U8Task.PAUSE)
                    listener.onDownloadPause(task);
                else if (task.state == M3U8Task.SUCCESS)
                    listener.onDownloadSuccess(task);
                else
                    listener.onDownloadError(task, error);
                // Restarting through download clears the next task's stopped flag and posts
                // onDownloadPrepare as usual.
                if (next != null)
                    download(next.getUrl());
            }
        });
    }

    /**
     * Reads a playlist into lines (tags and segment uris), following a master playlist to its first
     * variant, and returns the segments' absolute URLs.
     */
    public List<URL> readPlaylist(URL url, List<String> lines) throws IOException {
        List<URL> segments = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), StandardCharsets.UTF_8));
        try {
            String line;
            // Set by #EXT-X-STREAM-INF: the next URI line names a variant playlist, not a segment.
            boolean variant = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (!line.startsWith("#")) {
                    if (variant) {
                        lines.clear();
                        return readPlaylist(new URL(url, line), lines);
                    }
                    segments.add(new URL(url, line));
                }
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        // An empty media playlist is an error, so a task never succeeds having fetched nothing.
        if (segments.isEmpty())
            throw new IOException("No segments in " + url);
        return segments;
    }

    /** Downloads the segments with threadCount threads, skipping those already complete. */
    public void fetchSegments(final M3U8Task task, final File dir, final List<URL> segments) throws Exception {
        final int total = segments.size();
        final AtomicInteger done = new AtomicInteger();
        final AtomicLong bytes = new AtomicLong();
        final long start = System.currentTimeMillis();
        // Uses at least one thread, even if threadCount is zero or negative.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, M3U8DownloaderConfig.config.threadCount));
        List<Future<?>> results = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            final int index = i;
            results.add(pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Segment i is always stored as i.ts, matching runTask's rewrite. Only
                    // complete files ever get that name, so one from an earlier run is counted
                    // without fetching, which is how a paused task resumes.
                    File file = new File(dir, index + ".ts");
                    long size = file.length();
                    if (!file.exists() && !task.stopped)
                        size = fetch(task, segments.get(index), file, bytes);
                    // Checked again after fetch because fetch returns early on a stop, and a
                    // stopped segment must not count as done.
                    if (task.stopped)
                        return null;
                    // The done count includes reused files, and it drives progress: 3 of 12 gives
                    // 0.25.
                    final int current = done.incrementAndGet();
                    final long itemSize = size;
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    // Counts only bytes fetched in this run, over the milliseconds since start,
                    // times 1000 per second. For example, 2,000,000 bytes after 4000 ms gives
                    // 500,000 B/s. elapsed is at least 1, so there is no division by zero.
                    task.speed = bytes.get() * 1000 / elapsed;
                    task.progress = (float) current / total;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadItem(task, itemSize, total, current);
                            listener.onDownloadProgress(task);
                        }
                    });
                    return null;
                }
            }));
        }
        // shutdown lets the queued segments still run, and their futures are then awaited in
        // order.
        pool.shutdown();
        try {
            for (Future<?> result : results) {
                try {
                    result.get();
                } catch (ExecutionException e) {
                    // Rethrows the segment's own exception, unwrapped, so finish sees its message,
                    // such as an HTTP status or "No space".
                    throw (Exception) e.getCause();
                }
            }
        } finally {
            // Interrupts segments still running when an earlier one failed. It changes nothing
            // after a normal end.
            pool.shutdownNow();
        }
    }

    /** Writes one segment to file through a .tmp file, so that only complete segments stand. */
    public long fetch(M3U8Task task, URL url, File file, AtomicLong bytes) throws IOException {
        // Data goes to i.ts.tmp and only a full read is renamed to i.ts, so a cut-off fetch leaves
        // nothing that fetchSegments would take as done.
        File temp = new File(file.getPath() + ".tmp");
        InputStream in = open(url);
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            int length;
            // The flag is checked before each read of up to 8192 bytes, so a stop takes effect
            // within one buffer. read gives -1 at the end.
            while (!task.stopped && (length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
                // Shared across all segment threads of the task, for its speed.
                bytes.addAndGet(length);
            }
        } finally {
            out.close();
            in.close();
        }
        // Returns 0 when stopped or when the rename fails, and the .tmp file is left for the next
        // run to overwrite.
        if (task.stopped || !temp.renameTo(file))
            return 0;
        return file.length();
    }

    public InputStream open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(M3U8DownloaderConfig.config.connTimeout);
        connection.setReadTimeout(M3U8DownloaderConfig.config.readTimeout);
        // Status 400 and above becomes an IOException naming the status and URL, which finish
        // passes to onDownloadError.
        if (connection.getResponseCode() >= 400)
            throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
        return connection.getInputStream();
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes: two digits per byte, 32 characters in all. MD5
     * is required on every Java platform, so the catch only wraps an unexpected failure.
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
