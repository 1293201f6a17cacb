/*
 * Base for the pages that SGuideActivityBase shows. Each page inflates a layout whose resource id
 * is stored in the arguments bundle built by newArguments. The lifecycle runs onCreateView to
 * inflate, then onViewCreated, which calls init, then onResume, which calls update; the host also
 * calls update when the page becomes current. View lookups, titles and finishing are routed
 * through the host activity.
 */
package com.velsadex.slib.activity.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.activity.SActivityBase;

public abstract class STabFragmentBase extends Fragment {
    protected static final String ARG_XML_RES = "xml_resource";
    protected static final String ARG_INDEX = "index";

    private static final String TAG = "STabFragmentBase";
    private static final boolean DEBUG = false;

    private static void log(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    /**
     * The caller passes this bundle to setArguments; onCreateView reads the layout id from it.
     */
    protected static Bundle newArguments(int index, int xmlResId) {
        log("newArguments");
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_INDEX, index);
        bundle.putInt(ARG_XML_RES, xmlResId);
        return bundle;
    }

    protected abstract void init();
    public abstract void update();
    /**
     * Return true to consume the back key when this page is current.
     */
    public boolean onBackPressed() {
        return false;
    }
    public void onTopBtnClick() {}
    public void onTopBtnLeftClick() {}
    public void onTitleBtnClick() {}

    /**
     * Searches the whole activity's view tree, not just this page's view, so ids must not repeat
     * across pages; returns null when the page is detached.
     */
    protected <T extends View> T findViewById(int id) {
        if (getActivity() != null) {
            return getActivity().findViewById(id);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments no view is created, and then the framework does not call
            // onViewCreated, so init does not run.
            return inflater.inflate(bundle.getInt(ARG_XML_RES), container, false);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        update();
    }

    public void onRelease() {
        log("onRelease");
    }

    public void finish() {
        // The host must be an SActivityBase, or the cast throws; when detached, the host is null
        // and nothing happens.
        SActivityBase context = (SActivityBase) getHost();
        if (context != null)
            context.finish();
    }

    public void setTitle(String title) {
        SActivityBase context = (SActivityBase) getHost();
        // Titles are only forwarded under SGuideActivityBase, which in turn ignores them unless
        // this is the current page.
        if (context instanceof SGuideActivityBase)
            ((SGuideActivityBase) context).setTitle(this, title);
    }

    public void setSubTitle(String title) {
        SActivityBase context = (SActivityBase) getHost();
        if (context instanceof SGuideActivityBase)
            ((SGuideActivityBase) context).setSubTitle(this, title);
    }
}
