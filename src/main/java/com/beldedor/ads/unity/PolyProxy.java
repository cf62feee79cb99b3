/*
 * Exposes static entry points that a Unity game calls to drive an ad SDK, and passes ad events
 * back into the game through Unity's message call. Initialization through iniSDK or iniSDKByZone
 * must come first. It records the receiving game object and function names and finds the game
 * Activity and the UnityPlayer's UnitySendMessage method by reflection. It then starts the SDK for
 * a region and gives the Activity and one shared callback to the banner, interstitial, video and
 * general ad helpers. Later calls mostly delegate to those helpers, and all state lives in static
 * fields for the life of the process.
 */
package com.beldedor.ads.unity;

import android.app.Activity;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.BeldedorInterstitialAd;
import com.beldedor.ads.BeldedorRewardVideoAd;
import com.beldedor.ads.manager.config.OnlineConfig;
import com.beldedor.ads.tool.DeviceInfoHelper;
import com.beldedor.ads.tool.b;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android bridge for Unity.
 */

public class PolyProxy {

    /**
     * Prefix joined directly to each message in unityLogi, with no separator, so a log reads like
     * "PolyProxy ===>iniSDK, ...".
     */
    private static final String TAG = "PolyProxy ===>";

    /**
     * Set together by ivokeUnityActivity: the reflected send method and the object it is invoked
     * on.
     */
    private static Method sUnitySendMessageMethod;
    private static Object sUnityPlayerObject;
    /**
     * Unity-side receiver object name and method name, replaced on every init call; every event
     * from the callback is addressed to this pair.
     */
    private static String sGameObjectName;
    private static String sGameFunctionName;
    /**
     * Game Activity found during init; null means init has not run or found nothing, which
     * isUnityGame, printToken and the debug panels check before using it.
     */
    private static Activity sGameActivity;

    /**
     * Created lazily and only by showInterstitialDebugActivity, then kept for the process.
     */
    private static BeldedorInterstitialAd beldedorInterstitialAd;

