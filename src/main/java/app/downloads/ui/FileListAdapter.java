/*
 * Shows downloaded video files as cards with name, size, duration, thumbnail and a storage icon,
 * and carries out the open, share and delete actions their listeners request. Binding reads size
 * and duration from the file; if either fails, the file goes to ErrorReportRunnable for a refresh
 * through the DownloadHost. Delete and share first try the plain File or the app's FileProvider.
 * For files the app cannot reach that way, they walk the storage tree URI saved as "path" in the
 * Settings preferences. Deleted or vanished files are removed from the files list, and the whole
 * list is redrawn.
 */
package app.downloads.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.DownloadHost;
import app.download.MediaScanner;
import app.download.SettingsHolder;

import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.cyvazo.zeusdownloader.R;
import com.cyvazo.zeusdownloader.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * At most two decimals with trailing zeros dropped, so 1.5 prints as "1.5" and 2.0 as "2".
     */
    public static final DecimalFormat sizeFormat = new DecimalFormat("#.##");

    /**
     * Gives ErrorReportRunnable the handler it posts refreshes to.
     */
    public DownloadHost  host;

    /**
     * Backing list shared with FileOpenListener; entries are removed in place, followed by
     * notifyDataSetChanged.
     */
    public ArrayList<File> files;
    public FileListAdapter(ArrayList<File> files, DownloadHost host) {
        this.files = files;
        this.host = host;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.files_item_raw, viewGroup, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        FileViewHolder holder = (FileViewHolder) viewHolder;
        File    file = this.files.get(i);
        Context context = holder.itemView.getContext();
        try {
            String  title;
            // A file the app cannot write gets the SD card icon; writable files clear the icon so
            // a recycled row does not keep it.
            if (!file.canWrite())
                holder.storageIcon.setImageResource(R.drawable.ic_sd_card_black_24dp);
            else
                holder.storageIcon.setImageDrawable(null);
            new MediaScanner(context, file);
            title = file.getName();
            // Only the ".mp4" text is stripped, wherever it appears, so "clip.mp4" shows as
            // "clip".
            String  formattedTitle = title.replace(".mp4", "");
            // The title and click listeners are this file's before anything can throw, so a recycled
            // row never acts on the previous file.
            holder.titleView.setText(formattedTitle);
            holder.cardView.setOnClickListener(new FileOpenListener(this, file, context, i));
            holder.optionsButton.setOnClickListener(new FileMenuListener(this, context, holder, file));
            // formatSize throws for anything that is not a file. getDuration throws when no
            // duration can be read. In either case the catch below skips setting this row's size,
            // duration and thumbnail.
            String  size = formatSize(file);
            String  duration = getDuration(file, context);
            holder.sizeView.setText(size);
            holder.durationView.setText(duration);
            // Glide loads a bitmap from the file URI into the thumbnail, replacing whatever the
            // recycled view showed.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
            requestBuilder.load(Uri.fromFile(file));
            requestBuilder.into(holder.thumbnailView);
      } catch (Exception exception) {
            // The row's context must be an Activity, since it is cast to post the
            // ErrorReportRunnable on the UI thread.
            exception.printStackTrace();
            ((Activity)context).runOnUiThread(new ErrorReportRunnable(this, context, file));
        }
    }

    /**
     * Static entry point that FileMenuListener uses to reach shareFile.
     */
    public static void shareFromAdapter(FileListAdapter fileListAdapter, Context context, File file) {
        fileListAdapter.shareFile(context, file);
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    /**
     * Uses binary units and strict greater-than checks: 1536 bytes gives "1.5 KB", exactly 1024
     * bytes stays "1024 B", and exactly 1048576 bytes gives "1024 KB".
     */
    public final String formatSize(File file) {
      if (file.isFile()) {
        double d = file.length();
        StringBuilder stringBuilder1;
        if (d > 1.073741824E9D) {
          stringBuilder1 = new StringBuilder();
          stringBuilder1.append(sizeFormat.format(d / 1.073741824E9D));
          stringBuilder1.append(" GB");
        } else if (d > 1048576.0D) {
          stringBuilder1 = new StringBuilder();
          stringBuilder1.append(sizeFormat.format(d / 1048576.0D));
          stringBuilder1.append(" MB");
        } else if (d > 1024.0D) {
          stringBuilder1 = new StringBuilder();
          stringBuilder1.append(sizeFormat.format(d / 1024.0D));
          stringBuilder1.append(" KB");
        } else {
          stringBuilder1 = new StringBuilder();
          stringBuilder1.append(sizeFormat.format(d));
          stringBuilder1.append(" B");
        }
        return stringBuilder1.toString();
      } 
      // Directories and paths that do not exist reach this throw.
      throw new IllegalArgumentException("Expected a file");
    }

    /**
     * Reads the duration in milliseconds and splits it into hours, minutes and seconds, each minus
     * the larger units: 3725000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds,
     * so "01:02:05". Hours do not wrap at 24. A file with no duration tag makes parseLong throw,
     * and the bind's catch handles that.
     */
    public final String getDuration(File file, Context context) throws IOException {
      MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
      long elapsed;
      try {
        mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file));
        elapsed = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      } finally {
        // Released in finally, so the retriever is freed even when setDataSource or parsing
        // throws.
        mediaMetadataRetriever.release();
      }
      return String.format("%02d:%02d:%02d",
              Long.valueOf(TimeUnit.MILLISECONDS.toHours(elapsed)),
              Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(elapsed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsed))),
              Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsed))));
    }

    /**
     * Asks before deleting; only the positive button acts, and dismissing the dialog leaves the
     * file alone.
     */
    public void confirmDelete(Context context, File file) {
        new AlertDialog.Builder(context, R.style.Dialog)
                .setTitle("Eliminar")
                .setMessage(new StringBuilder().append("Desea eliminar ")
                        .append(file.getName().replace(".mp4", ""))
                        .append("?")
                        .toString()).setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(context, file);
                    }
                })
                .show();
    }

    public void deleteFile(Context context, File file) {
        // Reloads the Settings preferences into SettingsHolder on each call, so the latest "path"
        // is used.
        SettingsHolder.settings = context.getSharedPreferences("Settings", 0);
      String path = SettingsHolder.settings.getString("path", null);
      if (file.exists()) {
        // Writable files are deleted directly, and the list changes only when delete reports
        // success.
        if (file.canWrite()) {
          if (!file.delete()) {
            Toast.makeText(context, "Se produjo un error eliminando el archivo", Toast.LENGTH_LONG).show();
          } else {
              Toast.makeText(context, "Se eliminó el archivo correctamente", Toast.LENGTH_LONG).show();
            this.files.remove(file);
              notifyDataSetChanged();
          }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          if (path != null && path.startsWith("content:")) {
            // Walk the document tree chosen in settings down to the file
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(path));
            // The first three segments are skipped: "/storage/ABCD-1234/Movies/a.mp4" splits into
            // "", "storage", "ABCD-1234", "Movies" and "a.mp4", so the walk looks for "Movies" and
            // then "a.mp4" under the tree root.
            String[] paths = file.getPath().split("/");
            for (int i = 3; i < paths.length; i++) {
              // Once a segment is not found, the document stays null for the rest of the loop.
              if (documentFile != null) {
                  documentFile = documentFile.findFile(paths[i]);
              }
            }

            // A file missing from the tree is still dropped from the list after the error toast.
            if (documentFile == null) {
              Toast.makeText(context, "Se produjo un error eliminando el archivo", Toast.LENGTH_LONG).show();
              this.files.remove(file);
                notifyDataSetChanged();
            } else {
              boolean ok = false;
              // Exceptions from the provider are swallowed and count as a failed delete.
              try {
                  ok = DocumentsContract.deleteDocument(context.getContentResolver(), documentFile.getUri());
              } catch (Exception exception) {}
              if (!ok) {
                  Toast.makeText(context, "Se produjo un error eliminando el archivo", Toast.LENGTH_LONG).show();
              } else {
                  Toast.makeText(context, "Se eliminó el archivo correctamente", Toast.LENGTH_LONG).show();
                this.files.remove(file);
                  notifyDataSetChanged();
              }
            }
              }else{
            (new AlertDialog.Builder(context, R.style.Dialog))
                .setTitle("Permiso Denegado")
                      .setMessage("Ve a ajustes y selecciona el almacenamiento donde se encuentra el archivo como ruta de descargas para otorgar permisos a Zeus").setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from any
                              // context, not only an Activity.
                              Intent intent = new Intent(context, SettingsActivity.class);
                              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                              context.startActivity(intent);
                          }
                      }).setCancelable(true).show();
          } 
        } 
      } else {
          // A file that no longer exists is only removed from the list.
          this.files.remove(file);
          notifyDataSetChanged();
      }
        // The scanner is created after every outcome above, including failures.
        new MediaScanner(context, file);
    }

    /**
     * Shares a file as video through the system chooser. It uses a FileProvider URI when the
     * provider can map the file, and otherwise the same settings-tree walk as deleteFile.
     */
    public final void shareFile(Context context, File file) {
        String  title = file.getName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uriFile = null;
        SettingsHolder.settings = context.getSharedPreferences("Settings", 0);
        String path = SettingsHolder.settings.getString("path", null);
        try {
           // The authority must match the FileProvider declared for the app; getUriForFile throws
           // for files outside its configured paths.
           uriFile = FileProvider.getUriForFile(context, "com.cyvazo.zeusdownloader", file);
        } catch (Exception ex) {
            // Not reachable through the FileProvider: fall back to the document tree chosen in settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                   if (path != null && path.startsWith("content:")) {
                      DocumentFile treeDocumentFile = DocumentFile.fromTreeUri(context, Uri.parse(path));
                      String[] paths = file.getPath().split("/");
                    for (int i = 3; i < paths.length; i++) {
                          if (treeDocumentFile != null) {
                              treeDocumentFile = treeDocumentFile.findFile(paths[i]);
                          }
                      }
                      // If the walk fails, uriFile stays null.
                      if(treeDocumentFile != null) {
                          uriFile = treeDocumentFile.getUri();
                      }
                  } else{
                      (new AlertDialog.Builder(context, R.style.Dialog))
                              .setTitle("Permiso Denegado")
                              .setMessage("Ve a ajustes y selecciona el almacenamiento donde se encuentra el archivo como ruta de descargas para otorgar permisos a Zeus")
                              .setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      Intent intent = new Intent(context, SettingsActivity.class);
                                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                      context.startActivity(intent);
                                  }
                              }).setCancelable(true).show();
                      }
                  }
        }
        // A null uri, from a failed tree walk or the permission dialog branch, ends the method
        // without sharing.
        if(uriFile != null) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uriFile);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, "Mira lo que descargue con Zeus");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app can receive the share, the chooser is not started.
            if(intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, "Compartir"));
            }
        }
    }

    /**
     * Caches the card's views; FileMenuListener anchors its popup on optionsButton.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public TextView sizeView;
            public ImageView thumbnailView;
            public ImageView storageIcon;
            public TextView durationView;
            public ImageView optionsButton;
        public CardView cardView;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_titulo);
            this.sizeView = (TextView) itemView.findViewById(R.id.tv_peso);
            this.thumbnailView = (ImageView)   itemView.findViewById(R.id.iv_preview);
            this.durationView = (TextView)  itemView.findViewById(R.id.tv_duracion);
            this.optionsButton = (ImageView)  itemView.findViewById(R.id.iv_options);
            this.cardView = itemView.findViewById(R.id.cv_file);
            this.storageIcon = (ImageView) itemView.findViewById(R.id.iv_storage);
        }
    }
}
