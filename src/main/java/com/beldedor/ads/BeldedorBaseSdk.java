/*
 * Holds the base SDK state that the ads layer uses. init stores the application context and, on
 * the first call only, sets up device info, AvidDecode, the tracking config map and
 * BeldedorAnalysis in that order. The two-argument init writes the foreign flag into h.a before
 * delegating, so that flag is updated on every call even after setup is done. The debug and
 * reporting flags are plain static switches.
 */
package com.beldedor.ads;

import android.content.Context;

import com.beldedor.ads.tool.DeviceInfoHelper;
import com.beldedor.ads.tool.TrackingHelper;
import com.beldedor.channel.BeldedorAnalysis;
import com.beldedor.channel.h;
import com.sm.avid.decode.AvidDecode;

public class BeldedorBaseSdk {

    private static boolean sInited;
    private static boolean sIsDebuggable;
    private static boolean sIsOpenReporting;
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void init(Context context) {
        if (sInited) {
            return;
        }
        sInited = true;
        sContext = context.getApplicationContext();

        DeviceInfoHelper.init(context.getApplicationContext());

        AvidDecode.initWithContext(context.getApplicationContext());
        // 配置基础信息
        TrackingHelper.initConfigMap();
        TrackingHelper.fillConfigMap();

        BeldedorAnalysis.init(context.getApplicationContext(), null, null);
    }

    public static void init(Context context, boolean isForeign) {
        h.a = isForeign;
        init(context);
    }

    public static boolean isDebuggable() {
        return sIsDebuggable;
    }

    public static boolean isOpenReporting() {
        return sIsOpenReporting;
    }

    public static void setDebuggable(boolean isDebuggable) {
        sIsDebuggable = isDebuggable;
    }

    public static void setIsOpenReporting(boolean isOpenReporting) {
        sIsOpenReporting = isOpenReporting;
    }
}
