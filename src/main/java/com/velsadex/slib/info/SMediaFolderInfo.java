/*
 * Groups media items by the folder that directly holds them, with folder paths ending in a
 * separator. fromMediaInfo starts a folder from one item, and in() tests later paths against that
 * folder's path.
 */
package com.velsadex.slib.info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder holding media files directly.
 */
public class SMediaFolderInfo {

    // Ends with a separator, e.g. "/sdcard/DCIM/".
    public String path;

    public List<SMediaInfo> mediaList = new ArrayList<>();

    /**
     * True when the media file sits directly in the folder (not in a sub folder).
     */
    public static boolean in(String mediaPath, String folderPath) {
        // The trailing separator on folderPath is what makes this test exact. For folder
        // "/sdcard/DCIM/", "/sdcard/DCIM/a.jpg" has no separator after index 13 and gives true,
        // while "/sdcard/DCIM/x/a.jpg" does have one and gives false.
        return mediaPath.startsWith(folderPath)
                && mediaPath.indexOf(File.separatorChar, folderPath.length()) < 0;
    }

    /**
     * A new folder for the parent folder of the media, holding just that media.
     */
    public static SMediaFolderInfo fromMediaInfo(SMediaInfo info) {
        SMediaFolderInfo folder = new SMediaFolderInfo();
        String parent = new File(info.path).getParent();
        // A bare file name has no parent, so the folder path becomes just the separator.
        if (parent == null) parent = "";
        // The separator is appended only when missing, which keeps the ending that in() needs.
        folder.path = parent.endsWith(File.separator) ? parent : parent + File.separator;
        folder.mediaList.add(info);
        return folder;
    }
}
