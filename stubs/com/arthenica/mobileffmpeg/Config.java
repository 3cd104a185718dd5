// Stand-in for mobile-ffmpeg's Config (not served): runs the ffmpeg executable that org.bytedeco:ffmpeg
// ships for this machine, returns its exit code and keeps its output.
package com.arthenica.mobileffmpeg;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {
    private static String lastCommandOutput;

    /**
     * Runs ffmpeg as a separate process here, unlike mobile-ffmpeg, which runs it inside the app
     * through JNI.
     */
    public static int nativeFFmpegExecute(String[] arguments) {
        try {
            List<String> command = new ArrayList<>();
            command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
            command.addAll(Arrays.asList(arguments));
            // No terminal: ffmpeg reads "no" where it would ask before overwriting
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            lastCommandOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor();
        } catch (Exception e) {
            lastCommandOutput = e.toString();
            return 1;
        }
    }

    public static String getNativeLastCommandOutput() {
        return lastCommandOutput;
    }
}
