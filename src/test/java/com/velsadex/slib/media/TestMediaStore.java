/*
 * Serves as the media provider in Robolectric tests. install registers it under the MediaStore
 * authority, and each add helper writes a real file on disk, then inserts a row naming it through
 * the app's ContentResolver, which lands in insert here. onCreate builds empty images and video
 * tables in an in-memory SQLite database. query maps a URI to one of those tables by path prefix,
 * so code under test reads rows just as it would from the device. Each insert notifies observers
 * of its URI, and only the most recently created database is kept open.
 */
package com.velsadex.slib.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The device's MediaStore for tests: images and videos rows in an in-memory database under the
 * "media" authority, each row naming a real file by its DATA path.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Holds the database of the last provider created; it is static so the next onCreate can close
     * it when a later test installs a new provider.
     */
    private static SQLiteDatabase sLastDb;
    private SQLiteDatabase mDb;

    /**
     * Call this before the add helpers or the code under test touch media; it creates the
     * provider, which runs onCreate and so starts with empty tables.
     */
    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a w x h PNG at dir/name and lists it as an image added at the given time. */
    public static String addImage(Context ctx, File dir, String name, int w, int h, long dateAdded) throws Exception {
        // The result of mkdirs is ignored because the directory may already exist from an earlier
        // call.
        dir.mkdirs();
        File file = new File(dir, name);
        // The file is a real, decodable PNG of the requested size, so code that opens the DATA
        // path gets w by h pixels.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        // DATE_ADDED and DATE_MODIFIED both take dateAdded, so sorting by either column gives the
        // same order.
        v.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateAdded);
        v.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateAdded);
        v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        // The insert goes through the resolver rather than mDb so it takes the same route as other
        // callers and fires notifyChange.
        ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return file.getAbsolutePath();
    }

    /** Lists a video file (its content is not read) taken at the given time. */
    public static String addVideo(Context ctx, File dir, String name, long dateTaken) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // An empty file is enough, because the row only needs its path to exist.
        file.createNewFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        // Videos carry DATE_TAKEN instead of DATE_ADDED, which matches the datetaken column of the
        // video table.
        v.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        v.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, dateTaken);
        v.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        return file.getAbsolutePath();
    }

    @Override
    public boolean onCreate() {
        // A new test installs a new store: the last one is closed rather than leaked.
        if (sLastDb != null) sLastDb.close();
        // SQLiteDatabase.create(null) opens a database held in memory, so no rows survive into the
        // next store.
        mDb = sLastDb = SQLiteDatabase.create(null);
        // The column names are the ones behind the MediaStore constants used in the add helpers,
        // so every ContentValues key maps to a column one to one.
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER,"
                + " date_modified INTEGER, mime_type TEXT, orientation INTEGER)");
        mDb.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER,"
                + " date_modified INTEGER, mime_type TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // This is a prefix test, so a table URI and the same URI with an id appended both map to
        // the same table.
        if (uri.getPath().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath())) return "images";
        if (uri.getPath().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath())) return "video";
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = table(uri);
        // Any other URI yields a null cursor; projection, selection, args and sort pass straight
        // to SQLite.
        return table == null ? null : mDb.query(table, projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        // notifyChange lets ContentObservers registered on this URI see each added file.
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns the table URI with the new row id appended; the first image, for example, comes
        // back as the images URI ending in /1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
