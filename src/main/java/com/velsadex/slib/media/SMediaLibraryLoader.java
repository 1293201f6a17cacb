/*
 * Loads device images and videos from MediaStore off the main thread and returns them as an
 * SMediaLibrary with a flat list and a folder grouping. The loader caches the last result in
 * mMediaLibrary, hands it back on each start, and reloads only when nothing is cached or the
 * content observer has flagged a change. The observer watches both the external image and video
 * tables. It is registered on start and removed on reset or abandon. Reset also drops the cache,
 * so the next start queries again.
 */
package com.velsadex.slib.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class SMediaLibraryLoader extends AsyncTaskLoader<SMediaLibrary> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibraryLoader";

    /**
     * Public load flags are bits that callers may combine; LOAD_IMAGES_AND_VIDEOS sets both bits,
     * value 3.
     */
    public static final int LOAD_IMAGES_ONLY = 0x01;
    public static final int LOAD_VIDEOS_ONLY = 0x02;
    public static final int LOAD_IMAGES_AND_VIDEOS = LOAD_IMAGES_ONLY | LOAD_VIDEOS_ONLY;

    /**
     * Mask of the bits loadInBackground understands; a type with neither bit set falls back to
     * loading both.
     */
    private static final int LOAD_MASK = LOAD_IMAGES_AND_VIDEOS;

    /**
     * Private twins of the public flags, used for the bit tests in loadInBackground; they hold the
     * same values.
     */
    private static final int LOAD_IMAGES = 0x01;
    private static final int LOAD_VIDEOS = 0x02;

    private int mLoadType = LOAD_IMAGES_AND_VIDEOS;

    private SMediaLibrary mMediaLibrary;

    /**
     * Guards against registering the same observer twice, since onStartLoading runs on every
     * start.
     */
    private boolean mObserverRegistered = false;
    /**
     * On a change this observer calls onContentChanged: a started loader reloads at once, while a
     * stopped one records the change for takeContentChanged at the next start.
     */
    private final Loader<SMediaLibrary>.ForceLoadContentObserver mForceLoadContentObserver =
            new ForceLoadContentObserver();

    public SMediaLibraryLoader(Context context, int loadType) {
        super(context);
        mLoadType = loadType;
    }

    @Override
    public void deliverResult(SMediaLibrary loadedData) {
        // A result that arrives after reset is dropped. Otherwise it is kept for the next start,
        // and delivered now only while started.
        if (isReset()) {
            return;
        }
        mMediaLibrary = loadedData;
        if (isStarted()) {
            super.deliverResult(loadedData);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached library is handed back first so the caller shows data right away, even if a
        // reload follows.
        if (mMediaLibrary != null) {
            deliverResult(mMediaLibrary);
        }

        // Reload when the observer saw a change while stopped, or on the first start;
        // takeContentChanged also clears that flag.
        if (takeContentChanged() || mMediaLibrary == null) {
            forceLoad();
        }

        registerContentObserver();
    }

    @Override
    protected void onStopLoading() {
        // Only a running load is cancelled; the cached library stays for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // Dropped so that a start after reset runs a fresh query instead of re-delivering old
        // data.
        mMediaLibrary = null;

        unregisterContentObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();

        // Abandon keeps the cached library but stops watching MediaStore.
        unregisterContentObserver();
    }

    @Override
    public SMediaLibrary loadInBackground() {
        // Example: type 0 or 4 shares no bit with mask 3, so it becomes 3 and both tables are
        // read; type 2 loads videos only. The corrected type is stored for later loads.
        if ((mLoadType & LOAD_MASK) == 0) mLoadType = LOAD_IMAGES_AND_VIDEOS;
        List<SMediaInfo> infoList = new ArrayList<>();
        // Images are appended before videos, so the combined list is newest first within each type
        // but not across the two types.
        if ((mLoadType & LOAD_IMAGES) == LOAD_IMAGES) infoList.addAll(queryImages());
        if ((mLoadType & LOAD_VIDEOS) == LOAD_VIDEOS) infoList.addAll(queryVideos());
        SMediaLibrary library = new SMediaLibrary();
        library.mediaInfoList = infoList;
        library.mediaFolderList = makeFolderList(infoList);
        return library;
    }

    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    /**
     * Videos use DATE_TAKEN where images use DATE_ADDED. The constant "0 AS orientation" column
     * gives videos an orientation column, so query reads both projections the same way.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            "0 AS " + MediaStore.Images.ImageColumns.ORIENTATION
    };

    /**
     * The sort and dateTaken arguments are both DATE_ADDED, so an image's dateTaken holds the time
     * it was added.
     */
    private List<SMediaInfo> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.ORIENTATION,
                SMediaInfo.Type.IMAGE);
    }

    private List<SMediaInfo> queryVideos() {
        return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.ORIENTATION,
                SMediaInfo.Type.VIDEO);
    }

    /**
     * Reads any cursor the same way: the caller passes the column names it placed in the
     * projection, and each row becomes one SMediaInfo of the given type.
     */
    private List<SMediaInfo> query(Uri uri, String[] projections,
                                   String sort,
                                   String id,
                                   String path,
                                   String dateTaken,
                                   String dateModified,
                                   String mimeType,
                                   String orientation,
                                   SMediaInfo.Type type) {
        List<SMediaInfo> infoList = new ArrayList<>();
        // Sorted descending on the sort column, so rows arrive newest first.
        Cursor cursor = getContext().getContentResolver().query(uri, projections, null, null, sort + " DESC");
        // The resolver may return null; in that case the result is an empty list rather than an
        // error.
        if (cursor == null) return infoList;
        try {
            // Column indexes are looked up once before the loop; all of them except the MIME type
            // throw if the column is absent.
            int idIndex = cursor.getColumnIndexOrThrow(id);
            int pathIndex = cursor.getColumnIndexOrThrow(path);
            int dateTakenIndex = cursor.getColumnIndexOrThrow(dateTaken);
            int dateModifiedIndex = cursor.getColumnIndexOrThrow(dateModified);
            int mimeTypeIndex = cursor.getColumnIndex(mimeType);
            int orientationIndex = cursor.getColumnIndexOrThrow(orientation);
            while (cursor.moveToNext()) {
                long mediaId = cursor.getLong(idIndex);

                SMediaInfo info = new SMediaInfo(mediaId);
                info.path = cursor.getString(pathIndex);
                info.type = type;
                // The item's own content URI is the table URI with the row id appended, for
                // example "/42" for id 42.
                info.uri = Uri.withAppendedPath(uri, Long.toString(mediaId));
                info.mimeType = cursor.getString(mimeTypeIndex);
                info.dateModified = cursor.getLong(dateModifiedIndex);
                info.dateTaken = cursor.getLong(dateTakenIndex);
                info.orientation = cursor.getInt(orientationIndex);
                infoList.add(info);
            }
        } finally {
            // Closed in finally, so a missing column or a read failure still releases the cursor.
            cursor.close();
        }
        return infoList;
    }

    /**
     * Groups items in list order. Each item joins the first existing folder that
     * SMediaFolderInfo.in accepts for its path, or else starts a new folder built from it. Folders
     * therefore appear in the order of their first item, and the linear scan costs items times
     * folders.
     */
    private List<SMediaFolderInfo> makeFolderList(List<SMediaInfo> infoList) {
        List<SMediaFolderInfo> folderList = new ArrayList<>();
        if (infoList != null) {
            for (SMediaInfo info: infoList) {
                SMediaFolderInfo folder = null;
                for (SMediaFolderInfo item: folderList) {
                    if (SMediaFolderInfo.in(info.path, item.path)) {
                        folder = item;
                        break;
                    }
                }
                if (folder == null) {
                    folderList.add(SMediaFolderInfo.fromMediaInfo(info));
                } else {
                    folder.mediaList.add(info);
                }
            }
        }
        return folderList;
    }

    private void registerContentObserver() {
        if (!mObserverRegistered) {
            ContentResolver resolver = getContext().getContentResolver();
            // notifyForDescendants is false, so a change notified only on a child item URI does
            // not trigger the observer.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mForceLoadContentObserver);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mForceLoadContentObserver);
            mObserverRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (mObserverRegistered) {
            // One unregister call removes the observer from both URIs it was registered on.
            mObserverRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(mForceLoadContentObserver);
        }
    }
}
