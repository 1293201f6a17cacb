/*
 * Holds the result of one media load: all items, and the same items grouped by folder, which
 * getMediaInfoList looks up by path.
 */
package com.velsadex.slib.media;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.io.File;
import java.util.List;

public class SMediaLibrary {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibrary";

    public List<SMediaInfo> mediaInfoList;

    public List<SMediaFolderInfo> mediaFolderList;

    public List<SMediaInfo> getMediaInfoList(String path) {
        if (path == null || path.isEmpty()) return mediaInfoList;
        // This lets "a/b" and "a/b/" find the same folder; a path with no matching folder yields
        // null, not an empty list.
        if (!path.endsWith(File.separator)) path += File.separator;
        for (SMediaFolderInfo item: mediaFolderList) {
            if (item.path.equals(path)) {
                return item.mediaList;
            }
        }
        return null;
    }
}
