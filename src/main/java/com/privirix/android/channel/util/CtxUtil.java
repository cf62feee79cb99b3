/*
 * Keeps the application and a main-looper handler, both captured by init from an activity, and
 * offers static helpers for manifest meta-data, strings, colors, drawables and toasts. init must
 * run first: getAppPackageName and the meta-data readers dereference the stored application
 * directly, and runOnUIThread needs the captured thread and handler. The resource helpers go
 * through getAppContext, which is null before init, so they answer null or 0 instead. Every toast
 * variant goes through runOnUIThread, so it can be called from any thread.
 */
package com.privirix.android.channel.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class CtxUtil {

    /**
     * Only the application is kept, not the activity, so the reference outlives any single screen.
     */
    private static Application sApp;

    /**
     * Both this handler and sUIThread are bound to the main looper; runOnUIThread compares against
     * sUIThread to choose between running inline and posting here.
     */
    private static Handler sHandler;
    private static Thread sUIThread;

    private static final String TAG = "CtxUtil";

    public static void init (Activity activity) {
        sApp = activity.getApplication();

        sUIThread = Looper.getMainLooper().getThread();
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static String getAppPackageName() {
        return sApp.getPackageName();
    }

    public static Context getAppContext() {
        return sApp == null
                ? null : sApp.getApplicationContext();
    }

    /**
     * Meta-data is fetched from the package manager on every call. A missing key yields 0, the
     * Bundle.getInt default, so a stored 0 cannot be told apart from an absent entry.
     */
    public static int getAppMetaDataInt(String key) {
        int value = 0;

        try {
            ApplicationInfo appInfo = sApp.getPackageManager().
                    getApplicationInfo(sApp.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) return 0;
            value = appInfo.metaData.getInt(key);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata " + key + " not found");
        }

        return value;
    }

    /**
     * Bundle.getString also returns null when the value under the key is not a string.
     */
    public static String getAppMetaDataString(String key) {
        String value = null;

        try {
            ApplicationInfo appInfo = sApp.getPackageManager().
                    getApplicationInfo(sApp.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) return null;
            value = appInfo.metaData.getString(key);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata " + key + " not found");
        }

        return value;
    }

    /**
     * Null comes back only when the meta-data block is absent or the lookup fails; a missing key
     * inside an existing block yields false.
     */
    public static Boolean getAppMetaDataBoolean(String key) {
        Boolean value = null;

        try {
            ApplicationInfo appInfo = sApp.getPackageManager().
                    getApplicationInfo(sApp.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) return null;
            value = appInfo.metaData.getBoolean(key);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata " + key + " not found");
        }

        return value;
    }

    public static void runOnUIThread(Runnable action) {
        // On the main thread the action finishes before this returns; from other threads it is
        // queued and runs later, so callers cannot assume it has completed.
        if(Thread.currentThread() == sUIThread){
            action.run();
        }
        else {
            sHandler.post(action);
        }
    }

    public static String getLocalizedString(int resId) {
        Context ctx = getAppContext();
        return ctx != null ? ctx.getString(resId) : null;
    }

    /**
     * 获取color
     */
    public static int getColor(int colorId) {
        Context ctx = getAppContext();
        if (ctx == null) return 0;

        // Context.getColor exists from API 23 onward; older devices use the resources lookup. The
        // 0 returned before init is also fully transparent as a color.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? ctx.getColor(colorId)
                : ctx.getResources().getColor(colorId);
    }

    /**
     * 获取drawable
     */
    public static Drawable getDrawable(int resId) {
        Context ctx = getAppContext();
        if (ctx == null) return null;

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? ctx.getDrawable(resId)
                : ctx.getResources().getDrawable(resId);
    }

    public static void showToast(final String msg, final boolean isLongDisplay) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msg, isLongDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final int msgId, final boolean isLongDisplay) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msgId, isLongDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }


    public static void showToast(final String msg) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final int msgId) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msgId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String msg, final int gravity, final boolean isLongDisplay) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getAppContext(), msg, isLongDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                // Offsets stay at zero, so the toast sits flush against the gravity edge.
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }
}
