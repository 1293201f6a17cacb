/*
 * Runs a media picker that lets the user choose one or several images and can crop one image to a
 * fixed shape. Options arrive as extras from the two static startActivityForResult launchers and
 * are parsed in onResume into fields that the gallery fragments read through package-private
 * getters. The list fragment is hosted in its own container, while a review or clip fragment is
 * placed in a second container and tracked in mCurFragment. Fragments report back through
 * setCurUriString, setCurPos, setMediaLibView and setClipUriString, and confirm() turns that
 * shared state into the result Intent. Every fragment switch goes through startFragment, which
 * defers the transaction on a Handler.
 */
package com.velsadex.slib.activity.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.io.File;
import java.util.ArrayList;

public class SGalleryActivity extends SActivityBase {
    private static final boolean DEBUG = false;

    public static final int GRID_MIN = 1;
    public static final int GRID_DEFAULT = 4;
    public static final int GRID_MAX = 6;

    /**
     * Clip shapes; CLIP_NONE means the picked image is returned without cropping.
     */
    public static final int CLIP_NONE = -1;
    public static final int CLIP_SHAPE_RECT = 0; //rectangle
    public static final int CLIP_SHAPE_ROUND_RECT = 1; //round rectangle
    public static final int CLIP_SHAPE_CIRCLE = 2; //circle

    private static final String TAG = "SGalleryActivity";

    /**
     * Result keys: a string list of picked paths, and the path of a saved cropped image.
     */
    public static final String EXTRA_RESULT_PATH_LIST = "EXTRA_RESULT_PATH_LIST";
    public static final String EXTRA_RESULT_CLIP = "EXTRA_RESULT_CLIP";

    private static final String EXTRA_SELECTION_MAX = "EXTRA_SELECTION_MAX";
    private static final String EXTRA_CUR_SELECTED_ARRAY = "EXTRA_CUR_SELECTED_ARRAY";
    private static final String EXTRA_GRID_NUM = "EXTRA_GRID_NUM";
    private static final String EXTRA_CLIP_SUFFIX = "EXTRA_CLIP_SUFFIX";
    private static final String EXTRA_CLIP_SHAPE = "EXTRA_CLIP_SHAPE";
    private static final String EXTRA_CLIP_W = "EXTRA_CLIP_W";
    private static final String EXTRA_CLIP_H = "EXTRA_CLIP_H";
    private static final String EXTRA_CLIP_R = "EXTRA_CLIP_R";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";

    public static final int SELECTION_SINGLE = 1;

    private Fragment mCurFragment;
    private boolean mListFragmentStarted = false;
    private SMediaLibView mMediaLibView;

    /**
     * Defaults for when no extras were passed: single selection, nothing preselected, four grid
     * columns and no clipping.
     */
    private int mSelMax = SELECTION_SINGLE;
    private String[] mSelectedArr = new String[0];
    private int mGridNum = GRID_DEFAULT;
    private int mClipShape = CLIP_NONE;
    private float mClipW;
    private float mClipH;
    private float mClipR;
    private String mClipSuffix = "";
    private String mClipNote = "";

    /**
     * Shared with the fragments: the image being viewed, its position in the media list, and the
     * saved crop file. mClipUriString stays "" until a crop has been saved.
     */
    private String mCurUriString = "";
    private int mCurPos = -1;
    private String mClipUriString = "";

    private ArrayList<String> mResultPathList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_aga_lay_password_protect;
        super.onCreate(savedInstanceState);

        // Added to the base class's permission list, read storage is needed before the library can
        // list images.
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        setContentView(R.layout.slib_activity_gallery);

        Glide.get(this).setMemoryCategory(MemoryCategory.LOW); //for memory saving

