/*
 * Checks SMediaLibraryLoader against the media store that TestMediaStore installs before each test
 * and fills with images and videos in cache-dir folders. The loaded library lists all media and
 * groups them into one folder entry per directory, and getMediaInfoList looks up a folder's media
 * by path. The second test drives the loader through start, stop and start again, and checks that
 * the restart hands back the library it already loaded.
 */
package com.velsadex.slib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMediaLibraryLoaderTest {
    private Context mCtx;
    private File mDcim;

    @Before
    public void setUp() {
        mCtx = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        // Only a path here; this line creates nothing on disk.
        mDcim = new File(mCtx.getCacheDir(), "DCIM");
    }

    private static List<String> paths(List<SMediaInfo> list) {
        List<String> paths = new ArrayList<>();
        for (SMediaInfo info : list) paths.add(info.path);
        return paths;
    }

    @Test
    public void mediaGroupByTheFolderThatHoldsThem() throws Exception {
        // The expected order a, b, c shows a larger final argument sorts first: 300, 200, 100.
        String a = TestMediaStore.addImage(mCtx, mDcim, "a.png", 4, 4, 300);
        String c = TestMediaStore.addImage(mCtx, new File(mCtx.getCacheDir(), "Pictures"), "c.png", 4, 4, 100);
        String b = TestMediaStore.addImage(mCtx, new File(mDcim, "sub"), "b.png", 4, 4, 200);
        String v = TestMediaStore.addVideo(mCtx, mDcim, "v.mp4", 50);

        // loadInBackground is called directly, so the query runs on the test thread.
        SMediaLibrary library = new SMediaLibraryLoader(mCtx, SMediaLibraryLoader.LOAD_IMAGES_AND_VIDEOS).loadInBackground();

        // Images newest first, then videos.
        assertEquals(Arrays.asList(a, b, c, v), paths(library.mediaInfoList));
        assertEquals(SMediaInfo.Type.VIDEO, library.mediaInfoList.get(3).type);
        // a is the first media added, so its content URI ends in id 1.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", library.mediaInfoList.get(0).uri.toString());

        // A sub folder is a folder of its own; folders come in the order of their first media.
        assertEquals(3, library.mediaFolderList.size());
        SMediaFolderInfo dcim = library.mediaFolderList.get(0);
        // A folder's path keeps a trailing separator.
        assertEquals(mDcim.getPath() + File.separator, dcim.path);
        assertEquals(Arrays.asList(a, v), paths(dcim.mediaList));
        // The folders come in the order DCIM, DCIM/sub, Pictures, following a, b, c.
        assertEquals(Arrays.asList(b), paths(library.mediaFolderList.get(1).mediaList));

        assertEquals(Arrays.asList(a, v), paths(library.getMediaInfoList(mDcim.getPath())));
        // An empty path returns every media item, all four.
        assertEquals(4, library.getMediaInfoList("").size());
        // An unknown folder gives null, not an empty list.
        assertNull(library.getMediaInfoList(new File(mDcim, "none").getPath()));

        SMediaLibrary images = new SMediaLibraryLoader(mCtx, SMediaLibraryLoader.LOAD_IMAGES_ONLY).loadInBackground();
        // Loading images only drops the video v.
        assertEquals(Arrays.asList(a, b, c), paths(images.mediaInfoList));
    }

    @Test
    public void aRestartHandsOutTheLoadedLibraryAtOnce() throws Exception {
        TestMediaStore.addImage(mCtx, mDcim, "a.png", 4, 4, 300);
        SMediaLibraryLoader loader = new SMediaLibraryLoader(mCtx, SMediaLibraryLoader.LOAD_IMAGES_ONLY);
        List<SMediaLibrary> got = new ArrayList<>();
        loader.registerListener(0, (l, data) -> got.add(data));
        loader.startLoading();
        // Up to 500 rounds of 10 ms, idling the looper so the background result reaches the
        // listener.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.stopLoading();
        loader.startLoading();
        // The second delivery happens inside startLoading with no idling, and assertSame shows it
        // is the same library object, handed over again rather than rebuilt.
        assertEquals(2, got.size());
        assertSame(got.get(0), got.get(1));
    }
}
