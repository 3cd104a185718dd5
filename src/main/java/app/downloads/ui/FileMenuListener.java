/*
 * Opens the options popup for one file card, anchored on that card's options button, and routes
 * the chosen entry to the adapter: compartir shares the file, and eliminar asks for confirmation
 * before deleting it.
 */
package app.downloads.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.cyvazo.zeusdownloader.R;

import java.io.File;

public class FileMenuListener implements View.OnClickListener {
    public final FileListAdapter adapter;

    public final Context context;

    public final FileListAdapter.FileViewHolder holder;

    public final File file;

    public FileMenuListener(FileListAdapter adapter, Context context, FileListAdapter.FileViewHolder holder, File file) {
        this.adapter = adapter;
        this.context = context;
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        // The holder is kept only to anchor the popup on its optionsButton.
        PopupMenu popupMenu = new PopupMenu(this.context, this.holder.optionsButton);
        popupMenu.inflate(R.menu.main_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Any other menu id does nothing, yet the method still returns true, marking every
                // click as handled.
                if (itemId != R.id.compartir) {
                    if (itemId == R.id.eliminar)
                        FileMenuListener.this.adapter.confirmDelete(FileMenuListener.this.context, FileMenuListener.this.file);
                } else {
                    FileListAdapter.shareFromAdapter(FileMenuListener.this.adapter, FileMenuListener.this.context, FileMenuListener.this.file);
                }
                return true;
            }
        });
        popupMenu.show();
    }
}