        // Result code 2 stays in place unless confirm() replaces it with code 1.
        setResult(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");

        // Returns early once the inherited isOnResumeFinished flag is set; until then each resume
        // re-reads the extras and, only if it has not yet run, starts the list fragment.
        if(isOnResumeFinished)
            return;

        // Extras are read here rather than in onCreate, so they are in place before the list
        // fragment asks for them.
        parseIntentExtra();

        if(!mListFragmentStarted)
            startFragment(SGalleryListFragment.class);
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle == null)
            return;

        mSelMax = bundle.getInt(EXTRA_SELECTION_MAX, SELECTION_SINGLE);
        String curSelectedArrayJson = bundle.getString(EXTRA_CUR_SELECTED_ARRAY, "[]");
        // Gson turns the JSON string into an array; the default "[]" gives an empty array.
        mSelectedArr = (new Gson()).fromJson(curSelectedArrayJson, String[].class);
        mGridNum = bundle.getInt(EXTRA_GRID_NUM, GRID_DEFAULT);
        mClipSuffix = bundle.getString(EXTRA_CLIP_SUFFIX, "");
        mClipShape = bundle.getInt(EXTRA_CLIP_SHAPE, CLIP_NONE);
        mClipW = bundle.getFloat(EXTRA_CLIP_W, 0);
        mClipH = bundle.getFloat(EXTRA_CLIP_H, 0);
        mClipR = bundle.getFloat(EXTRA_CLIP_R, 0);
        mClipNote = bundle.getString(EXTRA_CLIP_NOTE, "");

