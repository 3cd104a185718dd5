/*
 * Serves device files over HTTP on port 1122, treating the request path as an absolute file path.
 * A file under external storage is streamed back with a MIME type chosen from its path. A folder
 * is answered with an HTML listing whose links point back into this server, and anything else gets
 * a not-found page.
 */
package app.download;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;

public class LocalFileServer extends NanoHTTPD
{
    /**
     * The address is built from the device IP so that links work from other machines on the
     * network; the port has to match the one passed to super.
     */
    public String baseUrl = "http://" + Utils.getIPAddress(true) + ":1122";
    public LocalFileServer()
    {
        super(1122);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = String.valueOf(session.getUri());
        // Example: a request for /storage/emulated/0/Movies maps straight to that folder on the
        // device.
        File file = new File(path);

        // isInsideStorage resolves the path canonically, so a path with ".." segments is judged by
        // where it really points.
        if(file.exists() && isInsideStorage(file))
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // Directories cannot be opened as streams, so they are answered with a listing
                try {
                    e.printStackTrace();

                    StringBuilder response = new StringBuilder("<html>\n<body>\n<ul>");

                    File[] files = file.listFiles();
                    ArrayList<File> filesList = new ArrayList<>();

                    // Folders are listed before plain files; within each group, the order is
                    // whatever listFiles returns.
                    if (files.length > 0) {
                        filesList = new ArrayList<>();
                        ArrayList<File> folders = new ArrayList<>();
                        ArrayList<File> otherFiles = new ArrayList<>();
                        for(File f : files)
                        {
                            if(f.isDirectory())
                                folders.add(f);
                            else
                                otherFiles.add(f);
                        }
                        filesList.addAll(folders);
                        filesList.addAll(otherFiles);
                    }

                    // Builds the parent by dropping the last segment. Example:
                    // /storage/emulated/0/Movies splits into "", storage, emulated, 0, Movies; the
                    // empty first segment adds an extra slash, giving //storage/emulated/0.
                    String previousPath = file.getAbsolutePath();
                    String[] separated = previousPath.split("/");
                    previousPath = "";
                    for(int i = 0; i < separated.length -1; i++)
                        previousPath += "/" + separated[i];

                    response.append("<li>\n");
                    // The first entry always links to the parent folder, even at the top of
                    // storage, where the storage check turns that parent into a not-found page.
                    response.append("<a href=\"" + TextUtils.htmlEncode(baseUrl + previousPath) + "\">.../</a>\n");
                    response.append("</li>\n");

                    for (File f : filesList) {

                        response.append("<li>\n");
                        // Names and links go through htmlEncode, so characters such as < or & in
                        // file names do not break the markup.
                        if (f.isDirectory())
                            response.append("<a href=\"").append(TextUtils.htmlEncode(baseUrl + f.getAbsolutePath())).append("\">").append(TextUtils.htmlEncode(f.getName())).append("/</a>\n");
                        else
                            response.append("<a href=\"").append(TextUtils.htmlEncode(baseUrl + f.getAbsolutePath())).append("\">").append(TextUtils.htmlEncode(f.getName())).append("</a>\n");
                        response.append("</li>\n");
                    }

                    response.append("</ul>\n").append(TextUtils.htmlEncode(path)).append("\n</body>\n</html>");

                    return newFixedLengthResponse(Response.Status.OK, "text/html", response.toString());
                }
                 catch(Exception ex)
                {
                    e.printStackTrace();
                    // The fallback page links to the root of external storage, the only tree this
                    // server answers for.
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<html><a href=\"" + baseUrl + Environment.getExternalStorageDirectory() + "\">Inicio</a></html>");
                }
            }

            String contentType = null;
            // HLS playlists get their type here rather than through getMimeTypeForFile; the check
            // matches .m3u8 anywhere in the path.
            if(path.contains(".m3u8"))
                contentType = "video/x-mpegURL";
            else
                contentType = getMimeTypeForFile(path);

            return newChunkedResponse(Response.Status.OK, contentType, fis);
        } else
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "File not exist"  + TextUtils.htmlEncode(path));
    }

    // Only the external storage, the folder that "Inicio" links to, is served
    public static boolean isInsideStorage(File file)
    {
        try {
            // Appending the separator to both sides keeps a sibling such as /storage/emulated/0x
            // from matching the root /storage/emulated/0, while the root itself still matches.
            String root = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
            return (file.getCanonicalPath() + File.separator).startsWith(root);
        } catch (IOException e) {
            // A path that cannot be resolved is refused.
            return false;
        }
    }
}
