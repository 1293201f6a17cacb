/*
 * File helpers that cut a base name out of a path or URI, place a file in the app's private images
 * folder, and write a Bitmap to a path as PNG or JPEG.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class SFileManager {
    /**
     * Base name without folder or extension: "content://x/y/img1.jpg" and "/a/img1.jpg" give "img1".
     */
    public static String getFileName(String uriOrPath) {
        if (uriOrPath == null) return "";
        // With no '/', lastIndexOf gives -1, so the whole string is kept.
        String name = uriOrPath.substring(uriOrPath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that only start with a dot, such as ".nomedia", whole; "a.b.jpg"
        // gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Absolute path of fileName in the app's private images folder, which is made when missing.
     */
    public static String getPrivateImagePath(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "images");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Writes bmp as PNG when the path ends in ".png", otherwise as JPEG with the given quality. An
     * existing file is replaced only when overwrite is set. Returns true when the file was written.
     */
    public static boolean saveImageFile(String path, Bitmap bmp, int quality, boolean overwrite) {
        if (path == null || bmp == null) return false;
        File file = new File(path);
        if (file.exists() && !overwrite) return false;
        // Lower-casing lets ".PNG" count; any other ending, or none, gives JPEG. PNG is lossless,
        // so quality only matters for JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // try-with-resources closes the stream on every path; any exception, such as a missing
        // folder, returns false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bmp.compress(format, quality, out);
        } catch (Exception e) {
            return false;
        }
    }
}
