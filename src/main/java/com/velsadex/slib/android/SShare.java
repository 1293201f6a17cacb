/*
 * Opens the system share chooser for plain text or for images. Image sharing needs the host
 * activity, because it first goes through SPermissions.hasPermission for storage writes. It then
 * inserts the bitmap into the media store and shares the returned content URI. shareViewAsImage()
 * renders a view into a bitmap, optionally taller to leave room for a watermark picked by app
 * language, and passes it on to the image methods.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SEffects;
import com.velsadex.slib.info.SAppInfo;

public class SShare {
    private static final String TAG = "SShare";
    private static final boolean DEBUG = false;

    private Context mContext;
    /**
     * Needed only for image sharing; those methods return false when it is null.
     */
    private SActivityBase mHost;

    public SShare(Context context) {
        mContext = context;
    }

    public SShare(Context context, SActivityBase host) {
        mContext = context;
        mHost = host;
    }

    /**
     * title becomes the chooser heading, not part of the shared text; only content is sent, as
     * plain text.
     */
    public void share(String title, String content) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        mContext.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Returns false when host or context is missing, when the permission is not yet granted
     * (hasPermission may have started a request), or when the media store insert fails. Returns
     * true once the chooser is started. Each call stores a new image in the gallery.
     */
    public boolean shareImage(String title, Bitmap bitmap) {
        if (mHost == null) return false;
        if (mContext == null) return false;
        if (!SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return false;
        String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, null, null);
        if (url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            mContext.startActivity(Intent.createChooser(intent, title));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true without sharing when the permission is missing, while the other early exits
     * return false. The bitmap is copied as mutable ARGB_8888, so the watermark is drawn on the
     * copy and the caller's bitmap is left unchanged.
     */
    public boolean shareImageWithWaterMark(String title, Bitmap bitmap, int drawableResId) {
        if (mHost == null) return false;
        if (mContext == null) return false;
        if (!SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return true;
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        SEffects.printWaterMark(mutableBitmap, BitmapFactory.decodeResource(mContext.getResources(), drawableResId, null));
        return shareImage(title, mutableBitmap);
    }

    public static boolean shareViewAsImage(SActivityBase host, String title, View view, boolean useWatermark) {
        if (host == null) return false;
        // As in shareImageWithWaterMark, a missing permission returns true without sharing.
        if (!SPermissions.hasPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return true;
        // With a watermark the requested bitmap is 100 pixels taller than the view, e.g. 720x1380
        // for a 720x1280 view.
        final Bitmap bitmapShare = SCanvas.convertViewToBitmap(view, view.getWidth(),
                view.getHeight() + (useWatermark ? 100 : 0));
        SShare share = new SShare(host, host);
        if (useWatermark) {
            int watermarkResourceId;
            // Codes not listed, such as en-us, fall back to the English watermark; both Portuguese
            // codes share one image.
            switch (SAppInfo.getLang()) {
                case "zh-cn": watermarkResourceId = R.drawable.img_watermark_cn; break;
                case "zh-tw": watermarkResourceId = R.drawable.img_watermark_tw; break;
                case "in-id": watermarkResourceId = R.drawable.img_watermark_in; break;
                case "ru-ru": watermarkResourceId = R.drawable.img_watermark_py; break;
                case "ja-jp": watermarkResourceId = R.drawable.img_watermark_jp; break;
                case "pt-pt": case "pt-br":
                    watermarkResourceId = R.drawable.img_watermark_por;
                    break;
                default: watermarkResourceId = R.drawable.img_watermark_en;
            }
            return share.shareImageWithWaterMark(title, bitmapShare, watermarkResourceId);
        } else {
            return share.shareImage(title, bitmapShare);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