    /**
     * Single callback shared by all four helpers during init, so every ad event takes the same
     * route to the game.
     */
    private static PolyProxyCallback polyProxyCallback = new PolyProxyCallback() {
        @Override
        public void invokeUnitySendMessage(String function, String message, String cpadsid) {
            // Until ivokeUnityActivity has located UnitySendMessage, events are dropped without
            // any log.
            if (sUnitySendMessageMethod != null) {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("function", function);
                    jsonObject.put("message", message);
                    jsonObject.put("cpadsid", cpadsid);
                    // Packs the three values into one JSON string with keys function, message and
                    // cpadsid, so the Unity side receives a single argument to parse.
                    String sendMessage = jsonObject.toString();

                    // Passes the stored object name, function name and the JSON text as the three
                    // invocation arguments.
                    sUnitySendMessageMethod.invoke(sUnityPlayerObject, sGameObjectName, sGameFunctionName, sendMessage);
                    unityLogi(TAG, "invokeUnitySendMessage :" + sendMessage);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 获取远程参数值
     *
     * @param key 参数key
     * @return 获取到的参数值，{}
     */
    public static String getAbtConfig(String key) {
        // Returns the SDK's value as JSON text, or "{}" when the SDK returns null for the key, so
        // the game always gets parseable JSON.
        JSONObject object = BeldedorAdsSdk.getAbtConfig(key);
        if (object != null) {
            return object.toString();
        } else {
            return "{}";
        }
    }

    /**
     * Fallback Activity lookup through ActivityThread's hidden activity-record map. It returns the
     * Activity of the first record whose paused flag is false. Map iteration order decides the
     * pick when several are unpaused, and it returns null when all are paused or any reflection
     * step throws one of the caught exceptions.
     */
    private static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Position code 1 is the bottom slot, matching showBottomBanner; hideTopBanner and
     * showTopBanner use 0.
     */
    public static void hideBottomBanner() {
        BeldedorAdSDKUnityBannerImpl.getInstance().hideBanner(1);
    }

    public static void hideTopBanner() {
        BeldedorAdSDKUnityBannerImpl.getInstance().hideBanner(0);
    }

    /**
     * Passes zone 2, which falls through to the automatic-zone branch of iniSDKByZone.
     */
    public static String iniSDK(String gameObjectName, String gameFunctionName) {
        return PolyProxy.iniSDKByZone(gameObjectName, gameFunctionName, 2);
    }

    /**
     * 初始化 SDK 包
     *
     * @param _gameObjectName   _gameObjectName
     * @param _gameFunctionName _gameFunctionName
     * @param globalZone        0 海外，1 国内，其他 自动
     * @return sucess-fail标志
     */
    public static String iniSDKByZone(String _gameObjectName, String _gameFunctionName, int globalZone) {
        unityLogi(TAG, "iniSDK, sGameObjectName :" + _gameObjectName);
        unityLogi(TAG, "iniSDK, sGameFunctionName :" + _gameFunctionName);
        // Names are stored before the Activity lookup, so they are kept even when init fails.
        PolyProxy.sGameObjectName = _gameObjectName;
        PolyProxy.sGameFunctionName = _gameFunctionName;

        // The UnityPlayer lookup runs first; the ActivityThread scan runs only when no Activity is
        // set afterwards, including one kept from an earlier call.
        PolyProxy.ivokeUnityActivity();

        if (PolyProxy.sGameActivity == null) {
            PolyProxy.sGameActivity = getCurrentActivity();
        }

        if (PolyProxy.sGameActivity != null) {
            // Zone mapping: 0 is foreign, 1 is domestic, and any other value, such as 2 from
            // iniSDK or -1, stays automatic.
            BeldedorAdsSdk.BeldedorAdsGlobalZone zone = BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneAuto;
            if (globalZone == 0) {
                zone = BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign;
            } else if (globalZone == 1) {
                zone = BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneDomestic;
            }
            BeldedorAdsSdk.init(PolyProxy.sGameActivity, zone);

            // Each helper gets the same Activity and callback here; show and ready calls made
            // before a successful init reach helpers that were never given them.
            BeldedorAdSDKUnityBannerImpl.getInstance().setGameActivity(PolyProxy.sGameActivity);
            BeldedorAdSDKUnityBannerImpl.getInstance().setPolyProxyCallback(polyProxyCallback);

            BeldedorAdSDKUnityInterstitialImpl.a().a(PolyProxy.sGameActivity);
            BeldedorAdSDKUnityInterstitialImpl.a().a(polyProxyCallback);

            BeldedorAdSDKUnityVideoImpl.a().a(PolyProxy.sGameActivity);
            BeldedorAdSDKUnityVideoImpl.a().a(polyProxyCallback);

            BeldedorAdSDKUnityAdsImpl.a().a(PolyProxy.sGameActivity);
            BeldedorAdSDKUnityAdsImpl.a().a(polyProxyCallback);
            BeldedorAdSDKUnityAdsImpl.a().b();

            unityLogi(TAG, "iniSDK, GameActivity :" + PolyProxy.sGameActivity.getClass().getSimpleName());
            unityLogi(TAG, "iniSDK,  PackageName :" + PolyProxy.sGameActivity.getPackageName());
            // The result embeds the requested zone, so globalZone 1 yields the success text
            // containing "(1)". On failure nothing is initialized, neither the SDK nor any helper.
            return "---- iniAndroidSDK(" + globalZone + ") Susscess-----";
        } else {
            return "---- iniAndroidSDK(" + globalZone + ") Fail-----";
        }
    }

    /**
     * 初始化远程参数
     *
     * @param appId         appId
     * @param isTestDevice  是否测试设备
     * @param network_type  网络类型
     * @param app_flavor    app_flavor
     * @param app_type      app_type
     * @param version_code  version_code
     * @param myMd5KeyArray JSON 字符串，md5Key 在其 "array" 字段中
     */
    public static void initAbtConfigJson(
            String appId, boolean isTestDevice, int network_type, String app_flavor, String app_type,
            int version_code, String myMd5KeyArray) {
        // Expects text like {"array":["k1","k2"]}, which becomes ["k1","k2"]. A null or empty
        // string, a missing or empty "array", or a parse error leaves the keys null, and the SDK
        // is still initialized with null.
        String[] myMd5Key;
        myMd5Key = null;
        if (myMd5KeyArray != null && myMd5KeyArray.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(myMd5KeyArray);
                JSONArray jsonArray = jsonObject.optJSONArray("array");
                if (null != jsonArray) {
                    int size = jsonArray.length();
                    if (size > 0) {
                        String[] keys = new String[size];
                        for (int i = 0; i < size; i++) {
                            keys[i] = jsonArray.getString(i);
                        }
                        // Assigned only after the loop finishes, so an exception partway through
                        // discards the partly filled array instead of passing it on.
                        myMd5Key = keys;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        BeldedorAdsSdk.initAbtConfigJson(appId, isTestDevice, network_type, app_flavor, app_type, version_code, myMd5Key);
    }

    /**
     * 是否已获取到广告
     *
     * @param placementId placementId
     * @return true已就绪，false未就绪
     */
    public static boolean isInterstitialReady(String placementId) {
        return BeldedorAdSDKUnityInterstitialImpl.a().a(placementId);
    }

    /**
     * 奖励广告是否就绪
     *
     * @return boolean
     */
    public static boolean isRewardReady() {
        return BeldedorAdSDKUnityVideoImpl.a().c();
    }

    /**
     * True only after an init that found an Activity; no other check of SDK state is made.
     */
    public static boolean isUnityGame() {
        return sGameActivity != null;
    }

    /**
     * Reads UnityPlayer's static currentActivity first. If that is null or not an Activity, it
     * takes the first declared field whose type is exactly android.app.Activity. It then searches
     * the Activity's class chain for a UnityPlayer-typed field and takes UnitySendMessage from
     * that object's class. A missing UnityPlayer class throws and is caught at the end, leaving
     * every field unchanged.
     */
    private static void ivokeUnityActivity() {
        try {
            unityLogi(TAG, "try to load UnityPlayer");
            Class<?> UnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (UnityPlayerClass != null) {
                unityLogi(TAG, "try to get currentActivity");
                Field currentActivityField = UnityPlayerClass.getDeclaredField("currentActivity");
                currentActivityField.setAccessible(true);
                Object cActivity = currentActivityField.get(null);
                if (cActivity != null && cActivity instanceof Activity) {
                    unityLogi(TAG, "find the currentActivity");
                    sGameActivity = (Activity) cActivity;
                } else {
                    unityLogi(TAG, "will find the currentActivity in all fields.");
                    Field[] fields = UnityPlayerClass.getDeclaredFields();
                    if (fields != null) {
                        for (Field field : fields) {
                            String typeName = field.getType().getName();
                            unityLogi(TAG, typeName);
                            if (typeName.equals("android.app.Activity")) {
                                field.setAccessible(true);
                                // Reading with a null receiver works only for a static field; an
                                // instance field throws here, which ends the whole lookup through
                                // the outer catch.
                                sGameActivity = (Activity) field.get(null);
                                unityLogi(TAG, "has found the currentActivity");
                                break;
                            }
                        }
                    }
                }

                if (sGameActivity != null) {
                    unityLogi(TAG, "will find the avail unityplayer object.");
                    // Walk the activity class hierarchy looking for a UnityPlayer field
                    Class clazz = sGameActivity.getClass();
                    Object upObj = null;
                    // The break leaves only the field loop, so the walk goes on through every
                    // superclass, and a match in an ancestor replaces upObj.
                    while (clazz != null) {
                        try {
                            Field[] fileds = clazz.getDeclaredFields();
                            if (fileds != null) {
                                for (Field field : fileds) {
                                    if ("com.unity3d.player.UnityPlayer".equals(field.getType().getName())) {
                                        field.setAccessible(true);
                                        upObj = field.get(sGameActivity);
                                        unityLogi(TAG, "has found the unityplayer object: " + upObj);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        clazz = clazz.getSuperclass();
                    }
                    if (upObj != null) {
                        unityLogi(TAG, "try to find the unityplayer UnitySendMessage method");
                        // Only methods declared on the object's runtime class are searched, and
                        // the first one named UnitySendMessage is taken whatever its parameter
                        // list.
                        Method[] methods = upObj.getClass().getDeclaredMethods();
                        if (methods != null) {
                            for (Method method : methods) {
                                if (method.getName().equals("UnitySendMessage")) {
                                    sUnitySendMessageMethod = method;
                                    sUnitySendMessageMethod.setAccessible(true);
                                    sUnityPlayerObject = upObj;
                                    unityLogi(TAG, "has found the unityplayer UnitySendMessage method:" + sUnitySendMessageMethod);
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Manual Loading ads
     */
    public static void loadAnroidAdsByManual() {
        OnlineConfig.a().h();
    }

    public static void onApplicationFocus(boolean isFocused) {
        // The banner helper hears every focus change, while the OnlineConfig call is made only
        // when focus is regained.
        BeldedorAdSDKUnityBannerImpl.getInstance().onApplicationFocus(isFocused);
        if (isFocused) {
            OnlineConfig.a().i();
        }
    }

    public static void onBackPressed() {
        BeldedorAdSDKUnityAdsImpl.a().c();
    }

    /**
     * Logs the user id
     */
    public static void printToken() {
        // Guarded because the user id is read from the game Activity's application context; before
        // a successful init this does nothing.
        if (isUnityGame()) {
            unityLogi(TAG, "-------------------------------------------------------------");
            unityLogi(TAG, "printToken: " + DeviceInfoHelper.getUserId(sGameActivity.getApplicationContext()));
            unityLogi(TAG, "-------------------------------------------------------------");
        }
    }

    public static void removeBanner(String bannerPlacementId) {
        BeldedorAdSDKUnityBannerImpl.getInstance().removeBanner(bannerPlacementId);
    }

    /**
     * 设置插屏广告回调函数
     *
     * @param interstitialCallback 回调名称
     */
    public static void setInterstitialCallbackAt(String interstitialCallback) {
        BeldedorAdSDKUnityInterstitialImpl.a().b(interstitialCallback);
    }

    /**
     * 设置 ManifestPackageName
     *
     * @param packageName 包名
     */
    public static void setManifestPackageName(String packageName) {
        BeldedorAdsSdk.setManifestPackageName(packageName);
    }

    public static void setRewardVideoLoadCallback() {
        BeldedorAdSDKUnityVideoImpl.a().b();
    }

    public static void showBottomBanner(String bannerPlacementId) {
        // Code 1 selects the bottom slot; showTopBanner passes 0 for the top.
        BeldedorAdSDKUnityBannerImpl.getInstance().showBanner(bannerPlacementId, 1);
    }

    /**
     * 展示插屏广告
     *
     * @param placementId placementId
     */
    public static void showInterstitial(String placementId) {
        BeldedorAdSDKUnityInterstitialImpl.a().c(placementId);
    }

    public static void showInterstitialDebugActivity() {
        if (sGameActivity != null) {
            // The instance is built once on the first call; later calls reuse it and go straight
            // to opening the debug screen on the game Activity.
            if (beldedorInterstitialAd == null) {
                beldedorInterstitialAd = new BeldedorInterstitialAd(sGameActivity, "aaaa");
            }
            BeldedorInterstitialAd.showInterstitialDebugActivity(sGameActivity);
        }
    }

    /**
     * 展示奖励广告
     *
     * @param placementId placementId
     */
    public static void showRewardVideo(String placementId) {
        BeldedorAdSDKUnityVideoImpl.a().a(placementId);
    }

    /**
     * 展示顶部 Banner 广告
     */
    public static void showTopBanner(String bannerPlacementId) {
        BeldedorAdSDKUnityBannerImpl.getInstance().showBanner(bannerPlacementId, 0);
    }

    /**
     * Reward 广告 调试面板展示
     */
    public static void showVideoDebugActivity() {
        // Does nothing before a successful init; otherwise getInstance is called with the game
        // Activity before the static debug screen is opened on it.
        if (sGameActivity != null) {
            BeldedorRewardVideoAd.getInstance(sGameActivity);
            BeldedorRewardVideoAd.showVideoDebugActivity(sGameActivity);
        }
    }

    /**
     * Every log line from this class goes through here, with the tag and message joined into one
     * string.
     */
    public static void unityLogi(String tag, String message) {
        b.f(tag + message);
    }

}
