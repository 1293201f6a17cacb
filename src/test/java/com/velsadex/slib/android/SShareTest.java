/*
 * Checks that sharing a view as an image under an Indonesian default locale saves a watermarked
 * image through MediaStore and starts a chooser. The test grants the storage permission and builds
 * a host screen. It then registers an output stream for the first gallery entry, so the saved
 * bytes can be decoded and their pixels read. tearDown puts back the locale captured when the test
 * object was made, so the changed default does not leak into later tests.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SShareTest {
    /** Any screen of the app; image sharing needs one for the storage permission. */
    public static class Host extends SActivityBase {}

    /**
     * Captured when the test object is built, before the test changes the default, so tearDown can
     * restore it.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void anIndonesianPhoneSharesTheImageWithTheIndonesianWatermark() {
        Locale.setDefault(new Locale("in", "ID"));
        // Granted before the activity is built, so the share finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ShadowContentResolver resolver = shadowOf(host.getContentResolver());
        // what MediaStore writes into the first gallery entry of this run
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Robolectric's resolver keeps only the bytes written to a URI registered in advance. The
        // id "1" matches only if this share makes the first insert into the images table in this
        // run.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), image);
        View view = new View(host);
        view.setBackgroundColor(Color.WHITE);
        // A view that is never attached to a window has no size until it is laid out by hand. The
        // 300 by 200 layout gives it the area that is captured.
        view.layout(0, 0, 300, 200);

        assertTrue(SShare.shareViewAsImage(host, "title", view, true));

        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Bitmap shared = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        // The view is 200 px tall, so a 300 px image shows the share adds height beyond the view's
        // own.
        assertEquals(300, shared.getHeight());
        // the logo sits 20 px in from the left and the bottom: the green of img_watermark_in
        int px = shared.getPixel(40, shared.getHeight() - 30);
        assertTrue(Integer.toHexString(px), Color.green(px) > 120 && Color.red(px) < 60 && Color.blue(px) < 110);
    }
}
