/*
 * Robolectric tests of MainActivity and its tabs against a local HTTP server from TestSupport.
 * They cover the default folder and tabs, queuing from a page or playlist URL, the error dialogs,
 * how download rows show each state and are removed, and how Archivos lists, opens, shares and
 * deletes files. Each test writes its pages, rows or files first and then starts the activity, so
 * onCreate and onResume see them. Fetches and removals may finish after a click returns, so the
 * tests poll with waitFor.
 */
package com.cyvazo.zeusdownloader;

import static com.cyvazo.zeusdownloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.download.DownloadDatabase;
import app.downloads.ui.DeleteTaskListener;
import app.downloads.ui.FragmentTabAdapter;
import app.downloads.ui.TabFragment;
import app.model.DownloadItem;

import com.cyvazo.zeusdownloader.TestSupport.Server;
import com.cyvazo.zeusdownloader.tools.DownloadService;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;
import com.cyvazo.zeusdownloader.tools.downloader.OnDeleteTaskListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder that onCreate saves as root when none is set, so files written here appear in
     * Archivos.
     */
    final File folder = new File(Environment.getExternalStorageDirectory(), "Zeus");
    Server server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Created before start, so reload lists a real folder.
        folder.mkdirs();
        // Each test serves its pages from a fresh temporary folder.
        server = new Server(Files.createTempDirectory("pages").toFile());
    }

    @After
    public void tearDown() {
        server.http.stop(0);
        // Only tests that started the activity have a controller to take down.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    void start() {
        // setup drives the activity through creation and resume, so the tabs exist and the file
        // list was read once.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
    }

    /**
     * Selecting the page makes the pager create its fragment's view. waitFor polls until it
     * exists, since TabFragment builds the RecyclerView in onCreateView.
     */
    RecyclerView page(int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        waitFor("page", () -> ((FragmentTabAdapter) pager.getAdapter()).fragments.get(position).getView() != null);
        return (RecyclerView) ((FragmentTabAdapter) pager.getAdapter()).fragments.get(position).getView();
    }

    static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Types the URL and clicks Descargar, then waits until the loading dialog closes, which marks
     * the end of the page load, whether it succeeded or failed.
     */
    void download(String url) throws Exception {
        ((TextView) activity.findViewById(R.id.et_url)).setText(url);
        activity.findViewById(R.id.btn_descargar).performClick();
        // Taken right after the click, since onClick shows the dialog before starting the fetch.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("page load", () -> !loading.isShowing());
    }

    @Test
    public void theMainScreenShowsTheTwoTabsAndSetsTheDefaultFolder() throws Exception {
        start();
        FragmentTabAdapter tabs = (FragmentTabAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        assertEquals("Descargas", tabs.getPageTitle(0));
        assertEquals("Archivos", tabs.getPageTitle(1));
        // assertSame proves each page uses the activity's own adapter objects.
        assertSame(activity.downloadAdapter, page(0).getAdapter());
        assertSame(activity.fileHost.adapter, page(1).getAdapter());
        // With no saved root, both root and path were set to the Zeus folder.
        assertEquals(folder.getPath(), app.getSharedPreferences("Settings", 0).getString("root", null));
        assertEquals(folder.getPath(), app.getSharedPreferences("Settings", 0).getString("path", null));
    }

    @Test
    public void aPageThatLinksAPlaylistIsQueuedUnderItsTitle() throws Exception {
        // The page holds an .mp4 link and an .m3u8 URL inside a script. Only the playlist may be
        // picked, with its query kept and the quotes left out.
        Files.writeString(new File(server.root, "page.html").toPath(), "<html><head><title> Mi Video </title></head>"
                + "<body><a href=\"https://cdn.example/a.mp4\">x</a><script>src='http://cdn.example/v/index.m3u8?t=1'</script></body></html>");
        start();
        download(server.url("page.html"));
        // Read through a new DownloadDatabase, so the row must have been saved, not only shown.
        DownloadItem row = new DownloadDatabase(app).getAll().get(0);
        assertEquals("http://cdn.example/v/index.m3u8?t=1", row.url);
        // Trimmed from " Mi Video ".
        assertEquals("Mi Video", row.title);
        assertEquals(-1, row.state);
        assertEquals(1, activity.downloadAdapter.getItemCount());
        // Queuing also started DownloadService.
        assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aPlaylistUrlIsQueuedItselfAndOtherPagesExplainWhyNot() throws Exception {
        // The body starts with #EXTM3U, so the URL itself is queued.
        Files.writeString(new File(server.root, "lista.m3u8").toPath(), "#EXTM3U\n#EXTINF:1,\n0.ts\n");
        Files.writeString(new File(server.root, "vacia.html").toPath(), "<html><title>Nada</title></html>");
        start();
        download(server.url("lista.m3u8"));
        DownloadItem row = new DownloadDatabase(app).getAll().get(0);
        assertEquals(server.url("lista.m3u8"), row.url);
        // No title tag, so the name is the last path segment.
        assertEquals("lista.m3u8", row.title);

        // A page with no .m3u8 link shows the explanation dialog and queues nothing.
        download(server.url("vacia.html"));
        assertEquals("No se encontró ningún video en la página", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Nothing is expected to listen on port 1 of localhost, so the fetch fails and the dialog
        // starts with "No se pudo conectar: ".
        download("http://127.0.0.1:1/");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No se pudo conectar: "));
        // Only the playlist from the first load was stored.
        assertEquals(1, new DownloadDatabase(app).getAll().size());
    }

    @Test
    public void downloadRowsShowTheirStateAndTheStopButtonRemovesThem() throws Exception {
        DownloadDatabase database = new DownloadDatabase(app);
        // Six rows in states -1, 2, 4, 5, 6 and 7, each at progress 0.25. expected gives each
        // row's status text and pause-button label, with null where that button is hidden.
        int[] states = {-1, 2, 4, 5, 6, 7};
        for (int state : states)
            database.save(new DownloadItem(null, "http://cdn.example/" + state + ".m3u8", "Video " + state, state, 0.25f));
        start();
        RecyclerView list = page(0);
        String[][] expected = {{"Pendiente", null}, {"Descargando", "Pausar"}, {"Error", "Reintentar"}, {"Pausado", "Reanudar"}, {"No hay espacio", null}, {"Processing", null}};
        // One row, recycled from the processing one on
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        // Binding from the last row back into one holder means each bind must reset views that the
        // previous state changed, such as the stop button that state 7 hides.
        for (int i = states.length - 1; i >= 0; i--) {
            list.getAdapter().bindViewHolder(row, i);
            // Only state 7 hides the stop button.
            assertEquals(states[i] == 7, row.itemView.findViewById(R.id.tv_stop).getVisibility() == View.GONE);
            assertEquals("Video " + states[i], text(row, R.id.tv_titulo));
            assertEquals(expected[i][0], text(row, R.id.tv_status));
            assertEquals(expected[i][1] == null, row.itemView.findViewById(R.id.tv_pause).getVisibility() == View.GONE);
            if (expected[i][1] != null)
                assertEquals(expected[i][1], text(row, R.id.tv_pause));
            // 0.25 shows as 25.0 %, with a dot or a comma as the locale's decimal mark.
            assertTrue(text(row, R.id.tv_progress).matches("25[.,]0 %"));
        }

        // Waits for the real list to lay out its first row before clicking its stop button.
        waitFor("rows", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_stop).performClick();
        // The stop button removes the first row; polls until the database holds 5 rows.
        waitFor("removal", () -> database.getAll().size() == 5);
        // "Eliminando" is the message of the dialog shown while removing.
        assertEquals("Eliminando", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(5, activity.downloadAdapter.getItemCount());

        // A deletion that fails shows Aceptar, which closes the dialog
        new DeleteTaskListener(activity.downloadAdapter, new M3U8Downloader() {
            @Override
            public void cancelAndDelete(String url, OnDeleteTaskListener listener) {
                listener.onStart();
                listener.onFail();
            }
        }, "x", null).onClick(null);
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        // After onFail, the dialog shows its positive button.
        assertEquals(View.VISIBLE, failed.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("closed", () -> !failed.isShowing());
    }

    @Test
    public void filesAreListedOpenedSharedAndDeleted() throws Exception {
        // Uno.mp4 has 1536 bytes, shown as 1.5 KB. Its 3725000 ms duration is 1 h 2 min 5 s, shown
        // as 01:02:05.
        File video = new File(folder, "Uno.mp4");
        Files.write(video.toPath(), new byte[1536]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        // No metadata is registered for Roto.mp4, so it is unreadable. Its row is dropped from the
        // list while the file stays on disk.
        Files.write(new File(folder, "Roto.mp4").toPath(), new byte[10]);
        start();
        RecyclerView list = page(1);
        // The drop happens after binding, so the test waits for the list to shrink to one.
        waitFor("unreadable file dropped", () -> activity.fileHost.files.size() == 1);
        assertTrue(new File(folder, "Roto.mp4").exists());
        assertEquals("Uno", text(list.findViewHolderForAdapterPosition(0), R.id.tv_titulo));
        assertEquals("1.5 KB", text(list.findViewHolderForAdapterPosition(0), R.id.tv_peso));
        assertEquals("01:02:05", text(list.findViewHolderForAdapterPosition(0), R.id.tv_duracion));
        // A row recycled for an unreadable file shows that file
        activity.fileHost.files.add(new File(folder, "Roto.mp4"));
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("Roto", text(row, R.id.tv_titulo));

        View card = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv_file);
        // With no player installed, a tap shows a toast instead of starting an activity.
        card.performClick();
        assertEquals("Necesitas instalar un reproductor compatible", ShadowToast.getTextOfLatestToast());
        // The file is expected as a content URI under the app's authority, not as a file path.
        Uri content = Uri.parse("content://com.cyvazo.zeusdownloader/external/Zeus/Uno.mp4");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, player());
        card.performClick();
        assertEquals(content, shadowOf(activity).getNextStartedActivity().getData());

        // Sharing goes through a chooser whose inner intent carries the same content URI as
        // EXTRA_STREAM.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), player());
        activity.fileHost.adapter.shareFile(activity, video);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(content, shared);

        // The confirmation names the file without its extension. Accepting removes the file from
        // disk and its row from the list.
        activity.fileHost.adapter.confirmDelete(activity, video);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Desea eliminar Uno?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deletion", () -> !video.exists());
        assertEquals(0, activity.fileHost.files.size());
    }

    @Test
    public void filesOutsideTheProviderAskForSettingsAndMissingFilesLeaveTheList() throws Exception {
        start();
        // A temporary file lies outside the folders the content URI covers, so sharing it shows
        // "Permiso Denegado" and starts nothing.
        File outside = File.createTempFile("fuera", ".mp4");
        activity.fileHost.adapter.shareFile(activity, outside);
        assertEquals("Permiso Denegado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Perdido.mp4 was never written, yet deleting it still takes it off the list.
        File gone = new File(folder, "Perdido.mp4");
        activity.fileHost.files.add(gone);
        activity.fileHost.adapter.deleteFile(activity, gone);
        assertFalse(activity.fileHost.files.contains(gone));
        assertNotNull(activity.fileHost.adapter);

        // Tapping the rows of two vanished files, one after the other, leaves the third file's row
        for (String name : new String[] {"A", "B", "C"}) {
            File video = new File(folder, name + ".mp4");
            Files.write(video.toPath(), new byte[1]);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }
        // Reloaded by hand, since the activity listed the folder before these files existed.
        activity.fileHost.reload();
        RecyclerView list = page(1);
        waitFor("rows", () -> list.findViewHolderForAdapterPosition(1) != null);
        File left = activity.fileHost.files.get(2);
        // Deleting the first two files from disk leaves their rows pointing at missing files. A
        // tap on each removes it, so two taps at position 0 leave the third file on top.
        activity.fileHost.files.get(0).delete();
        activity.fileHost.files.get(1).delete();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv_file).performClick();
        // Lets the list apply the removal, so position 0 holds the next row before the second tap.
        waitFor("first removal", () -> !list.hasPendingAdapterUpdates());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv_file).performClick();
        waitFor("second removal", () -> !list.hasPendingAdapterUpdates());
        // The row title is the file name without .mp4.
        assertEquals(left.getName().replace(".mp4", ""), text(list.findViewHolderForAdapterPosition(0), R.id.tv_titulo));
    }

    /**
     * A minimal ResolveInfo naming an activity, enough for the package manager shadow to report a
     * handler for the intent.
     */
    static ResolveInfo player() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "player";
        info.activityInfo.name = "player.Main";
        return info;
    }
}
