/*
 * Builds a list dialog for choosing storage; the caller supplies the rows through adapter and
 * clickListener, and the tapped row index goes to the listener before the dialog closes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.cyvazo.zeusdownloader.R;

public class StorageDialog extends AlertDialog.Builder
{
    public StorageSelectedListener callback;
    public ArrayAdapter<String> adapter;
    public StorageDialog(Context context, final StorageSelectedListener callback)
    {
        super(context, R.style.Theme_AppCompat_Light_Dialog);

        setTitle("Seleccionar Almacenamiento");

        this.callback = callback;

        setNegativeButton("Cancelar", null);
    }

    /**
     * Reports the tapped row position unchanged, so 0 is the first item of whatever list the
     * caller attached; the "Cancelar" button has no listener and never reaches callback.
     */
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.onSelected(which);
            dialog.dismiss();
        }
    };

    public interface StorageSelectedListener
    {
        void onSelected(int which);
    }
}
