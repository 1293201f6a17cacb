/*
 * Loads images and videos through a loader and shows them in an SMediaLibView, which the host
 * SGalleryActivity configures with its grid size and selection limit. Each finished load rebuilds
 * the grid and keeps the current picks. A tap stores the item's path and position in the activity,
 * then switches to the review fragment. The fragment must live in an SGalleryActivity, since it
 * casts getActivity to that class.
 */
package com.velsadex.slib.activity.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.media.SMediaLibrary;
import com.velsadex.slib.media.SMediaLibraryLoader;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.List;

/**
 * The media grid. A tap on an item opens it in the review fragment; in multi-select mode the
 * confirm button returns the picked items.
 */
public class SGalleryListFragment extends Fragment {
    /**
     * The only loader of this fragment; initLoader with an id already in use reuses that loader
     * and its last result.
     */
    private static final int LOADER_ID = 0;

    private SMediaLibView mMediaLibView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slib_fragment_gallery_list, container, false);

        setupViews(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreateView, so mMediaLibView is already set when the first
        // result arrives.
        getLoaderManager().initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<SMediaLibrary>() {
            @Override
            public Loader<SMediaLibrary> onCreateLoader(int id, Bundle args) {
                return new SMediaLibraryLoader(getContext(), SMediaLibraryLoader.LOAD_IMAGES_AND_VIDEOS);
            }

            @Override
            public void onLoadFinished(Loader<SMediaLibrary> loader, SMediaLibrary data) {
                update(data);
            }

            @Override
            public void onLoaderReset(Loader<SMediaLibrary> loader) {
            }
        });
    }

    private void setupViews(View v) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        // Without a host activity, no listeners are attached and mMediaLibView stays null.
        if(activity == null) return;

        mMediaLibView = v.findViewById(R.id.slib_fgl_mlv_media);

        v.findViewById(R.id.slib_fgl_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        // Only a multiple choice needs a confirm button: a single one confirms on select.
        View confirm = v.findViewById(R.id.slib_fgl_stb_confirm);
        confirm.setVisibility(activity.getSelMax() > SGalleryActivity.SELECTION_SINGLE ? View.VISIBLE : View.GONE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.confirm();
            }
        });
    }

    /**
     * Refills the grid with the loaded media. A reload keeps the items picked so far.
     */
    private void update(SMediaLibrary library) {
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if(activity == null || library == null) return;

        // Starts from the activity's selection and replaces it with the view's own picks when
        // there are any. For example, an initial [a] with picks b and c gives [b, c]; with no
        // picks, the activity's array is used, as on the first load.
        String[] selected = activity.getSelectedArr();
        List<SMediaInfo> oldSelected = mMediaLibView.getSelectedItems();
        if(!oldSelected.isEmpty()) {
            selected = new String[oldSelected.size()];
            for(int i = 0; i < selected.length; i++)
                selected[i] = oldSelected.get(i).path;
        }

        mMediaLibView.setup(activity, library.getMediaInfoList(null), activity.getGridNum(), activity.getSelMax());
        mMediaLibView.setSelectedItems(selected);
        mMediaLibView.setOnClickListener(new SMediaLibView.OnClickListener() {
            @Override
            public void onClick(SMediaInfo info, int index) {
                // Looks the activity up again at click time, since the fragment may have been
                // detached by then.
                SGalleryActivity activity = (SGalleryActivity) getActivity();
                if(activity == null) return;
                activity.setCurUriString(info.path);
                activity.setCurPos(index);
                activity.startFragment(SGalleryReviewFragment.class);
            }
        });
        activity.setMediaLibView(mMediaLibView);
    }
}
