/*
 * Shows banner ad views for a Unity game in two floating application-panel windows, one pinned to
 * the top of the screen and one to the bottom, each a FrameLayout added through the WindowManager.
 * A singleton holds the game Activity weakly, a map of wrappers keyed by place id, and the two
 * frames, whose tags record the place id that currently owns them. showBanner(String, int) creates
 * or reuses a wrapper, creates the frame lazily, then either attaches a view that is already
 * displayed or just reveals the frame. When a wrapper later reports onDisplayed, the inner
 * callback attaches its view only if the frame's tag still names that id. View work runs on the UI
 * thread, and results go to Unity as PolyProxyCallback messages.
 */
package com.beldedor.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.beldedor.ads.wrapper.banner.BeldedorBannerAdListener;
import com.beldedor.ads.wrapper.banner.a_2;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used as a process-wide singleton from getInstance; setGameActivity must be called before any
 * show call, because each UI path returns early while the Activity reference is missing or
 * cleared.
 */
public class BeldedorAdSDKUnityBannerImpl {
    /**
     * Position codes passed by callers and stored on each wrapper; createFrameView,
     * showBanner(int) and hideBanner ignore any other value.
     */
    protected static final int Banner_Layout_Top = 0;
    protected static final int Banner_Layout_Bottom = 1;

    private static BeldedorAdSDKUnityBannerImpl instance;

    /**
     * A weak reference does not keep the Activity alive, so each UI method re-reads get() and
     * returns when it yields null.
     */
    private WeakReference<Activity> mGameActivity;
    private PolyProxyCallback polyProxyCallback;

