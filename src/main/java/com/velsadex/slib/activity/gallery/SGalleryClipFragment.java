/*
 * Crops the image currently chosen in SGalleryActivity to the shape, aspect ratio and radius the
 * activity was started with. Each resume reloads the image from the activity's current path into
 * the SClipFrame and shows the confirm and cancel buttons; tapping the frame hides or shows them
 * again. Confirm saves the cropped bitmap as a PNG in private image storage, records its path on
 * the activity if saving succeeded, and calls confirm() to finish with the result. Cancel goes
 * back to the review fragment through the activity's startFragment.
 */
package com.velsadex.slib.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SGalleryClipFragment extends Fragment {
    private static final boolean DEBUG = false;

    private static final String TAG = "SGalleryClipFragment";

    private SClipFrame mScfClip;

    private SImageButton mSibConfirm;
    private SImageButton mSibCancel;
    /**
     * True while both buttons are slid out of view; the frame's click listener reads it to decide
     * whether to show or hide them.
     */
    private boolean mConfirmButtonHid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slib_fragment_gallery_clip, container, false);

        setupViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The image and shape are reloaded on every resume, so they follow whatever the activity's
        // current path is at that moment.
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if(activity != null)
            update(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViews(View v) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        // With no host activity the listeners are never attached and the fields stay null.
        if(activity == null) return;

        mSibConfirm = v.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bitmap bmp = mScfClip.getBitmap();

                String uri = activity.getCurUriString();
                log("uri " + uri);

                String fileName = SFileManager.getFileName(uri);
                log("fileName " + fileName);

                // The saved name is the source's file name from SFileManager.getFileName, then the
                // activity's clip suffix, then ".png".
                String filePath = SFileManager.getPrivateImagePath(activity,  fileName + activity.getClipSuffix() + ".png");
                log("filePath " + filePath);

                // The path is handed to the activity only when the file was saved; otherwise the
                // result carries no clip.
                boolean res = SFileManager.saveImageFile(filePath, bmp, 90, true);
                log("saveImageFile res " + res);

                if (res)
                    activity.setClipUriString(filePath);
                // confirm() runs even when saving failed, so the activity still finishes with the
                // picked path.
                activity.confirm();
            }
        });

        mSibCancel = v.findViewById(R.id.sib_cancel);
        mSibCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.startFragment(SGalleryReviewFragment.class);
            }
        });

        mScfClip = v.findViewById(R.id.scf_img_clip);
        mScfClip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(mConfirmButtonHid) {
                    mConfirmButtonHid = false;
                    mSibConfirm.show();
                    mSibCancel.show();
                } else {
                    mConfirmButtonHid = true;
                    // Confirm slides out toward the end edge and cancel toward the start edge, so
                    // they leave by opposite sides.
                    mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
                    mSibCancel.hide(SSidePanelInterface.HideDirection.START);
                }
            }
        });

        // The buttons start hidden here; update() shows them again on resume.
        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }

    private void update(SGalleryActivity activity) {
        String uri = activity.getCurUriString();
        int clipShape = activity.getClipShape();
        float clipW = activity.getClipW();
        float clipH = activity.getClipH();
        float clipR = activity.getClipR();

        // The current URI string is read as a plain file path.
        Bitmap bmp = BitmapFactory.decodeFile(uri);
        // The height-to-width ratio sets the crop frame's proportions; for example a 300 by 200
        // clip gives 200/300, about 0.667.
        mScfClip.setup(bmp, clipShape, clipH/clipW, clipR);

        String clipNote = activity.getClipNote();
        if(clipNote != null) {
            // The note view is looked up through the activity, not this fragment's own view.
            TextView tvNote = activity.findViewById(R.id.tv_note);
            tvNote.setText(clipNote);
        }

        mConfirmButtonHid = false;
        mSibConfirm.show();
        mSibCancel.show();
    }

    @SuppressWarnings("ConstantConditions")
    private static void log(String str) {
        if(!DEBUG)
            return;

        Log.i(TAG, str);
    }
}
