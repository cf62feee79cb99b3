/*
 * Starts the ads SDK and gives access to its state. init picks a foreign or domestic strategy in
 * one of three ways: from a value cached through SpHelper, from the zone the caller passes, or
 * from a b.d callback once the network is up. initSdk then runs the one-time setup. It sets
 * sIsIpForeign on every call, but the base init, tracking config and OnlineConfig startup run only
 * while sInitTimestamp is zero. Depending on OnlineConfig.a().e(), the ABTEST request and
 * com.beldedor.ads.b.b.a() run either inside an aff-name listener or on a worker thread.
 * getContext prefers the weakly held activity and falls back to the application context.
 */
package com.beldedor.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.beldedor.ads.manager.config.OnlineConfig;
import com.beldedor.ads.request.a_2;
import com.beldedor.ads.request.b;
import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.SpHelper;
import com.beldedor.ads.tool.TrackingHelper;
import com.beldedor.channel.Util;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class BeldedorAdsSdk {

    /**
     * initSdk overwrites this on every call, even after the first init has finished.
     */
    public static boolean sIsIpForeign = true;//默认走国外策略

    /**
     * Held weakly so the SDK does not keep an activity alive; getContext falls back to sContext
     * once it is cleared.
     */
    private static WeakReference<Activity> mActivity;
    private static Context sContext;
    /**
     * Stays zero until initSdk's first full run; isInited and the repeat guard in initSdk both
     * test it for being above zero.
     */
    private static long sInitTimestamp;
    private static boolean sIsDebuggable;

    private static String sManifestPackageName;

    private static String TAG = "AdsSdk_3001";

    /**
     * Preference key that caches the foreign or domestic choice; when it is present, later inits
     * skip the network check.
     */
    private static final String KEY_ADS_GLOBAL_ZONE_FOREIGN = "KEY_ADS_GLOBAL_ZONE_FOREIGN".toLowerCase();

    /**
     * 判断 abtest功能是否可以用  false可以  true不可以
     */
    public static final String KEY_ADS_ABTEST_DISENALBE = "KEY_ADS_ABTEST_DISENALBE".toLowerCase();


    /**
     * A cached choice wins. Otherwise b.d reports a Boolean, and a failure counts as foreign.
     * Either outcome is cached, the connectivity receiver is dropped and initSdk runs.
     */
    private static void checkIpLocation(final Context context) {
        if (SpHelper.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, SpHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
            return;
        }

        b.d(new Callback<Boolean>() {
            @Override
            public void onFailed(Exception exception) {
                SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
                unregistReceiver();
                initSdk(context, true);

            }

            @Override
            public void onSuccess(Boolean isForeign) {
                SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, isForeign);
                unregistReceiver();
                initSdk(context, isForeign);
            }
        });
    }

    public static JSONObject getAbtConfig(String adExpId) {

        if (TextUtils.isEmpty(adExpId)) {
            com.beldedor.ads.tool.b.d("getAbtConfig 请传入正确的广告位，不能为空");
            return null;
        }
        // Checks run in order: empty id, remote switch, then initialization; the first that fails
        // returns null. The remote switch is read only once initialized, as init sets its context.
        if(isInited() && SpHelper.getBoolean(getContext().getApplicationContext(), KEY_ADS_ABTEST_DISENALBE))
        {
            com.beldedor.ads.tool.b.f("abtest 功能已经被云控关闭");
            return null;
        }
        if (!isInited()) {
            com.beldedor.ads.tool.b.f("adsdk 还未初始化");
            return null;
        }


        // Lookups always use the fixed "forcp" key, while the init path keys a_2.a by the account
        // id; the result is the config or null.
        com.beldedor.ads.request.a_2 request = a_2.a("forcp");
        JSONObject jsonObject = request.a(sContext, adExpId);
        if (jsonObject != null) {
            com.beldedor.ads.tool.b.b("placementId: " + adExpId + " and config: " + jsonObject.toString());

        }

        return jsonObject;
    }


    /**
     * A null from getAbtConfig, whatever its cause, becomes null here.
     */
    public static String getAbtConfigString(String adExpId) {
        JSONObject jsobj = getAbtConfig(adExpId);
        if (jsobj == null) {
            return null;
        }
        return jsobj.toString();
    }


    /**
     * A live activity takes precedence; if none was set, or it has been collected, the application
     * context is returned.
     */
    public static Context getContext() {
        if (mActivity == null || mActivity.get() == null) {
            return sContext;
        }
        return mActivity.get();
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    public static String getManifestPackageName() {
        return sManifestPackageName;
    }

    /**
     * Only the application context is stored. With no cached choice and no network, a
     * CONNECTIVITY_ACTION receiver waits and runs checkIpLocation on the first broadcast that
     * finds the network up. Broadcasts that arrive while still offline leave it registered, and
     * checkIpLocation's callback removes it.
     */
    public static void init(final Context context) {
        com.beldedor.ads.tool.b.a(TAG);
        sContext = context.getApplicationContext();
        if (SpHelper.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, SpHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
            return;
        }
        if (Util.isNetworkAvailable(context)) {
            checkIpLocation(context);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        // Availability is checked through getContext rather than through the
                        // broadcast's own context.
                        boolean isNetworkAvailable = Util.isNetworkAvailable(getContext());
                        if (isNetworkAvailable) {
                            checkIpLocation(context);
                        }
                    }
                }
            };
            getContext().getApplicationContext().registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Non-null only while a connectivity receiver is registered; unregistReceiver sets it back to
     * null.
     */
    private static BroadcastReceiver mReceiver;

    private static void unregistReceiver() {
        // Errors from unregistering are swallowed, and the field is cleared, so a second call does
        // nothing.
        if (mReceiver != null) {
            try {
                // the receiver was registered on the application context
                getContext().getApplicationContext().unregisterReceiver(mReceiver);
            } catch (Throwable e) {

            }
            mReceiver = null;
        }
    }

    public enum BeldedorAdsGlobalZone {
        BeldedorAdsGlobalZoneForeign,
        BeldedorAdsGlobalZoneDomestic,
        BeldedorAdsGlobalZoneAuto
    }

    /**
     * @param context      activity or application context
     * @param globalConfig 国内或者国外策略
     */
    public static void init(final Context context, BeldedorAdsGlobalZone globalConfig) {
        // Auto defers to init(context). Foreign and Domestic overwrite the cached choice, so a
        // later Auto init reuses it. At most one branch matches, and a null zone matches none, so
        // it only stores the contexts.
        com.beldedor.ads.tool.b.a(TAG);
        if (context instanceof Activity) {
            mActivity = new WeakReference<>((Activity) context);
        }
        sContext = context.getApplicationContext();
        if (globalConfig == BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneAuto) {
            init(context);
        }
        if (globalConfig == BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign) {
            SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
            initSdk(context, true);
        }
        if (globalConfig == BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneDomestic) {
            SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, false);
            initSdk(context, false);
        }
    }

    /**
     * ABTEST 初始化
     */
    private static void initAbtConfigJson(Context context, String adsTestId, boolean isLogin, int playLevel, String login_time, String register_time, int vipLevel, String[] iaps) {
        // The remote switch is read first, so a disabled ABTEST sends nothing. Otherwise a_2.a,
        // keyed by the id, receives the user fields.
        if(SpHelper.getBoolean(context, KEY_ADS_ABTEST_DISENALBE))
        {
            com.beldedor.ads.tool.b.f("abtest 功能已经被云控关闭");
            return;
        }
        com.beldedor.ads.request.a_2 request = a_2.a(adsTestId);
        request.a(context, adsTestId, isLogin, playLevel, login_time, register_time, vipLevel, iaps);
    }

    /**
     * @param gameAccountId ABTEST 的账号的id,手机号或者账号,等用户登录信息
     */
    public static void initAbtConfigJson(String gameAccountId, boolean isLogin, int playLevel, String login_time, String register_time, int vipLevel, String[] iaps) {

        // Null or empty ids are rejected. sContext is set only by init, so this must be called
        // after init.
        if (TextUtils.isEmpty(gameAccountId)) {
            com.beldedor.ads.tool.b.d("gameAccountId 请传入用户Id，不能为空");
            return;
        }
        initAbtConfigJson(sContext, gameAccountId, isLogin, playLevel, login_time, register_time, vipLevel, iaps);
    }

    private static void initSdk(Context context, boolean isForeign) {
        sIsIpForeign = isForeign;
        // Repeat calls only update sIsIpForeign and log.
        if (sInitTimestamp > 0) {
            com.beldedor.ads.tool.b.b("BeldedorAdsSdk已经进行过初始化");
            return;
        }

        com.beldedor.ads.tool.b.f("xxx BeldedorAdsSdk init is called");

        BeldedorBaseSdk.init(context, isForeign);
        // The tracking config gets the env and SDK version before the timestamp marks init as
        // done.
        TrackingHelper.addToConfigMap("__env", "1");
        TrackingHelper.addToConfigMap("__sdk_ver", "3001");
        sInitTimestamp = System.currentTimeMillis();

        // e() chooses between the listener path and the worker-thread path below;
        // OnlineConfig.a().b() runs on both paths.
        boolean isDexLoaderByConfigAffName = OnlineConfig.a().e();
        com.beldedor.ads.tool.b.f("xxx ====> DEXLOADER : " + "true");
        com.beldedor.ads.tool.b.f("xxx ====> canLoadDexByConfigAffName   : " + isDexLoaderByConfigAffName);
        if (isDexLoaderByConfigAffName) {

            OnlineConfig.ConfigAffListener configAffListener = new OnlineConfig.ConfigAffListener() {
                @Override
                public void onAffNameReady(final List<String> esList, int level) {
                    com.beldedor.ads.helper.b.a(sContext);
                    long startTime = System.currentTimeMillis();

                    // When a_2.z() is false and any entry contains "vungle" or "youappi",
                    // "support_gson27" goes first unless already present; for example
                    // ["vungle_x","y"] becomes ["support_gson27","vungle_x","y"].
                    if (esList != null && !com.beldedor.ads.helper.a_2.z()) {
                        boolean has170 = false;
                        for (final String af : esList) {
                            if (af.contains("vungle") || af.contains("youappi")) {
                                has170 = true;
                                break;
                            }
                        }

                        if (has170 && !esList.contains("support_gson27")) {
                            esList.add(0, "support_gson27");
                        }
                    }

                    if (esList != null && !com.beldedor.ads.helper.a_2.A()) {
                        for (final String af : esList) {
                            // When A() is false, the first entry containing "facebook" puts
                            // "facebook_exo_player" at the front. The break stops iteration right
                            // after the list is modified, which keeps the for-each iterator from
                            // failing.
                            if (af.contains("facebook") && !esList.contains("facebook_exo_player")) {
                                esList.add(0, "facebook_exo_player");
                                break;
                            }
                        }
                    }

                    com.beldedor.ads.helper.b.a(sContext, esList);

                    OnlineConfig.a().a(esList);

                    // Only level 1 starts ABTEST and com.beldedor.ads.b.b here; other levels just
                    // pass the list on.
                    if (level == 1) {
                        // An empty id is passed here because this private overload skips the empty
                        // check of the public one.
                        initAbtConfigJson(sContext, "", false, 0, "", "", -1, null);
                        com.beldedor.ads.b.b.a();
                    }

                    com.beldedor.ads.tool.b.f("xxx ====> user time1: " + (System.currentTimeMillis() - startTime));
                }
            };

            OnlineConfig.a().a(configAffListener);
        }

        OnlineConfig.a().b();

        if (!isDexLoaderByConfigAffName) {
            // Without the listener path, the same setup runs once on a worker thread, and
            // OnlineConfig's d() and c() follow the ABTEST request.
            Helper.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    com.beldedor.ads.helper.b.a(sContext);
                    com.beldedor.ads.helper.b.b(sContext);
                    if (OnlineConfig.a().d || OnlineConfig.a().f) {
                        OnlineConfig.a().j();
                    }

                    initAbtConfigJson(sContext, "", false, 0, "", "", -1, null);
                    com.beldedor.ads.b.b.a();

                    OnlineConfig.a().d();
                    OnlineConfig.a().c();

                    // Measured from sInitTimestamp, so it includes the time the worker thread
                    // waited to start.
                    com.beldedor.ads.tool.b.f("====> user time: " + (System.currentTimeMillis() - sInitTimestamp));
                }
            });
        }
    }

    public static boolean isDebuggable() {
        return sIsDebuggable;
    }

    public static boolean isInited() {
        return (sInitTimestamp > 0);
    }

    public static void loadBeldedorAdsByManual() {
        OnlineConfig.a().h();
    }

    public static void onApplicationResume() {
        OnlineConfig.a().i();
    }

    protected static void setActivity(Activity activity) {
        // A null activity is ignored and the current reference kept; otherwise the old reference
        // is cleared before it is replaced.
        if (activity == null) {
            return;
        }

        if (mActivity != null) {
            mActivity.clear();
        }
        mActivity = new WeakReference<>(activity);
    }

    public static void setDebuggable(boolean debuggable) {
        // Also forwarded to BeldedorBaseSdk, which keeps its own copy of the flag.
        sIsDebuggable = debuggable;
        BeldedorBaseSdk.setDebuggable(debuggable);
    }

    public static void setManifestPackageName(String manifestPackageName) {
        sManifestPackageName = manifestPackageName;
    }

}