    /**
     * Created as a ConcurrentHashMap on the first showBanner(String, int) and null before then;
     * removeBanner and existWrapperByPlaceid treat a null map as holding no wrapper.
     */
    private Map<String, BeldedorInnerBannerWrapper> mWrappers;
    /**
     * Each frame is created at most once by createFrameView on the UI thread and starts GONE; its
     * tag is the place id currently allowed to fill it.
     */
    private FrameLayout topFrameLayout;
    private FrameLayout bottomFrameLayout;
    /**
     * Method names passed to invokeUnitySendMessage, together with a readable text and the place
     * id.
     */
    private static final String Function_Banner_DidRemove = "banner_didremove";
    protected static final String Function_Banner_DidShow = "banner_didshow";
    protected static final String Function_Banner_DidClick = "banner_didclick";
    /**
     * Shared by every wrapper and called from the wrapper's listener methods; actual view changes
     * are deferred to addAdView, which runs them on the UI thread.
     */
    private BeldedorInnerBannerWrapper.InnerCallback innerCallback = new BeldedorInnerBannerWrapper.InnerCallback() {
        @Override
        public void onBannerDisplayed(BeldedorInnerBannerWrapper bannerWrapper) {
            // The wrapper sets displayed just before calling here; clearing it below marks the
            // view as handed over, so showBanner will not attach it a second time.
            if (bannerWrapper.displayed) {
                boolean top = bannerWrapper.position == Banner_Layout_Top;
                if (top) { // top
                    if (topFrameLayout != null) {
                        Object tag = topFrameLayout.getTag();
                        // With no String tag there is no owner to compare against, so the view is
                        // not attached and displayed stays true for a later showBanner.
                        if (tag == null || !(tag instanceof String)) {
                            PolyProxy.unityLogi("banner ====>", "onBannerDisplayed not exist tag value at cpid:" + bannerWrapper.placeId);
                            return;
                        }

                        // Another id owns this frame. Example: the frame is tagged "B" when "A"
                        // finishes loading; A's view is not attached and A keeps displayed true,
                        // so a later showBanner("A", ...) takes the frame over.
                        if (!tag.equals(bannerWrapper.placeId)) {
                            PolyProxy.unityLogi("banner ====>", "onBannerDisplayed don't addAdView tagid" + tag + " unequals  cpid:" + bannerWrapper.placeId);
                            return;
                        }

                        // Cleared before attaching, so the check below sends didshow only when the
                        // view was actually passed to addAdView.
                        bannerWrapper.displayed = false;
                        View view = bannerWrapper.getBannerView();
                        addAdView(topFrameLayout, view, Banner_Layout_Top, bannerWrapper.placeId);
                        // The window is placed again after layout, at two delays, once the banner
                        // has a measured size.
                        updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.LEFT);
                    }
                } else if (bannerWrapper.position == Banner_Layout_Bottom) { // bottom
                    if (bottomFrameLayout != null) {
                        Object tag = bottomFrameLayout.getTag();
                        if (tag == null || !(tag instanceof String)) {
                            PolyProxy.unityLogi("banner ====>", "onBannerDisplayed not exist tag value at cpid:" + bannerWrapper.placeId);
                            return;
                        }

                        if (!tag.equals(bannerWrapper.placeId)) {
                            PolyProxy.unityLogi("banner ====>", "onBannerDisplayed don't addAdView tagid" + tag + " unequals  cpid:" + bannerWrapper.placeId);
                            return;
                        }
                        bannerWrapper.displayed = false;
                        View view = bannerWrapper.getBannerView();
                        addAdView(bottomFrameLayout, view, Banner_Layout_Bottom, bannerWrapper.placeId);
                        updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
                    }
                }
                // displayed is still true here when the frame was null or the position matched
                // neither code, and then no message is sent.
                if (polyProxyCallback != null && !bannerWrapper.displayed) {
                    polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidShow, "Banner Ad onBannerDisplayed(), at:" + bannerWrapper.placeId, bannerWrapper.placeId);
                }
            }
        }

        @Override
        public void onBannerClick(BeldedorInnerBannerWrapper bannerWrapper) {
            if (polyProxyCallback != null) {
                polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidClick, "Banner Ad onBannerClick(), at:" + bannerWrapper.placeId, bannerWrapper.placeId);
            }
        }

        // onDisplayed forwards to onBannerDisplayed only when this returns true, so a wrapper
        // already taken out by removeBanner no longer attaches its view.
        @Override
        public boolean existWrapperByPlaceid(String cpPlaceId) {
            boolean exist = false;
            if (mWrappers != null && cpPlaceId != null && mWrappers.get(cpPlaceId) != null) {
                exist = true;
            }
            PolyProxy.unityLogi("banner ====>", "exist cpPlaceId:" + cpPlaceId + ",exist: " + exist);
            return exist;
        }
    };
    /**
     * Replaces whatever the frame holds with adView and makes the frame visible. runOnUiThread
     * runs the work at once on the UI thread and posts it from any other thread. Setting the tag
     * to cpId inside the runnable is what hands frame ownership to this id.
     */
    private void addAdView(ViewGroup groupView, View adView, int type, String cpId) {
        PolyProxy.unityLogi("banner ====>", "addAdView adView is null:" + (adView == null) + " at cpId:" + cpId);

        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        if (groupView != null && adView != null && mGameActivity != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // WRAP_CONTENT keeps the ad's own size, and CENTER_HORIZONTAL centres it inside the
            // full-width frame window.
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PolyProxy.unityLogi("banner ====>", "addAdView groupView removeAllViews, type:" + type);

                    try {
                        groupView.setTag(cpId);
                        // Removing all children first keeps at most one banner in the frame.
                        groupView.removeAllViews();

                        PolyProxy.unityLogi("banner ====>", "addAdView groupView groupView");

                        // A frame hidden by hideBannerView (INVISIBLE) or emptied by
                        // removeAdViewFrom (GONE) is shown again here.
                        if (groupView.getVisibility() == View.INVISIBLE || groupView.getVisibility() == View.GONE) {
                            groupView.setVisibility(View.VISIBLE);
                        }

                        groupView.addView(adView, layoutParams);
                        groupView.requestLayout();
                        groupView.postInvalidate();
                    } catch (Throwable te) {
                        te.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Adds the view as a separate window over the Activity. WindowManager.addView can throw, and
     * createFrameView catches that and leaves the frame null.
     */
    private void addToWindow(View view, int gravity) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) mGameActivity.get().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = createWindowParams(gravity);
        windowManager.addView(view, layoutParams);
    }

    /**
     * Returns early when the frame for the position already exists, so the first creating id's tag
     * stays until addAdView or showBanner re-tags the frame.
     */
    private void createFrameView(final int type, final String placeId) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Runnable work = null;
        final Activity activity = mGameActivity.get();
        if (type == Banner_Layout_Top) {
            if (topFrameLayout != null) {
                return;
            }

            work = new Runnable() {
                @Override
                public void run() {
                    topFrameLayout = new FrameLayout(activity);
                    try {
                        addToWindow(topFrameLayout, Gravity.TOP | Gravity.LEFT);
                        topFrameLayout.setTag(placeId);
                    } catch (Throwable e) {
                        // Resetting the field to null on failure lets a later call try creating
                        // the frame again.
                        topFrameLayout = null;
                        e.printStackTrace();
                    } finally {
                        if (topFrameLayout != null) {
                            // On success the empty frame starts GONE; it only becomes visible
                            // through addAdView or showBannerView.
                            topFrameLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };

        } else if (type == Banner_Layout_Bottom) {
            if (bottomFrameLayout != null) {
                return;
            }

            work = new Runnable() {
                @Override
                public void run() {
                    bottomFrameLayout = new FrameLayout(activity);
                    try {
                        addToWindow(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
                        bottomFrameLayout.setTag(placeId);
                    } catch (Throwable e) {
                        bottomFrameLayout = null;
                        e.printStackTrace();
                    } finally {
                        if (bottomFrameLayout != null) {
                            bottomFrameLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };
        } else {
            return;
        }

        // From a thread other than the UI thread this only posts the work, so the frame field is
        // set after this method returns.
        activity.runOnUiThread(work);
    }

    /**
     * Full-width, content-height, translucent panel window tied to the Activity's window.
     * FLAG_NOT_TOUCH_MODAL with FLAG_NOT_FOCUSABLE passes touches outside the banner, and key
     * input, on to the game window, and FLAG_LAYOUT_IN_SCREEN lays the window out in whole-screen
     * coordinates.
     */
    private WindowManager.LayoutParams createWindowParams(int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = android.graphics.PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.gravity = gravity;

        return params;
    }

    /**
     * Creation happens under the class lock, so concurrent first calls share one instance; the
     * read after the block returns that same instance.
     */
    protected static BeldedorAdSDKUnityBannerImpl getInstance() {
        synchronized (BeldedorAdSDKUnityBannerImpl.class) {
            if (instance == null) {
                instance = new BeldedorAdSDKUnityBannerImpl();
            }
        }
        return instance;
    }

    /**
     * Returns 0 when the device reports a hardware back key or a permanent menu key. Otherwise
     * reads the framework dimen for the current orientation: portrait uses navigation_bar_height;
     * landscape uses navigation_bar_height_landscape on tablets and navigation_bar_width on
     * phones. A missing resource gives id 0 and so a result of 0.
     */
    private int getNavBarHeight(Context context) {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasMenu = ViewConfiguration.get(context).hasPermanentMenuKey();

        if (hasMenu || hasBackKey) {
            return 0;
        }

        Resources resources = context.getResources();
        int navigationBarHeightId = 0;
        int rid = resources.getConfiguration().orientation;
        if (isTablet(context)) {
            navigationBarHeightId = rid == Configuration.ORIENTATION_PORTRAIT ? resources.getIdentifier("navigation_bar_height", "dimen", "android") : resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        } else {
            navigationBarHeightId = rid == Configuration.ORIENTATION_PORTRAIT ? resources.getIdentifier("navigation_bar_height", "dimen", "android") : resources.getIdentifier("navigation_bar_width", "dimen", "android");
        }
        return navigationBarHeightId > 0 ? resources.getDimensionPixelSize(navigationBarHeightId) : 0;
    }

    /**
     * Full display size including system bars: getRealSize from API 17, or the getRawWidth and
     * getRawHeight methods reached by reflection on API 14 to 16. A reflection failure, or an
     * older API, leaves the point at (0, 0).
     */
    private Point getRealScreenSize(Context context) {
        Point screenSize = new Point();
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(screenSize);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                Method rawWith = Display.class.getMethod("getRawWidth");
                Method rawHeight = Display.class.getMethod("getRawHeight");
                Integer realWidth = (Integer) rawWith.invoke(display);
                Integer realHeight = (Integer) rawHeight.invoke(display);

                screenSize.x = realWidth;
                screenSize.y = realHeight;
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        return screenSize;
    }

    /**
     * Uses INVISIBLE, so the ad view stays attached in the frame and showBannerView can reveal it
     * again; removeAdViewFrom is the path that empties the frame.
     */
    private void hideBannerView(final ViewGroup bannerGroup) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        if (bannerGroup != null && mGameActivity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerGroup.getVisibility() == View.VISIBLE) {
                        bannerGroup.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * True only when FLAG_FULLSCREEN is set on the Activity window's attributes; masking first
     * means other flags do not affect the result.
     */
    private boolean isFullScreen(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        return (params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Compares the masked screen-size bucket, which rises with screen size, so large and xlarge
     * screens both count as tablets.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only changes visibility; if the frame holds no view yet, an empty window becomes visible.
     */
    private void showBannerView(final ViewGroup bannerGroup) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        if (bannerGroup != null && mGameActivity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerGroup.getVisibility() == View.INVISIBLE || bannerGroup.getVisibility() == View.GONE) {
                        bannerGroup.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Re-lays the bottom window with TOP|LEFT gravity and an explicit y, so its bottom edge meets
     * the real screen bottom. Example: a real height of 2340 px and a view 150 px high give y =
     * 2190. The width is capped at the screen width when the view is wider.
     */
    private void updateBottomViewLayout(View view) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point screenPoint = getRealScreenSize(activity);

        int navhgt = getNavBarHeight(activity);
        if (navhgt >= 0) {
            WindowManager.LayoutParams params = createWindowParams(Gravity.TOP
                    | Gravity.LEFT);

            params.y = screenPoint.y - view.getHeight();
            if (view.getWidth() > screenPoint.x) {
                params.width = screenPoint.x;
            }

            int[] spositation = new int[2];
            view.getLocationOnScreen(spositation);

            // The update is skipped when the view's on-screen top already equals the target y, so
            // the second delayed pass changes nothing once the first has placed the window.
            try {
                // Y,X: 1,0
                if (params.y != spositation[1]) {
                    // updateViewLayout throws when the view is not attached to this WindowManager;
                    // the catch keeps the delayed task from ending with an exception on the UI
                    // thread.
                    windowManager.updateViewLayout(view, params);

                    PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom ok");
                }
            } catch (Throwable te) {
                te.printStackTrace();
            }

            PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, params.y:" + params.y + ", type: 16843169");
            PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, wd:" + screenPoint.x + ",view wd: " + view.getWidth());
            PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, measureht:" + view.getHeight());
            PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, spositation[1]:" + spositation[1]);
        }
        PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, screenHt:" + screenPoint.y + ", navht: " + navhgt);
    }

    /**
     * The top window already sits at y 0 because of its TOP|LEFT gravity, so only its width is
     * adjusted. When the view reports wider than the real screen, the window is re-laid out at
     * exactly the screen width; otherwise only the log runs.
     */
    private void updateTopViewLayout(View view) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        Point screenPoint = getRealScreenSize(activity);
        if (view.getWidth() > screenPoint.x) {
            WindowManager.LayoutParams params = createWindowParams(Gravity.TOP
                    | Gravity.LEFT);
            params.width = screenPoint.x;

            try {
                windowManager.updateViewLayout(view, params);

                PolyProxy.unityLogi("banner ====>", "updateTopViewLayout ok");
            } catch (Throwable te) {
                te.printStackTrace();
            }
        }

        PolyProxy.unityLogi("banner ====>", "updateTopViewLayout, screen:" + screenPoint.x + ", view wd: " + view.getWidth());
    }

    /**
     * Posts two repositioning passes through the view, which run on the UI thread after 100 ms and
     * 1500 ms; each pass recomputes y from the height the view has at that moment.
     */
    private void updateWindowViewToBottom(final View view, int gravity) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBottomViewLayout(view);
            }
        }, 100l);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBottomViewLayout(view);
            }
        }, 1500l);
    }

    /**
     * Same two-pass scheme as the bottom frame, at 100 ms and 1200 ms, adjusting only the width.
     */
    private void updateWindowViewToTop(final View view, final int gravity) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTopViewLayout(view);
            }
        }, 100l);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTopViewLayout(view);
            }
        }, 1200l);
    }

    /**
     * Acts only when the frame for the position exists and is VISIBLE; a hidden or missing frame,
     * or an unknown type, returns without posting any work.
     */
    protected void hideBanner(int type) {
        boolean viewIsShown = false;
        ViewGroup viewGroup = null;
        if (type == Banner_Layout_Top && topFrameLayout != null) {
            viewIsShown = topFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>", "hide top Banner, view is shown: " + viewIsShown);

            if (viewIsShown) {
                viewGroup = topFrameLayout;
            } else {
                return;
            }
        } else if (type == Banner_Layout_Bottom && bottomFrameLayout != null) {
            viewIsShown = bottomFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>", "hide bottom Banner, view is shown: " + viewIsShown);

            if (viewIsShown) {
                viewGroup = bottomFrameLayout;
            } else {
                return;
            }
        } else {
            PolyProxy.unityLogi("banner ====>", "hideBanner do nothing, maybe the parent view is null.");
            return;
        }

        hideBannerView(viewGroup);
    }

    protected void onApplicationFocus(boolean hasFocus) {
    }


    /**
     * Empties the frame and sets it GONE but keeps the frame window and its tag, so the next
     * showBanner for that position reuses it.
     */
    protected void removeAdViewFrom(final ViewGroup viewGroup) {
        if (viewGroup != null && mGameActivity != null) {
            Activity activity = mGameActivity.get();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PolyProxy.unityLogi("banner ====>", "removeAdViewFrom getChildCount:" + viewGroup.getChildCount());
                        viewGroup.removeAllViews();
                        viewGroup.setVisibility(View.GONE);
                    } catch (Throwable te) {
                        te.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Takes the wrapper for the id out of the map, clears its frame when that frame is still
     * tagged with the id, and reports banner_didremove with a success or fail text when a callback
     * is set. If no showBanner has created the map yet, it returns with no message.
     */
    protected void removeBanner(String cpPlaceId) {
        PolyProxy.unityLogi("banner ====>", "removeBanner cpPlaceId:" + cpPlaceId);
        BeldedorInnerBannerWrapper wrapper = null;
        if (mWrappers == null) {
            return;
        }
        synchronized (mWrappers) {
            if (mWrappers.containsKey(cpPlaceId)) {
                // Once removed, the wrapper's later onDisplayed calls fail existWrapperByPlaceid
                // and attach nothing.
                wrapper = mWrappers.remove(cpPlaceId);
                PolyProxy.unityLogi("banner ====>", "removeBanner :" + (wrapper != null));
            }
        }

        boolean removed = wrapper != null;
        if (removed) {
            if (wrapper.position == Banner_Layout_Top && topFrameLayout != null && cpPlaceId.equals(topFrameLayout.getTag())) {
                // Clears the frame at the wrapper's position only while its tag still holds this
                // id; a frame another id has taken over is left to that id.
                removeAdViewFrom(topFrameLayout);
            } else if (wrapper.position == Banner_Layout_Bottom && bottomFrameLayout != null && cpPlaceId.equals(bottomFrameLayout.getTag())) {
                removeAdViewFrom(bottomFrameLayout);
            }

            if (polyProxyCallback == null) {
                return;
            }
            polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidRemove, "removeBanner() success, at:" + cpPlaceId, cpPlaceId);
        } else {
            if (polyProxyCallback == null) {
                return;
            }
            polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidRemove, "removeBanner() fail, at:" + cpPlaceId, cpPlaceId);
        }
    }

    /**
     * Clears the previous weak reference before replacing it; every later UI call uses the new
     * Activity.
     */
    protected void setGameActivity(Activity activity) {
        if (mGameActivity != null) {
            mGameActivity.clear();
        }
        mGameActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Without a callback, show, click and remove events are dropped without any message.
     */
    protected void setPolyProxyCallback(PolyProxyCallback polyProxyCallback) {
        this.polyProxyCallback = polyProxyCallback;
    }

    /**
     * Reveals an existing frame that is not visible; it never creates a frame or a wrapper, so it
     * does nothing before showBanner(String, int) has created the frame.
     */
    protected void showBanner(int type) {
        ViewGroup viewGroup = null;
        boolean viewIsShown = false;
        if (type == Banner_Layout_Top && topFrameLayout != null) {
            viewIsShown = topFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>", "show top Banner, view is shown: " + viewIsShown);

            if (!viewIsShown) {
                viewGroup = topFrameLayout;
            } else {
                return;
            }
        } else if (type == Banner_Layout_Bottom && bottomFrameLayout != null) {
            viewIsShown = bottomFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>", "show bottom Banner, view is shown: " + viewIsShown);

            if (!viewIsShown) {
                viewGroup = bottomFrameLayout;
            } else {
                return;
            }
        } else {
            PolyProxy.unityLogi("banner ====>", "showBanner do nothing, maybe the parent view is null.");
            return;
        }

        showBannerView(viewGroup);
    }

    /**
     * Keeps one wrapper per place id. The position is stored only when the wrapper is created, so
     * a later call with another type still attaches at the first position, while the tag check
     * below uses the type passed now.
     */
    protected void showBanner(String cpPlaceId, int type) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        if (mWrappers == null) {
            // Initial capacity 4; locking on the map keeps the containsKey and get pair consistent
            // with removal in removeBanner.
            mWrappers = new ConcurrentHashMap<String, BeldedorInnerBannerWrapper>(4);
        }

        boolean contains = false;
        BeldedorInnerBannerWrapper wrapper = null;
        synchronized (mWrappers) {
            contains = mWrappers.containsKey(cpPlaceId);
            if (contains) {
                wrapper = mWrappers.get(cpPlaceId);
            }
        }

        if (wrapper == null) {
            PolyProxy.unityLogi("banner ====>", "create bannerWrapper cpPlaceId:" + cpPlaceId + ", type: " + type);
            // The new wrapper registers itself as its own ad listener, so its display and click
            // events reach innerCallback.
            wrapper = new BeldedorInnerBannerWrapper(mGameActivity.get(), cpPlaceId);
            wrapper.placeId = cpPlaceId;
            wrapper.position = type;
            wrapper.callback = innerCallback;
            synchronized (mWrappers) {
                mWrappers.put(cpPlaceId, wrapper);
            }
        }

        // Frame creation may only be posted, so on a first call from another thread the frame read
        // below can still be null; the tag then stays null and the owner switch is skipped.
        createFrameView(type, cpPlaceId);

        Object tag = null;
        if (type == Banner_Layout_Top) {
            if (topFrameLayout != null) {
                tag = topFrameLayout.getTag();
            }
        } else {
            if (bottomFrameLayout != null) {
                tag = bottomFrameLayout.getTag();
            }
        }

        // Owner switch: when the frame belongs to another id and this wrapper has no pending view,
        // the frame is re-tagged for this id, and a wrapper whose getBannerView returns a view is
        // marked displayed so it is attached below. Example: frame tagged "B", showBanner("A",
        // ...) with A loaded earlier gives tag "A", and A's view replaces B's.
        if (tag != null && tag instanceof String) {
            String tagid = (String) tag;
            if (!tagid.equals(cpPlaceId) && !wrapper.displayed) {
                PolyProxy.unityLogi("banner ====>", "show bannerWrapper from cpid:" + tagid + ", changed to : " + cpPlaceId);
                ViewGroup frame = type == Banner_Layout_Top ? topFrameLayout : bottomFrameLayout;
                frame.setTag(cpPlaceId);
                wrapper.displayed = wrapper.getBannerView() != null;
            }
        }

        // A displayed wrapper has a view waiting to be attached; otherwise only the frame is
        // revealed, and the view arrives later through onDisplayed.
        if (wrapper.displayed) {
            wrapper.displayed = false;
            if (wrapper.position == Banner_Layout_Top) {
                addAdView(topFrameLayout, wrapper.getBannerView(), Banner_Layout_Top, cpPlaceId);
                updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.LEFT);
            } else if (wrapper.position == Banner_Layout_Bottom) {
                addAdView(bottomFrameLayout, wrapper.getBannerView(), Banner_Layout_Bottom, cpPlaceId);
                updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
            }
        } else {
            showBanner(type);
        }
    }

    /**
     * Adds a place id, a position and a displayed flag to the ad wrapper base; it is its own
     * listener and forwards events to InnerCallback.
     */
    private static class BeldedorInnerBannerWrapper extends a_2 implements BeldedorBannerAdListener {

        int position;
        /**
         * True while a loaded view has not yet been handed to addAdView; set by onDisplayed or by
         * the owner switch in showBanner.
         */
        boolean displayed;
        String placeId;
        InnerCallback callback;

        public BeldedorInnerBannerWrapper(Context context, String placeId) {
            super(context, placeId);
            setBeldedorBannerAdListener(this);
        }

        @Override
        public void onClicked() {
            if (callback != null) {
                callback.onBannerClick(this);
            }
        }

        @Override
        public void onDisplayed() {
            // Set before the callback check, so a display with no callback, or for a removed id,
            // still leaves the flag true.
            displayed = true;
            if (callback != null && callback.existWrapperByPlaceid(placeId)) {
                callback.onBannerDisplayed(this);
            }
        }

        /**
         * Implemented only by the outer class's innerCallback field, which each wrapper receives
         * at creation.
         */
        protected interface InnerCallback {
            void onBannerDisplayed(BeldedorInnerBannerWrapper bannerWrapper);

            void onBannerClick(BeldedorInnerBannerWrapper bannerWrapper);

            boolean existWrapperByPlaceid(String cpPlaceId);
        }
    }
}
