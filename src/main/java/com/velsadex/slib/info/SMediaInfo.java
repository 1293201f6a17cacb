/*
 * Holds one media-store image or video as plain public fields, keyed by a row id that is fixed at
 * construction and has no setter.
 */
package com.velsadex.slib.info;

import android.net.Uri;

/**
 * One image or video of the media store.
 */
public class SMediaInfo {

    public enum Type {
        IMAGE,
        VIDEO
    }

    // The media store row id, stable for a media item.
    private final long mRawId;

    public String path;
    public Type type;
    public Uri uri;
    public String mimeType;
    public long dateModified;
    public long dateTaken;
    public int orientation;

    /**
     * Only the row id is set here; the caller fills every other field.
     */
    public SMediaInfo(long rawId) {
        mRawId = rawId;
    }

    public long getRawId() {
        return mRawId;
    }
}