        // Shapes without usable dimensions fall back to no clipping: a circle needs a positive
        // radius, and a rectangle or rounded rectangle needs positive width and height. For
        // example RECT with width 300 and height 0 becomes CLIP_NONE. Values outside the known
        // shapes pass through unchanged here.
        if(mClipShape == CLIP_SHAPE_CIRCLE && mClipR <= 0)
            mClipShape = CLIP_NONE;
        else if((mClipShape == CLIP_SHAPE_RECT || mClipShape == CLIP_SHAPE_ROUND_RECT) && (mClipW <= 0 || mClipH <= 0))
            mClipShape = CLIP_NONE;
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        // Result of the system camera request. A cancelled or failed capture has its pending file
        // deleted; in both cases a media scan broadcast is sent for that path so the system media
        // store picks up the change.
        if(requestCode == 10301) {
            log("REQUEST_CODE_SYS_CAMERA resultCode " + resultCode);
            String fileName = SMediaLibView.getLastTakePhotoFileName();
            log("REQUEST_CODE_SYS_CAMERA fileName " + fileName);

            if(resultCode != RESULT_OK) {
                // Any failure while deleting is only logged, so the scan broadcast below still
                // goes out.
                try {
                    log("REQUEST_CODE_SYS_CAMERA delete " + fileName);
                    File file = new File(fileName);
                    if (file.exists()) {
                        log("res: " + file.delete());
                    }
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            //update system
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(fileName));
            intent.setData(contentUri);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // While a review or clip fragment is shown, back removes it and returns to the list
        // instead of leaving the activity.
        if(mCurFragment != null)
            startFragment(null);
        else
            super.onBackPressed();
    }

    int getSelMax() {
        return mSelMax;
    }

    String[] getSelectedArr() {
        return mSelectedArr;
    }

    int getGridNum() {
        return mGridNum;
    }

    String getClipSuffix() {
        return mClipSuffix;
    }

    int getClipShape() {
        return mClipShape;
    }

    float getClipW() {
        return mClipW;
    }

    float getClipH() {
        return mClipH;
    }

    float getClipR() {
        return mClipR;
    }

    String getClipNote() {
        return mClipNote;
    }

    String getCurUriString() {
        return mCurUriString;
    }

    void setCurUriString(String uriString) {
        mCurUriString = uriString;
    }

    void setMediaLibView(SMediaLibView mediaLibView) {
        mMediaLibView = mediaLibView;
    }

    void setCurPos(int curPos) {
        mCurPos = curPos;
    }

    void setClipUriString(String uriString) {
        mClipUriString = uriString;
    }

    /**
     * In single selection the current image is the answer and the activity finishes at once; with
     * several allowed, the item at mCurPos is passed to the media library view, and only when both
     * a position and a view have been set.
     */
    void selectCurItem() {
        if(mSelMax == SELECTION_SINGLE)
            confirm();
        else {
            if(mCurPos >= 0 && mMediaLibView != null) {
                log("mCurPos " + mCurPos);
                mMediaLibView.selectItem(mCurPos);
            }
        }
    }

    void confirm() {
        Intent intent = new Intent();
        mResultPathList.clear();
        // Single selection returns exactly one path, mCurUriString. Otherwise the paths come from
        // the media library view's selected items, and the list is empty if no view was set.
        if(mSelMax == SELECTION_SINGLE)
            mResultPathList.add(mCurUriString);
        else if(mMediaLibView != null) {
            for(SMediaInfo info : mMediaLibView.getSelectedItems()) {
                mResultPathList.add(info.path);
            }
        }
        intent.putStringArrayListExtra(EXTRA_RESULT_PATH_LIST, mResultPathList);
        // mClipUriString starts as "", so the clip extra holds "" unless the clip fragment saved a
        // crop.
        if(mClipUriString != null)
            intent.putExtra(EXTRA_RESULT_CLIP, mClipUriString);
        setResult(1, intent);

        finish();
    }

    void startFragment(Class<?> cls) {
        // Maps a fragment class to its runnable; null or any other class maps to runnableEmpty,
        // which removes the fragment now shown.
        Runnable taskBeStarted;
        if (cls == SGalleryReviewFragment.class)
            taskBeStarted = runnableReview;
        else if (cls == SGalleryClipFragment.class)
            taskBeStarted = runnableClip;
        else if (cls == SGalleryListFragment.class)
            taskBeStarted = runnableList;
        else
            taskBeStarted = runnableEmpty;

        // The switch is posted to the current thread's looper and then delayed another 20 ms, so
        // it never runs inside the caller's own call stack. A Handler built this way needs a
        // thread with a looper, here the main thread.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(taskBeStarted, 20);
            }
        });
    }

    private Runnable runnableList = new Runnable() {
        @Override
        public void run() {
            // Marks the list as started so later resumes do not replace it again.
            mListFragmentStarted = true;
            SGalleryListFragment fragment = new SGalleryListFragment();
            // The list lives in its own container, so adding or removing review and clip fragments
            // in the frame container leaves it in place. commitAllowingStateLoss lets the commit
            // go ahead even after the activity state has been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.slib_aga_list_container, fragment).commitAllowingStateLoss();
        }
    };

    private Runnable runnableReview = new Runnable() {
        @Override
        public void run() {
            // Each call creates a new fragment instance, which replaces whatever the frame
            // container held.
            mCurFragment = new SGalleryReviewFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
            fragmentTransaction.replace(R.id.slib_aga_frame_container, mCurFragment).commitAllowingStateLoss();
        }
    };

    private Runnable runnableClip = new Runnable() {
        @Override
        public void run() {
            mCurFragment = new SGalleryClipFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.slib_aga_frame_container, mCurFragment).commitAllowingStateLoss();
        }
    };

    private Runnable runnableEmpty = new Runnable() {
        @Override
        public void run() {
            // Does nothing when no fragment is shown, so repeated back presses or
            // finishCurFragment calls are harmless.
            if(mCurFragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
                fragmentTransaction.remove(mCurFragment).commitAllowingStateLoss();
                mCurFragment = null;
            }
        }
    };

    void finishCurFragment() {
        if(mCurFragment != null)
            startFragment(null);
    }

    /**
     * Launcher for picking one image, optionally with cropping; it sends no selection maximum, so
     * the picker always runs in single selection. Only an SActivityBase or SDialogBase target with
     * a request code from 10030 to 10039 starts anything; any other call returns silently.
     */
    public static void startActivityForResult(Object target,
                                              int requestCode,
                                              int gridNum,
                                              String clipSuffix,
                                              int clipShape,
                                              float clipW,
                                              float clipH,
                                              float clipR,
                                              String clipNote) {
        boolean isActivity = target instanceof SActivityBase;
        boolean isDialog = target instanceof SDialogBase;
        if(!isActivity && !isDialog)
            return;

        if(requestCode < 10030 || requestCode > 10039)
            return;

        Context context = isActivity ? (SActivityBase) target : ((SDialogBase) target).getContext();
        Intent intent = new Intent(context, SGalleryActivity.class);
        // A grid number outside 1 to 6 is not sent, so the picker uses its default of 4.
        if(gridNum >= GRID_MIN && gridNum <= GRID_MAX)
            intent.putExtra(EXTRA_GRID_NUM, gridNum);
        if(clipSuffix != null)
            intent.putExtra(EXTRA_CLIP_SUFFIX, clipSuffix);
        // Because default sits before CLIP_NONE with no break, an unknown shape is sent as
        // CLIP_NONE. Only the dimensions that the chosen shape uses are sent: a circle sends only
        // the radius, a rounded rectangle sends width, height and radius.
        switch (clipShape) {
            default:
            case CLIP_NONE:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_NONE);
                break;
            case CLIP_SHAPE_CIRCLE:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_CIRCLE);
                intent.putExtra(EXTRA_CLIP_R, clipR);
                break;
            case CLIP_SHAPE_ROUND_RECT:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_ROUND_RECT);
                intent.putExtra(EXTRA_CLIP_W, clipW);
                intent.putExtra(EXTRA_CLIP_H, clipH);
                intent.putExtra(EXTRA_CLIP_R, clipR);
                break;
            case CLIP_SHAPE_RECT:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_RECT);
                intent.putExtra(EXTRA_CLIP_W, clipW);
                intent.putExtra(EXTRA_CLIP_H, clipH);
                break;
        }
        if(clipNote != null)
            intent.putExtra(EXTRA_CLIP_NOTE, clipNote);
        // Only an activity target gets the fade transition; a dialog starts the picker through its
        // own startActivityForResult.
        if(isActivity) {
            SActivityBase activity = (SActivityBase) target;
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        } else
            ((SDialogBase) target).startActivityForResult(intent, requestCode);
    }

    /**
     * Launcher for picking several images without cropping. A selectionMax of 0 or less is not
     * sent, so the picker falls back to single selection; a null JSON string leaves the
     * preselection empty.
     */
    public static void startActivityForResult(Object target,
                                              int requestCode,
                                              int selectionMax,
                                              int gridNum,
                                              String curSelectedArrayJson) {
        boolean isActivity = target instanceof SActivityBase;
        boolean isDialog = target instanceof SDialogBase;
        if(!isActivity && !isDialog)
            return;

        if(requestCode < 10030 || requestCode > 10039)
            return;

        Context context = isActivity ? (SActivityBase) target : ((SDialogBase) target).getContext();
        Intent intent = new Intent(context, SGalleryActivity.class);
        if(selectionMax > 0)
            intent.putExtra(EXTRA_SELECTION_MAX, selectionMax);
        if(gridNum >= GRID_MIN && gridNum <= GRID_MAX)
            intent.putExtra(EXTRA_GRID_NUM, gridNum);
        if(curSelectedArrayJson != null)
            intent.putExtra(EXTRA_CUR_SELECTED_ARRAY, curSelectedArrayJson);
        if(isActivity) {
            SActivityBase activity = (SActivityBase) target;
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        } else
            ((SDialogBase) target).startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("ConstantConditions")
    private static void log(String str) {
        if(!DEBUG)
            return;

        Log.i(TAG, str);
    }
}
