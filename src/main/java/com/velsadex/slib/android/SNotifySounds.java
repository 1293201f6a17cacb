/*
 * Plays short notification sounds from a fixed table of raw resources through one static
 * SoundPool. load() must run before play(): it creates the pool and stores the sample id of each
 * requested sound in a table indexed by the SOUND_ID_* constants, with 0 for sounds not requested.
 * play() and stop() share the id of the last started stream, and release() drops the pool so a
 * later load() can rebuild it.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.List;

public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    public static final int SOUND_ID_ADORABLE   = 0;
    public static final int SOUND_ID_CRASH      = 1;
    public static final int SOUND_ID_ICE        = 2;
    public static final int SOUND_ID_FRESH      = 3;
    public static final int SOUND_ID_MAX        = 4;

    /**
     * Order must match the SOUND_ID_* constants, which are used as indexes into this array.
     */
    private static final int[] NOTIFY_SOUNDS = new int[]{
            R.raw.adorable,
            R.raw.crash,
            R.raw.ice,
            R.raw.fresh};

    private static SoundPool sSoundPool;
    /**
     * Sample ids returned by SoundPool.load, indexed by SOUND_ID_*; 0 marks a sound that was not
     * loaded, and play() skips it.
     */
    private static int[] sArrSoundId = new int[SOUND_ID_MAX];
    private static int sPlayingStreamId;

    public static void load(Context context) {
        load(context, null);
    }

    public static void load(Context context, int[] arrLoadId) {
        // Loads only once; a second call with another id list is ignored until release().
        if (sSoundPool != null) return;
        List<Integer> loadIdList = new ArrayList<>();
        // A null or empty array loads all four sounds.
        if (arrLoadId != null && arrLoadId.length != 0) {
            for (int id : arrLoadId) loadIdList.add(id);
        } else {
            for (int i = 0; i < SOUND_ID_MAX; i++) loadIdList.add(i);
        }

        if (SBuild.isLollipop()) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Max streams equals the number of requested sounds, e.g. 2 for {0, 3}, which is how
            // many can sound at the same time.
            sSoundPool = new SoundPool.Builder()
                    .setMaxStreams(loadIdList.size())
                    .setAudioAttributes(attr)
                    .build();
        } else {
            sSoundPool = new SoundPool(loadIdList.size(), AudioManager.STREAM_NOTIFICATION, 0);
        }

        int nCount = 0;
        // Every slot is filled: requested ones with the sample id, others with 0. SoundPool loads
        // asynchronously, so a play() right after load() may be silent.
        for (int i = 0; i < SOUND_ID_MAX; i++) {
            if (loadIdList.contains(i)) sArrSoundId[nCount++] = sSoundPool.load(context, NOTIFY_SOUNDS[i], 1);
            else sArrSoundId[nCount++] = 0;
        }
        sSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {

            }
        });
    }

    /**
     * sArrSoundId keeps its values; play() still returns early because the pool is null.
     */
    public static void release() {
        if (sSoundPool != null) {
            sSoundPool.release();
            sSoundPool = null;
        }
    }

    public static void play(int sndId) {
        if (sndId < 0 || sndId >= SOUND_ID_MAX) return;
        if (sArrSoundId[sndId] <= 0) return;
        if (sSoundPool == null) return;
        // Left volume 0.1, right 1.0, priority 0, no loop, normal rate. Only the newest stream id
        // is kept, so stop() can stop only the most recent sound.
        sPlayingStreamId = sSoundPool.play(sArrSoundId[sndId], 0.1f, 1.0f, 0, 0, 1.0f);
    }

    public static void stop() {
        if (sSoundPool != null && sPlayingStreamId > 0) {
            sSoundPool.stop(sPlayingStreamId);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
