/*
 * Keeps download records in one SQLite table keyed by a text id. save inserts or updates a row,
 * getAll reads every row back into DownloadItem objects, and deleteById removes one. The url and
 * title are URL-encoded on the way in and decoded on the way out, so loaded text matches what was
 * saved. Creating and upgrading both rebuild the table from scratch, so a version change discards
 * every saved row.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.DownloadItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

public class DownloadDatabase extends SQLiteOpenHelper {

    public SQLiteDatabase database;

    public DownloadDatabase(Context context)
    {
        super(context, "DownloadsDB", null, 1);
        // Opening the writable database here runs onCreate on first use, so every method below can
        // use database without checking it.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Downloads");
        db.execSQL("CREATE TABLE Downloads (id TEXT, url TEXT, state INTEGER, titulo TEXT, progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Downloads");
        db.execSQL("CREATE TABLE Downloads (id TEXT, url TEXT, state INTEGER, titulo TEXT, progress INTEGER)");
    }

    public void save(DownloadItem item)
    {
        String url = item.url;
        String title = item.title;
        String downloadId = item.downloadId;
        float progress = item.progress;
        int state = item.state;

        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            title = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // An item saved without an id gets a fresh random UUID, which always makes this call an
        // insert; the new id is not written back to item.
        if(downloadId == null)
            downloadId = UUID.randomUUID().toString();

        ContentValues values = new ContentValues();

        values.put("id", downloadId);
        values.put("url", url);
        values.put("state", state);
        values.put("titulo", title);
        values.put("progress", progress);

        // Upsert by lookup: a row with this id is updated in place, otherwise a new one is
        // inserted, so saving the same id twice still leaves one row.
        Cursor cursor = database.rawQuery("SELECT * FROM Downloads WHERE id=?", new String[]{downloadId});

        if(cursor.moveToFirst())
            database.update("Downloads", values, "id=?", new String[]{downloadId});
        else
            database.insert("Downloads", null, values);
        cursor.close();
    }

    public void deleteById(String id)
    {
        // String.valueOf turns a null id into the text "null", so a null id matches no normal row
        // instead of throwing.
        database.delete("Downloads", "id = ?", new String[]{String.valueOf(id)});
    }

    public ArrayList<DownloadItem> getAll()
    {
        ArrayList<DownloadItem> list = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT * FROM Downloads", null);

        // Columns are read by position, in the CREATE TABLE order id, url, state, titulo,
        // progress; reordering that statement breaks these indices.
        if(cursor.moveToFirst()) {
            do{
                String url = cursor.getString(1);
                String title = cursor.getString(3);

                try {
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    title = URLDecoder.decode(title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                list.add(new DownloadItem(cursor.getString(0), url, title, cursor.getInt(2), cursor.getFloat(4)));
            }while(cursor.moveToNext());
        }
        cursor.close();

        return list;
    }
}
