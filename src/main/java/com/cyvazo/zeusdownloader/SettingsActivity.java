/*
 * Settings screen where the user picks the storage volume that downloads go to. Tapping the
 * downloads row lists every path from the hidden getVolumePaths call, with free and total space,
 * in a StorageDialog. The chosen index comes back through onSelected, which targets a Zeus folder
 * on that volume and saves it at once if it is writable; otherwise a system folder-access flow is
 * started, and its result, request code 11, is checked in onActivityResult. The Settings
 * preferences keep the index under id, the folder under root and the write destination under path.
 */
package com.cyvazo.zeusdownloader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import app.dialog.StorageDialog;
import app.download.SettingsHolder;
import app.download.SizeFormatter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity implements StorageDialog.StorageSelectedListener {
    public TextView pathText;
    public LinearLayout downloadsLayout;
    public StorageDialog storageDialog;
    public TextView versionText;
    /**
     * Index into the queryVolumePaths array, restored from the id preference and used to preselect
     * the dialog row, so it only maps to the same volume while the volume list keeps its order.
     */
    public int selectedIndex = 0;
    /**
     * Full path of the Zeus folder on the chosen volume; for example, a volume at /storage/X gives
     * /storage/X/Zeus, and onActivityResult strips the suffix again to get back to the volume
     * root.
     */
    public String selectedPath;

    @Override
    public void onSelected(int index) {
        try {
            this.selectedIndex = index;
            // The index is looked up in a fresh volume query, so it relies on the same order the
            // dialog showed; an index out of range throws and is swallowed by the catch below.
            this.selectedPath = queryVolumePaths()[index] + File.separator + "Zeus";
            File myDir = new File(this.selectedPath);
            if (!myDir.exists()) {
                if (myDir.mkdir()) {
                    Log.d("FILE_TAG", "File created");
                } else {
                    Log.d("FILE_TAG", "File not created");
                }
            }

            // When plain file access cannot write, the grant depends on the platform. Android 10
            // and later get a document-tree picker for the volume, 7.0 to 9 get a volume access
            // request with a null directory (the whole volume), and 5.0 to 6.0 get an instruction
            // dialog before a generic tree picker. Older systems only get a toast.
            if (!myDir.canWrite()) {
                Intent permIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permIntent = ((StorageManager)this.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(myDir).createOpenDocumentTreeIntent();
                    this.startActivityForResult(permIntent, 11);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    permIntent = ((StorageManager)this.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(myDir).createAccessIntent(null);
                    this.startActivityForResult(permIntent, 11);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.showPermissionDialog(new File(this.selectedPath.replace(File.separator + "Zeus", "")));
                } else {
                    Toast.makeText(this, "Tu sistema no permite escribir en este almacenamiento", Toast.LENGTH_LONG).show();
                }
            } else {
                // On this direct-write branch, path and root both hold the same file path; each
                // key is applied in a separate asynchronous edit.
                SettingsHolder.preferences = this.getSharedPreferences("Settings", 0);
                SharedPreferences.Editor pathEditor = SettingsHolder.preferences.edit();
                pathEditor.putString("path", this.selectedPath);
                pathEditor.apply();
                SharedPreferences.Editor rootEditor = SettingsHolder.preferences.edit();
                rootEditor.putString("root", this.selectedPath);
                rootEditor.apply();
                SharedPreferences.Editor idEditor = SettingsHolder.preferences.edit();
                idEditor.putInt("id", index);
                idEditor.apply();
                pathText.setText(this.selectedPath);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Only request code 11 is handled; a cancelled picker returns early, leaving preferences
        // unchanged and skipping the super call.
        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                return;
            }

            if (intentData == null) {
                Log.e("TAG_RESULT", "Error obtaining access");
            } else {
                Uri uri = intentData.getData();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
                String pathSelected = this.selectedPath.replace(File.separator + "Zeus", "");
                File directory = new File(pathSelected);
                String theFolder = directory.getName();
                // The grant is accepted only if the picked tree's name equals the volume root's
                // folder name; for example, a root of /storage/ABCD needs a tree named ABCD. Only
                // the name is compared, not the full path.
                if (Objects.equals(pickedDir.getName(), theFolder)) {
                    SettingsHolder.preferences = this.getSharedPreferences("Settings", 0);
                    SharedPreferences.Editor idEditor = SettingsHolder.preferences.edit();
                    idEditor.putInt("id", this.selectedIndex);
                    idEditor.apply();
                    SharedPreferences.Editor rootEditor = SettingsHolder.preferences.edit();
                    rootEditor.putString("root", this.selectedPath);
                    rootEditor.apply();
                    SharedPreferences.Editor pathEditor = SettingsHolder.preferences.edit();
                    // Here path stores the granted tree URI while root keeps the file path, so
                    // path holds either form depending on how access was obtained.
                    pathEditor.putString("path", uri.toString());
                    pathEditor.apply();
                    pathText.setText(this.selectedPath);
                } else {
                    SettingsHolder.preferences = this.getSharedPreferences("Settings", 0);
                    SharedPreferences.Editor idEditor = SettingsHolder.preferences.edit();
                    // On a mismatch only id is reset to 0; root and path keep their previous
                    // values.
                    idEditor.putInt("id", 0);
                    idEditor.apply();
                    Toast.makeText(this, "Asegurate de seleccionar la raiz del almacenamiento deseado, intentalo de nuevo", Toast.LENGTH_LONG).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intentData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        this.pathText = (TextView)this.findViewById(R.id.tv_ruta);
        this.downloadsLayout = (LinearLayout)this.findViewById(R.id.ll_descargas);
        this.versionText = (TextView)this.findViewById(R.id.tv_version);
        this.setTitle("Ajustes");
        this.storageDialog = new StorageDialog(this, this);
        // The screen shows root rather than path because path may be a URI; with nothing saved,
        // the text is null and displays empty.
        SettingsHolder.preferences = this.getSharedPreferences("Settings", 0);
        this.selectedIndex = SettingsHolder.preferences.getInt("id", 0);
        SettingsHolder.preferences = this.getSharedPreferences("Settings", 0);
        this.selectedPath = SettingsHolder.preferences.getString("root", null);
        this.pathText.setText(this.selectedPath);
        this.versionText.setText("v1.1.3");
        this.downloadsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ArrayList<String> storages = new ArrayList<>();
                    String[] volumes = SettingsActivity.this.queryVolumePaths();
                    int count = volumes.length;

                    for(int index = 0; index < count; ++index) {
                        String vol = volumes[index];
                        File file = new File(vol);
                        // Writable volumes are labelled as internal storage and the others by
                        // folder name, each with free/total space. The list keeps queryVolumePaths
                        // order, so the dialog index maps back to the same path.
                        if (file.canWrite()) {
                            storages.add("Almacenamiento Interno (" + SizeFormatter.format(file.getFreeSpace()) + "/" + SizeFormatter.format(file.getTotalSpace()) + ")");
                        } else {
                            storages.add(file.getName() + " (" + SizeFormatter.format(file.getFreeSpace()) + "/" + SizeFormatter.format(file.getTotalSpace()) + ")");
                        }
                    }

                    StorageDialog dialog = SettingsActivity.this.storageDialog;
                    dialog.adapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.select_dialog_singlechoice, storages);
                    // The second call re-sets the same adapter with the saved selectedIndex as the
                    // checked row.
                    dialog.setSingleChoiceItems(dialog.adapter, 0, dialog.clickListener);
                    dialog.setSingleChoiceItems(dialog.adapter, SettingsActivity.this.selectedIndex, dialog.clickListener);
                    SettingsActivity.this.storageDialog.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }
        });
    }

    /**
     * Called from onSelected on Android 5.0 to 6.0. It names the root folder to pick, then
     * launches a generic OPEN_DOCUMENT_TREE picker with request code 11, so the result reaches the
     * same check in onActivityResult. The dialog can only be closed with its buttons.
     */
    public final void showPermissionDialog(final File fileSelected) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_steps);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView message = (TextView)dialog.findViewById(R.id.tv_steps);
        message.setText("Por favor selecciona el directorio raiz (" + fileSelected.getAbsolutePath() + ") de la Tarjeta SD para otorgar permiso a Film App");
        Button accept = (Button)dialog.findViewById(R.id.btn_aceptar);
        Button cancel = (Button)dialog.findViewById(R.id.btn_cancelar);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent triggerPermIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                SettingsActivity.this.startActivityForResult(triggerPermIntent, 11);
                dialog.cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    // StorageManager.getVolumePaths is hidden API, so it is called through reflection
    public final String[] queryVolumePaths() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Returns the volume root paths as the platform lists them; reflection failures propagate
        // to both callers, which catch Exception.
        StorageManager sm = (StorageManager)this.getSystemService("storage");
        Method getVolumePathsMethod = sm.getClass().getMethod("getVolumePaths");
        String[] paths = (String[]) getVolumePathsMethod.invoke(sm);
        return paths;
    }
}
