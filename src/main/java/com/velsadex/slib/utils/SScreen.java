/*
 * Caches display figures in static fields and uses them to convert dp to pixels, size placeholder
 * views for the status bar, cutout and navigation bar, and lift a view above the soft keyboard.
 * load must run first: until then density is -1 and the converters return -1. setStatusBarView,
 * reached through supportFixForCutout, sets viewAreaHeight, which putAboveKeyboard compares with
 * the visible window frame. The remaining methods toggle window and system UI flags by platform
 * version.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SScreen {
    private static final String TAG = SScreen.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    // Shared by all callers; -1 marks that no load call has run yet.
    public static float density = -1;
    public static int statusBarHeight = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    // Starts equal to screenHeight after load; setStatusBarView lowers it by the standard status
    // bar height when there is no cutout.
    public static int viewAreaHeight = 0;
    private static int STANDARD_STATUS_BAR_HEIGHT_IN_DP = 24;

    // Sets only density, leaving the screen sizes at their earlier values.
    public static void load(Context context) {
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }
    }

    public static void load(SActivityBase activity) {
        if (activity == null) return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        viewAreaHeight = screenHeight;
        // Taken from this library's own dimension resource, not measured from the window.
        statusBarHeight = (int) activity.getResources().getDimension(R.dimen.status_bar_height);
    }

    public static int dp2Px(float dp) {
        if (density < 0.0f) {
            return -1;
        }
        // Adding 0.5 before truncation rounds to nearest: 7 dp at density 1.5 is 10.5, plus 0.5
        // gives 11.
        return (int) (dp * density + 0.5f);
    }

    public static float dpToPx(float dp) {
        if (density < 0.0f) {
            return -1;
        }
        return dp * density;
    }

    public static float pxToDp(float px) {
        // Here a density of 0 also returns -1, which guards the division.
        if (density <= 0.0f) {
            return -1;
        }
        return px / density;
    }

    // Returns resources whose font scale is reset to the default of a fresh Configuration, so text
    // ignores the user's font size setting. On Jelly Bean MR1 and later this builds a new
    // configuration context; on older versions it updates the given resources in place.
    public static Resources getDefFontResources(Context ctx, Resources resources) {
        Configuration configuration = new Configuration();
        Configuration newConfig = resources.getConfiguration();
        configuration.setToDefaults();
        newConfig.fontScale = configuration.fontScale;
        if (SBuild.isJellyBeanMR1()) {
            ctx = ctx.createConfigurationContext(newConfig);
            resources = ctx.getResources();
        } else {
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        if (SBuild.isMarshmallow()) {
            // Other visibility flags are kept; only the light status bar bit is set or cleared.
            // Below Marshmallow nothing changes.
            int vis = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (light) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(vis);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setTranslucentStatusBar(Activity activity) {
        // Lollipop and later get a transparent color as well as the translucent flag, KitKat gets
        // only the flag, and older versions fall back to full screen.
        if (SBuild.isLollipop()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (SBuild.isKitKat()){
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static int getCutoutHeight(View view) {
        int h = 0;
        if (SBuild.isPie()) {
            WindowInsets windowInsets = null;
            if (view != null) {
                // Root insets are null until the view is attached, so an unattached view yields 0.
                windowInsets = view.getRootWindowInsets();
                log("getRootWindowInsets " + (windowInsets != null));
            }
            DisplayCutout displayCutout = null;
            if (windowInsets != null) {
                displayCutout = windowInsets.getDisplayCutout();
                log("getDisplayCutout " + (displayCutout != null));
            }
            if (displayCutout != null) {
                // The top safe inset is the height the cutout takes at the top; without a cutout
                // the result stays 0.
                h = displayCutout.getSafeInsetTop();
                log("getSafeInsetTop -> h " + h);
            }
        }
        return h;
    }

    public static void supportFixForCutout (final SActivityBase activity, int viewId) {
        if (activity == null || viewId == 0) {
            return;
        }

        final View view = activity.findViewById(viewId);
        log("supportFixForCutout " + (view != null));
        if (view == null) {
            return;
        }

        // Below KitKat, or before attachment, a listener re-sizes the view on each attach, while
        // the immediate call still runs and, with no insets yet, uses the fallback height. Each
        // call adds another listener.
        if (!SBuild.isKitKat() || !view.isAttachedToWindow()) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    setStatusBarView(view);
                }

                @Override
                public void onViewDetachedFromWindow(View view) { }
            });
            setStatusBarView(view);
        } else {
            setStatusBarView(view);
        }
    }

    private static void setStatusBarView(View view) {
        if (view == null) {
            return;
        }

        int h = getCutoutHeight(view);
        // With no cutout the view gets the standard 24 dp height and that much is taken from the
        // view area; at density 2 with screenHeight 1920, h is 48 and viewAreaHeight 1872. With a
        // cutout the view takes the cutout's height and viewAreaHeight stays the full screen
        // height.
        if (h <= 0) {
            h = dp2Px(STANDARD_STATUS_BAR_HEIGHT_IN_DP);
            viewAreaHeight = screenHeight - h;
        } else {
            viewAreaHeight = screenHeight;
        }

        // The view must already have layout parameters, that is, it must be inflated inside a
        // parent.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = h;

        view.setLayoutParams(layoutParams);
    }

    public static int getNavigationBarHeight(Context context) {
        if (hasNavigationBar(context)) {
            Resources resources = context.getResources();

            // Looks up the platform dimension by name; 0 is returned when there is no bar or the
            // resource is absent.
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                int h = resources.getDimensionPixelSize(resourceId);
                log("getNavigationBarHeight " + h);
                return h;
            } else {
                return 0;
            }
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();

        // Prefers the platform's own boolean config; without it, a device lacking a hardware menu
        // key is assumed to show a navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            return resources.getBoolean(id);
        } else {
            return ! ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Hide navigation bar till a touch on the screen.
     *
     * @param activity the host activity
     */
    @SuppressWarnings("deprecation")
    public static void hideNavigationBar(SActivityBase activity) {
        if (activity == null) {
            return;
        }

        if (hasNavigationBar(activity)) {
            // Replaces the whole visibility flag set, so a light status bar flag set by
            // setStatusBarLightTheme is cleared as well.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Make the fake navigation bar fits the screen bottom, to avoid the navigation bar
     * overlapped with the UI, such as bottom buttons.
     *
     * @param activity the host activity
     * @param viewId view id of the fake navigation bar
     */
    public static void setupFakeNavigationBar(final SActivityBase activity,
                                              int viewId) {
        if (activity == null || viewId == 0) {
            return;
        }

        final View view = activity.findViewById(viewId);
        log("setupFakeNavigationBar " + (view != null));
        if (view == null) {
            return;
        }

        // Same attach handling as supportFixForCutout: a listener for later attaches plus an
        // immediate call.
        if (!SBuild.isKitKat() || !view.isAttachedToWindow()) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    setNavigationBarView(activity, view);
                }

                @Override
                public void onViewDetachedFromWindow(View view) { }
            });
            setNavigationBarView(activity, view);
        } else {
            setNavigationBarView(activity, view);
        }
    }

    private static void setNavigationBarView(SActivityBase activity, View view) {
        if (view == null || activity == null) {
            return;
        }

        int h = getNavigationBarHeight(activity);
        // Without a navigation bar the placeholder is removed from layout with GONE.
        if (h > 0) {
            view.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = h;
            view.setLayoutParams(layoutParams);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void putAboveKeyboard(final Activity activity, final View v) {
        if (activity == null || v == null) {
            return;
        }

        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                log("r.top " + r.top);
                log("r.bottom " + r.bottom);

                log("viewAreaHeight " + viewAreaHeight);
                // Uses viewAreaHeight, so it relies on load and setStatusBarView having run.
                // Example: viewAreaHeight 1872 and a visible frame of 1000 give a diff of 872,
                // which is above 1872 / 6 = 312, so the view moves up 872 px.
                int diff = viewAreaHeight - (r.bottom - r.top);
                log("diff " + diff);
                // A shrink of a sixth of the view area or less is not taken as a keyboard, and the
                // offset returns to 0.
                boolean showing = (diff > (viewAreaHeight / 6));
                log("showing " + showing);
                if (showing) {
                    log("-diff " + (-diff));
                    v.animate().translationY(-diff).
                            setDuration(0).start();
                } else {
                    v.animate().translationY(0).start();
                }
            }
        };

        // Runs on every layout pass of the window for as long as it stays registered.
        activity.getWindow().getDecorView().getViewTreeObserver().
                addOnGlobalLayoutListener(listener);
    }

    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        // peekDecorView returns null before the window's decor exists, and in that case nothing is
        // done.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            //noinspection ConstantConditions
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
