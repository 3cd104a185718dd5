/*
 * Shared helpers for the Robolectric tests. hls builds a short HLS stream once per JVM with the
 * bundled ffmpeg binary. Server serves that folder over loopback HTTP, with a per-path hit count
 * and an adjustable delay on segments. waitFor pumps the main looper until a condition holds.
 * Tests usually call hls(), start a Server on it, point a download at server.url(...), and then
 * waitFor the outcome, since main-looper callbacks only run while waitFor idles the looper.
 */
package com.cyvazo.zeusdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Test helpers: an HLS stream made with ffmpeg, a loopback HTTP server, and waiting on the main looper. */
public class TestSupport {
    /**
     * Cached stream folder, null until the first hls() call; it is reused by every later call and
     * never deleted.
     */
    public static File hls;

    /** master.m3u8 naming v/out.m3u8, a media playlist of four one-second segments v/out0.ts .. v/out3.ts */
    public static synchronized File hls() throws Exception {
        // Together with synchronized, this null check makes ffmpeg run only once even if tests ask
        // for the stream concurrently.
        if (hls == null) {
            File dir = Files.createTempDirectory("hls").toFile();
            File media = new File(dir, "v");
            media.mkdirs();
            // Four seconds of test video at 10 fps with a keyframe every 10 frames, so -hls_time 1
            // can cut one-second segments; -hls_list_size 0 keeps all of them in out.m3u8.
            ffmpeg(media, "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10",
                    "-f", "lavfi", "-i", "sine=duration=4", "-c:v", "libopenh264", "-g", "10", "-c:a", "aac",
                    "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "out.m3u8");
            // The master lists two variants. The 200000 one points at the real playlist;
            // other.m3u8 is never created, so fetching it gets a 404 from Server.
            Files.writeString(new File(dir, "master.m3u8").toPath(),
                    "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nv/out.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nother.m3u8\n");
            hls = dir;
        }
        return hls;
    }

    public static String ffmpeg(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Loader.load extracts the ffmpeg executable packaged with bytedeco and returns its path;
        // -nostdin keeps ffmpeg from reading the console.
        command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
        command.add("-nostdin");
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout and read to the end before waitFor, so the process can't
        // stall on a full pipe. The caller gets the combined text, not the exit code.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /** The duration ffmpeg reads from a media file, such as "00:00:04" */
    public static String duration(File file) throws Exception {
        // Given only -i, ffmpeg prints the stream info. The eight characters after "Duration: "
        // are HH:MM:SS, so "Duration: 00:00:04.00," gives "00:00:04". Without the marker, the
        // whole output is returned so a failed assertion shows why.
        String output = ffmpeg(file.getParentFile(), "-i", file.getPath());
        int at = output.indexOf("Duration: ");
        return at < 0 ? output : output.substring(at + 10, at + 18);
    }

    /** Runs the main looper, with its clock moving, until done holds (60 s at most). */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each pass gives worker threads 10 ms of real time, then advances the looper clock by 100
        // ms so delayed messages fire. The deadline uses the wall clock, so the loop gives up
        // after about 60 real seconds whatever the fake clock shows.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** GET that returns the body whatever the status */
    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Status 400 and above puts the body on the error stream; reading it the same way lets
        // tests assert on 404 texts.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Serves a folder's files on 127.0.0.1, counting requests; .ts answers wait delayMs. */
    public static class Server implements HttpHandler {
        public final HttpServer http;
        public final File root;
        /**
         * volatile so a test can change the delay while handler threads read it.
         */
        public volatile int delayMs;
        /**
         * Request count per URI path, such as "/v/out0.ts"; handler threads update it
         * concurrently.
         */
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();

        public Server(File root) throws Exception {
            this.root = root;
            // Port 0 takes any free port, which url() reads back. The cached pool lets a delayed
            // .ts answer run without holding up other requests.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + path;
        }

        @Override
        public void handle(HttpExchange exchange) {
            try {
                String path = exchange.getRequestURI().getPath();
                // The count goes up before the delay, so a segment request still in flight when a
                // download pauses is already counted.
                hits.merge(path, 1, Integer::sum);
                if (path.endsWith(".ts"))
                    Thread.sleep(delayMs);
                // The path is resolved under root; anything that isn't a regular file, folders
                // included, gets a 404 with the body "missing".
                File file = new File(root, path);
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "missing".getBytes();
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // Any failure, such as an interrupted sleep or a client that has gone away, ends
                // the exchange without further response.
                exchange.close();
            }
        }
    }
}
