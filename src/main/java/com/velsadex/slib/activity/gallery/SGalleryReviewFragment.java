/*
 * Builds the review screen around one SPhotoViewer that holds only the activity's current item,
 * and routes its buttons to the activity. Back and select both end this fragment, and clip starts
 * SGalleryClipFragment.
 */
package com.velsadex.slib.activity.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.SPhotoViewer;

import java.util.Collections;

/**
 * Shows the current item full size. Select picks it (a single choice confirms at once), clip
 * opens the clip fragment when a clip shape was asked for, back returns to the list.
 */
public class SGalleryReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slib_fragment_gallery_review, container, false);

        setupViews(v);

        return v;
    }

    private void setupViews(View v) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        // Without a host activity, the view stays as inflated, with no listeners.
        if(activity == null) return;

        SPhotoViewer photoViewer = v.findViewById(R.id.slib_fgr_spv_photo);
        // The viewer's pages live in the activity's fragment manager, tagged by the viewer's id,
        // so each review takes a new id to get its own page instead of the last review's.
        photoViewer.setId(View.generateViewId());
        // A single-item list, so the viewer shows only the item set by the list fragment's tap.
        photoViewer.init(activity, Collections.singletonList(activity.getCurUriString()));

        v.findViewById(R.id.slib_fgr_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.finishCurFragment();
            }
        });

        v.findViewById(R.id.slib_fgr_stb_select).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The pick is recorded before the fragment is finished, so it is in place when the
                // list shows again.
                activity.selectCurItem();
                activity.finishCurFragment();
            }
        });

        View clip = v.findViewById(R.id.slib_fgr_stb_clip);
        // Compared with CLIP_NONE; any other shape value shows the button.
        clip.setVisibility(activity.getClipShape() != SGalleryActivity.CLIP_NONE ? View.VISIBLE : View.GONE);
        clip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.startFragment(SGalleryClipFragment.class);
            }
        });
    }
}
