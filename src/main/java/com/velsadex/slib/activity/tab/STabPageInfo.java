/*
 * Plain holder of one page's display settings in public fields, with no logic; callers fill only
 * what the page uses.
 */
package com.velsadex.slib.activity.tab;

/**
 * A page of a tab or guide activity: its title, tab and top buttons. 0 or null means none.
 */
public class STabPageInfo {
    public String title;
    public int titleResId;
    public int titleColorResId;
    public int titleDrawableLeftResId;
    public int titleDrawableRightResId;

    public int tabNameResId;
    // Tab icons when selected and when not.
    public int pageHiIconResId;
    public int pageBgIconResId;

    public int pageTopBtnResId;
    /**
     * Each URL sits next to the resource id of its button.
     */
    public String pageTopBtnUrl;
    public int pageTopBtnLeftResId;
    public String pageTopBtnLeftUrl;
}
