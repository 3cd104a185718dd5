/*
 * Handles a tap on a download row's stop button by asking the shared M3U8Downloader to cancel the
 * task and delete its files, with progress shown in one dialog. The dialog is built on click but
 * is shown only when the downloader calls onStart. Every later callback reuses it: success closes
 * it and removes the item from MainActivity's download queue by its downloadId. Error and failure
 * change the message and reveal the Aceptar button that onStart created hidden.
 */
package app.downloads.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import app.model.DownloadItem;

import com.cyvazo.zeusdownloader.MainActivity;
import com.cyvazo.zeusdownloader.R;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;
import com.cyvazo.zeusdownloader.tools.downloader.OnDeleteTaskListener;

public class DeleteTaskListener implements View.OnClickListener {
    /**
     * Supplies the context, which must be a MainActivity because onSuccess casts it to reach the
     * download queue.
     */
    public final DownloadAdapter adapter;
    public final M3U8Downloader downloader;
    public final String taskId;
    public final DownloadItem task;

    public DeleteTaskListener(DownloadAdapter adapter, M3U8Downloader downloader, String taskId, DownloadItem downloadItem) {
        this.adapter = adapter;
        this.downloader = downloader;
        this.taskId = taskId;
        this.task = downloadItem;
    }

    @Override
    public void onClick(View view) {
        // Created before the call so that every callback below works on the same dialog.
        final ProgressDialog dialog = new ProgressDialog(this.adapter.context, R.style.Dialog);
        downloader.cancelAndDelete(taskId, new OnDeleteTaskListener() {
            @Override
            public void onSuccess() {
                dialog.cancel();
                ((MainActivity) adapter.context).downloadQueue.remove(task.downloadId);
            }

            @Override
            public void onError(Throwable th) {
                dialog.setMessage("Ocurrió un error");
                // Replaces the listener-less Aceptar button from onStart with one that closes the
                // dialog; it still has to be made visible below because onStart hid it.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail() {
                // Same handling as onError, with a message saying the files could not be removed.
                dialog.setMessage("No se pudo eliminar archivos");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }

            @Override
            public void onStart() {
                dialog.setMessage("Eliminando");
                // Not cancelable, so the dialog stays up until a callback closes it or the user
                // taps Aceptar after a failure.
                dialog.setCancelable(false);
                // A button set after show() is never drawn: Aceptar is made now and shown on failure
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", (DialogInterface.OnClickListener) null);
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        });
    }
}
