/*
 * Runs one FFmpeg command on the calling thread, then finishes the download on the service's
 * handler. run splits the command string into arguments while honouring quotes, passes them to the
 * native executor, and posts the result handling. On success, the segment folder is removed and
 * the temporary output is saved through the Downloader. On failure, the record is deleted, an
 * error notification is shown and the captured output is logged. The Downloader's context has to
 * be a DownloadService, since both branches cast it.
 */
package app.download;

import android.os.Build;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.cyvazo.zeusdownloader.tools.DownloadService;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FfmpegRunnable implements Runnable
{
    public final Downloader downloader;
    public final String command;
    public FfmpegRunnable(Downloader downloader, String command)
    {
        this.downloader = downloader;
        this.command = command;
    }
    @Override
    public void run()
    {
        String command = this.command;

        // Splits the way a shell does: spaces separate words outside quotes, quote marks are
        // dropped, and text inside either kind of quote keeps its spaces. Example: -i "a b.ts"
        // out.mp4 gives three tokens: -i, a b.ts and out.mp4.
        List<String> tokens = new ArrayList<>();

        StringBuilder currentWord = new StringBuilder();

        boolean insideSimpleQuotes = false;
        boolean insideDoubleQuotes = false;

        for(int i = 0; i < command.length(); i++)
        {
            // A quote preceded by a backslash counts as an ordinary character; the backslash
            // itself also stays in the token, because it was appended as a plain character.
            Character previousChar = null;
            if(i > 0)
                previousChar = command.charAt(i - 1);

            char currentChar = command.charAt(i);
            if(currentChar == ' ' && (!insideSimpleQuotes && !insideDoubleQuotes))
            {
                if(currentWord.length() > 0)
                {
                    tokens.add(currentWord.toString());
                    currentWord = new StringBuilder();
                }
            }else if((currentChar == '\'') && (previousChar == null || previousChar != '\\'))
            {
                if(insideSimpleQuotes)
                    insideSimpleQuotes = false;
                else if(!insideDoubleQuotes)
                    insideSimpleQuotes = true;
                else
                    currentWord.append(currentChar);
            } else if(currentChar == '"' && (previousChar == null || previousChar != '\\'))
            {
                if(insideDoubleQuotes)
                    insideDoubleQuotes = false;
                else if(!insideSimpleQuotes)
                    insideDoubleQuotes = true;
                else
                    currentWord.append(currentChar);
            }
            else
                currentWord.append(currentChar);
        }

        // Flushes the last word, since the loop only emits a word when it meets a space.
        if(currentWord.length() > 0)
            tokens.add(currentWord.toString());

        // Blocks until FFmpeg exits; in the mobile-ffmpeg library, 0 means success and 255 means
        // cancellation.
        final int returnCode = Config.nativeFFmpegExecute(tokens.toArray(new String[0]));

        ((DownloadService)downloader.context).postOnHandler(new Runnable() {
            @Override
            public void run() {
                // Everything below runs on the service's handler, after the native call has
                // returned.
                if (returnCode == 0)
                {
                    Log.i("mobile-ffmpeg", "Command execution completed successfully.");
                    downloader.callback.onStatus(downloader.item, "Processing");
                    // The parent folder of the M3U8 path holds the downloaded segments, which are
                    // no longer needed once conversion has succeeded.
                    File file = new File(M3U8Downloader.getInstance().getM3U8Path(downloader.item.url));
                    Log.d("DOWNLOAD_TAG", file.getAbsolutePath());
                    Utils.deleteDirectory(file.getParentFile());

                    // A savePath starting with "content:" is a document-tree URI and is written
                    // through the storage access framework; any other value is treated as a file
                    // system folder.
                    boolean isDocumentFile = downloader.savePath.startsWith("content:");
                    try {

                        if(isDocumentFile)
                        {
                            // Below KitKat a content: path is not saved at all and no callback
                            // fires.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                downloader.saveToDocumentTree();
                        }
                        else
                            downloader.saveToFile();
                    }catch(IOException e)
                    {
                        e.printStackTrace();
                        // A save failure drops the database record and replaces the completed
                        // notification with an error one, reusing completedId.
                        DownloadService service = (DownloadService) downloader.context;
                        service.database.deleteById(downloader.item.downloadId);
                        service.notifier.notify(service.completedId, service.buildNotification(downloader.item, "Error al guardar"));
                    }
                } else if (returnCode == 255)
                    Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
                else {
                    Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
                    System.out.println("=======================Failed===========================");
                    File file = new File(M3U8Downloader.getInstance().getM3U8Path(downloader.item.url));
                    Log.d("DOWNLOAD_TAG", file.getAbsolutePath());
                    Utils.deleteDirectory(file.getParentFile());

                    DownloadService service = (DownloadService) downloader.context;
                    service.database.deleteById(downloader.item.downloadId);
                    service.notifier.notify(service.completedId, service.buildNotification(downloader.item, "Error al convertir"));

                    // The captured output can exceed one log entry, so the loop below prints it in
                    // pieces; carriage returns become newlines first so that progress lines split
                    // cleanly.
                    String output = Config.getNativeLastCommandOutput();
                    if (output != null) {
                        output = output.replace('\r', '\n');
                    }
                    final int MAX_LENGTH = 4000;
                    if (output != null) {
                        do {
                            if (output.length() <= MAX_LENGTH) {
                                Log.println(Log.INFO, "mobile-ffmpeg", output);
                                output = "";
                            } else {
                                // Each piece ends at the last newline within the first 4000
                                // characters, and that newline is skipped. Example: for 5000
                                // characters with the last early newline at index 3000, characters
                                // 0 to 2999 are logged, then the loop continues from 3001 with
                                // 1999 left, which fits in one final entry.
                                int splitIndex = output.substring(0, MAX_LENGTH).lastIndexOf('\n');
                                if (splitIndex < 0) {
                                    // NO NEW LINE CHARACTER. SPLIT AT MAX LENGTH
                                    Log.println(Log.INFO, "mobile-ffmpeg", output.substring(0, MAX_LENGTH));
                                    output = output.substring(MAX_LENGTH);
                                } else {
                                    Log.println(Log.INFO, "mobile-ffmpeg", output.substring(0, splitIndex));
                                    output = output.substring(splitIndex + 1);
                                }
                            }
                        } while (output.length() > 0);
                    }
                }
            }
        });
    }
}
