/*
 * Drives the settings screen under Robolectric with two fake storage volumes. One is a writable
 * temp folder used as internal storage. The other is an sdcard path that sits under a regular
 * file, so its Zeus folder can never be created. setUp registers both volumes with the shadow
 * StorageManager, installs TreeProvider, and reaches SettingsActivity through the main screen's
 * first menu item, so the activity gets the intent the app really builds. Tests pick a volume with
 * choose, read the shown folder with path, and answer the folder picker with treeResult, which
 * only works after a choose that started that picker.
 */
package com.cyvazo.zeusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.widget.TextView;

import app.download.Downloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * internal is a real folder; sdCard never exists, because its parent is a regular file.
     */
    File internal, sdCard;
    SettingsActivity activity;

    /** Document trees whose documents are named by their ids */
    public static class TreeProvider extends ContentProvider {
        public boolean onCreate() { return true; }

        /**
         * Builds a cursor with the requested columns and one row holding only the URI's document
         * id, so a one-column query on a tree built from "sdcard" reads back "sdcard".
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {DocumentsContract.getDocumentId(uri)});
            return cursor;
        }

        /**
         * The provider only serves queries; the other operations return null or 0.
         */
        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        internal = Files.createTempDirectory("interna").toFile();
        // A volume whose Zeus folder can't be made: its path is under a regular file
        sdCard = new File(File.createTempFile("tarjeta", ""), "sdcard");
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // The two booleans taken from the loop make internal the primary volume and sdCard the
        // removable one, both reported as mounted. Added in this order, they become dialog items 0
        // and 1.
        for (File path : new File[] {internal, sdCard})
            shadowOf(storage).addStorageVolume(new StorageVolume(path.getName(), path, path, path.getName(), path == internal,
                    path == sdCard, false, false, false, 0, UserHandle.getUserHandleForUid(0), UUID.randomUUID(), path.getName(), "mounted"));
        // "arbol" is the authority treeResult builds its tree URIs with, so the activity's queries
        // on a returned tree reach TreeProvider.
        Robolectric.setupContentProvider(TreeProvider.class, "arbol");

        // Opens settings as a user would: the first menu item on MainActivity starts an intent,
        // which is checked and then used to build the activity under test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    /**
     * Clicks the storage row, then the dialog item at index volume (0 internal, 1 sdcard), and
     * returns the dialog so its title and items can be checked.
     */
    AlertDialog choose(int volume) {
        activity.findViewById(R.id.ll_descargas).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(volume);
        return dialog;
    }

    String path() {
        return ((TextView) activity.findViewById(R.id.tv_ruta)).getText().toString();
    }

    /**
     * A null treeName delivers a result with no data; otherwise the data is a tree URI on "arbol"
     * whose document id is treeName. getNextStartedActivityForResult consumes the picker request,
     * so each call needs its own preceding choose(1).
     */
    void treeResult(int resultCode, String treeName) {
        Intent data = treeName == null ? null : new Intent().setData(DocumentsContract.buildTreeDocumentUri("arbol", treeName));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void choosingAWritableVolumeMakesItsZeusFolderTheDownloadFolder() {
        assertEquals("Ajustes", activity.getTitle());
        // Before any choice, the shown folder is Zeus under the default external storage
        // directory.
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "Zeus").getPath(), path());
        assertEquals("v1.1.3", ((TextView) activity.findViewById(R.id.tv_version)).getText());

        AlertDialog dialog = choose(0);
        assertEquals("Seleccionar Almacenamiento", shadowOf(dialog).getTitle());
        // The internal entry shows its label with two space figures in parentheses; the sdcard
        // entry reports 0 B for both.
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().matches("Almacenamiento Interno \\(.+/.+\\)"));
        assertTrue(dialog.getListView().getAdapter().getItem(1).toString().matches("sdcard \\(0 B/0 B\\)"));

        // Choosing internal creates its Zeus folder at once. The same path then reaches the view,
        // the "root" preference and a freshly built Downloader's savePath.
        File zeus = new File(internal, "Zeus");
        assertTrue(zeus.isDirectory());
        assertEquals(zeus.getPath(), path());
        assertEquals(zeus.getPath(), app.getSharedPreferences("Settings", 0).getString("root", null));
        assertEquals(zeus.getPath(), new Downloader(app, null).savePath);
    }

    @Test
    public void anUnwritableVolumeAsksForItsTreeAndKeepsOnlyTheMatchingOne() {
        choose(0);
        // before holds the internal Zeus path from the first choice; every rejected answer below
        // must leave it unchanged.
        String before = path();
        choose(1);
        // The sdcard's Zeus folder can't be made, so choosing it starts the folder picker for
        // result with request code 11 instead of switching.
        assertEquals(11, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // Three answers that must change nothing: a cancel, an OK with no data, and an OK for a
        // tree whose id differs from the volume's name. The last one raises the retry toast
        // checked below.
        treeResult(Activity.RESULT_CANCELED, "sdcard");
        choose(1);
        treeResult(Activity.RESULT_OK, null);
        choose(1);
        treeResult(Activity.RESULT_OK, "otra");
        assertEquals("Asegurate de seleccionar la raiz del almacenamiento deseado, intentalo de nuevo", ShadowToast.getTextOfLatestToast());
        assertEquals(before, path());
        // The "path" preference still equals the shown folder, which the internal choice stored
        // there too.
        assertEquals(before, app.getSharedPreferences("Settings", 0).getString("path", null));

        // A tree named "sdcard" matches the chosen volume. The view then shows that volume's Zeus
        // path, "path" stores the tree URI, and "id" becomes 1.
        choose(1);
        treeResult(Activity.RESULT_OK, "sdcard");
        assertEquals(new File(sdCard, "Zeus").getPath(), path());
        assertEquals(DocumentsContract.buildTreeDocumentUri("arbol", "sdcard").toString(),
                app.getSharedPreferences("Settings", 0).getString("path", null));
        assertEquals(1, app.getSharedPreferences("Settings", 0).getInt("id", 0));
    }
}
