/*
 * Shows a horizontally swipeable series of images, one page per URL, inside a ViewPager. The
 * public init builds one PagerFragment per URL, and the adapter serves pages from that list. Each
 * page loads its URL with Glide whenever it resumes, cropped to fill and cross-faded in. A tap on
 * a page's image goes to that page's own handler, which forwards the position and URL to the
 * handler set on the viewer. The viewer reads its handler at tap time, so it may be set before or
 * after init.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import java.util.ArrayList;
import java.util.List;

public class SPhotoViewer extends ViewPager {
    private static final String TAG = "SPhotoViewer";
    private static final boolean DEBUG = false;

    /**
     * Read on every tap, so it can be changed or set to null at any time without rebuilding the
     * pages.
     */
    private EventHandler mEventHandler;
    /**
     * Starts empty, so getCount is 0 and no page shows until init succeeds; each successful init
     * replaces the list.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    /**
     * Updated both by setCurPos and by scroll callbacks, so it follows user swipes as well as
     * calls from code.
     */
    private int mCurPosition;

    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position " + position);
            Fragment fragment = null;
            // An out-of-range position yields null instead of throwing.
            if (position >= 0 && position < mFragments.size()) {
                fragment = mFragments.get(position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * Pages are kept in the fragment manager under this id, so it holds the URL as well as the
         * position: a page left there by an earlier init with another URL is not shown again.
         */
        @Override
        public long getItemId(int position) {
            String url = mFragments.get(position).getArguments().getString(PagerFragment.ARG_URL);
            // The position fills the high 32 bits and the URL hash is added below it, so position
            // 1 with hash 42 gives 4294967296 + 42. A null URL is hashed as the text "null" by
            // String.valueOf, so it does not throw.
            return ((long) position << 32) + String.valueOf(url).hashCode();
        }

        /**
         * The manager may hand back a page it kept, such as one it restored when the activity was
         * recreated, so the page shown takes the tap handler of this position's new page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PagerFragment fragment = (PagerFragment) super.instantiateItem(container, position);
            // The handler taken from the list forwards to the viewer, so a reused page still
            // reports taps.
            fragment.setEventHandler(((PagerFragment) mFragments.get(position)).mEventHandler);
            return fragment;
        }
    }

    public SPhotoViewer(Context context) {
        this(context, null);
    }

    public SPhotoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from the constructors; it only wires up scroll tracking and differs from the public
     * init, which builds the pages.
     */
    private void init() {

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
                // The position given here is the page at the left edge during a scroll, so
                // mCurPosition changes as the user drags and not only when a page settles.
                mCurPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
            }
        });
    }

    /**
     * Returns without changes on a null activity or a null or empty list, so any pages already
     * shown stay in place. A null entry in the list still gets a page, but that page loads no
     * image.
     */
    public void init(SActivityBase act, List<String> urls) {
        if (act == null)
            return;
        if (urls == null)
            return;
        if (urls.size() <= 0)
            return;

        mFragments = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            PagerFragment fragment = PagerFragment.newInstance(i, urls.get(i));
            fragment.setEventHandler(new PagerFragment.EventHandler() {
                @Override
                public void onClick(int pos, String url) {
                    if (mEventHandler != null)
                        mEventHandler.onClick(pos, url);
                }
            });
            mFragments.add(fragment);
        }
        // A new adapter resets the pager to the new page list, using the activity's support
        // fragment manager to host the pages.
        setAdapter(new PagerAdapter(act.getSupportFragmentManager()));
    }

    public void setCurPos(int pos) {
        if (pos < 0)
            return;
        if (pos >= mFragments.size())
            return;

        // Stored right away so getCurPos returns the new value without waiting for the scroll
        // callbacks.
        mCurPosition = pos;
        setCurrentItem(pos);
    }

    public int getCurPos() {
        return mCurPosition;
    }

    /**
     * Static and public with an empty constructor, so the fragment manager can recreate it and
     * restore its state from the arguments bundle alone.
     */
    public static class PagerFragment extends Fragment {
        private static final String ARG_XML_RES = "xml_resource";
        private static final String ARG_POS = "pos";
        private static final String ARG_URL = "url";

        private ImageView mIvImage;

        private int mPos = 0;
        private String mUrl = "";
        private EventHandler mEventHandler;

        public static PagerFragment newInstance(int pos, String url) {
            PagerFragment fragment = new PagerFragment();

            // The layout resource travels in the arguments together with the position and URL, so
            // a recreated page inflates the same view.
            Bundle args = newArguments(pos, url, R.layout.slib_fragment_photo_viewer);
            fragment.setArguments(args);

            return fragment;
        }

        private static Bundle newArguments(int pos, String url, int xmlRes) {
            log("newArguments");

            Bundle args = new Bundle();
            args.putInt(ARG_POS, pos);
            args.putString(ARG_URL, url);
            args.putInt(ARG_XML_RES, xmlRes);
            return args;
        }

        public PagerFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            log("onCreateView");
            Bundle args = getArguments();
            // With no arguments no view is inflated, so mIvImage stays null and update skips
            // loading.
            if(args != null) {
                mPos = args.getInt(ARG_POS);
                mUrl = args.getString(ARG_URL);
                return inflater.inflate(args.getInt(ARG_XML_RES), container, false);
            } else {
                return null;
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            log("onViewCreated");
            init(view);
        }

        @Override
        public void onResume() {
            super.onResume();
            log("onResume");
            // Runs on every resume, so the image is requested again each time the page becomes
            // active.
            update();
        }

        private void init(View view) {
            // The inflated layout must contain an ImageView with id iv_image, because the click
            // listener is set on it right away.
            mIvImage = view.findViewById(R.id.iv_image);
            mIvImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mPos and mUrl come from the arguments in onCreateView, so a tap reports the
                    // values this page was created with.
                    if (mEventHandler != null)
                        mEventHandler.onClick(mPos, mUrl);
                }
            });
        }

        private void update() {
            // An empty or missing URL leaves the image view as inflated.
            if (mUrl == null || mUrl.isEmpty())
                return;

            if (mIvImage == null)
                return;

            // Any exception thrown while starting the load is caught, and because log has an empty
            // body the message is not recorded anywhere.
            try {
                Glide.with(mIvImage.getContext())
                        .load(mUrl)
                        .apply(new RequestOptions().centerCrop())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mIvImage);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        public void setEventHandler(EventHandler eventHandler) {
            mEventHandler = eventHandler;
        }

        public interface EventHandler {
            void onClick(int pos, String url);
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public interface EventHandler {
        void onClick(int pos, String url);
    }

    /**
     * The empty body makes every log call do nothing, although callers still build their message
     * strings.
     */
    private static void log(String str) {
    }
}
