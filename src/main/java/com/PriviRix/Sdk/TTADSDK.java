/*
 * Bridges a rewarded-video ad SDK to Unity. Init configures the SDK and stores the Unity object
 * that receives ad events. Preload requests ads for a code id and caches the loaded ad, and
 * ShowRewardVideoAd plays a cached ad. Init must run before Preload, because Preload uses the ad
 * manager that Init creates. Load and interaction callbacks report through UnitySendMessage with
 * either the bare code id or a JSON string that contains it, so Unity can tell slots apart. The
 * static map keyed by code id is the only state shared between loading and showing.
 */
package com.PriviRix.Sdk;

import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class TTADSDK {
    final static String TAG = "Unity";

    /**
     * Null until Init runs; Preload dereferences it without a check.
     */
    static TTAdManager ttAdManager;

    /**
     * Target GameObject for every UnitySendMessage call here. Callbacks read it when they fire, so
     * calling Init again redirects events from ads that are still loading.
     */
    static String mUnityObjectName;

    /**
     * Holds the most recently loaded ad for each code id. Hashtable synchronizes each call, which
     * matters because load callbacks write it while ShowRewardVideoAd reads it. It rejects a null
     * key, so a null codeId throws. Entries stay after an ad closes; only a later successful load
     * for the same code id replaces one.
     */
    static Hashtable<String, TTRewardVideoAd> mTTRewardVideoAdDict = new Hashtable<String, TTRewardVideoAd>();

    /**
     * Shows the cached ad for codeId. If none has loaded yet it only logs and returns, sending
     * nothing to Unity, so the caller must wait for OnRewardVideoAdLoad first.
     */
    public static void ShowRewardVideoAd(final String codeId)
    {
        if (!mTTRewardVideoAdDict.containsKey(codeId))
        {
            Log.d(TAG, "TTRewardVideoAd is null");
            return;
        }

        final TTRewardVideoAd ttRewardVideoAd = mTTRewardVideoAdDict.get(codeId);

        // Compares thread ids to detect whether the caller is already on the main thread, where
        // the ad is shown directly.
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId())
        {
            ttRewardVideoAd.showRewardVideoAd(Main.currentActivity);
        }
        else {
            // Off the main thread, a new short-lived thread posts the show call to Main.mHandler,
            // so showRewardVideoAd runs on that handler's thread rather than on the caller's.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Main.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ttRewardVideoAd.showRewardVideoAd(Main.currentActivity);
                        }
                    });

                }
            });

            thread.start();
        }
    }

    /**
     * Starts an asynchronous load of adCount rewarded videos for codeId. Results arrive later
     * through the listener below, never as a return value.
     */
    public static void Preload(final String codeId, int adCount, String rewardName, int rewardAmount)
    {
        Log.d(TAG, String.format("Preload codeId:%s,adCount:%d,rewardName:%s,rewardAmount:%d", codeId, adCount, rewardName, rewardAmount));

        // The caller's reward name and amount travel with the request, while the 1080x1920 image
        // size, the empty user id and the orientation are fixed here.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(adCount)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName(rewardName)
                .setRewardAmount(rewardAmount)
                .setUserID("")
                .setOrientation(2)// 必填参数，期望视频的播放方向
                .build();

        // A new loader is created for each Preload, bound to Main.currentActivity.
        TTAdNative ttAdNative = ttAdManager.createAdNative(Main.currentActivity);

        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {

                // If building the JSON throws, Unity still gets OnError with the bare codeId, so
                // its handler must accept both forms; the normal payload looks like
                // {"codeId":"c1","code":5,"message":"..."}.
                String info = codeId;
                try
                {
                    JSONObject json = new JSONObject();
                    json.put("codeId", codeId);
                    json.put("code", code);
                    json.put("message", message);
                    info = json.toString();
                }
                catch (JSONException ex)
                {
                    Log.e(TAG, ex.toString());
                }

                UnityPlayer.UnitySendMessage(mUnityObjectName, "OnError", info);
            }

            @Override
            public void onRewardVideoCached() {
                UnityPlayer.UnitySendMessage(mUnityObjectName, "OnRewardVideoCached", codeId);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                UnityPlayer.UnitySendMessage(mUnityObjectName, "OnRewardVideoAdLoad", codeId);

                // The new ad replaces any earlier one under the same code id, so ShowRewardVideoAd
                // always shows the latest load.
                if (mTTRewardVideoAdDict.containsKey(codeId))
                    mTTRewardVideoAdDict.remove(codeId);

                mTTRewardVideoAdDict.put(codeId, ttRewardVideoAd);

                // Each interaction event is forwarded under its own method name with the code id
                // as its only argument, except OnRewardVerify.
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnAdShow", codeId);
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnAdVideoBarClick", codeId);
                    }

                    @Override
                    public void onAdClose() {
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnAdClose", codeId);
                    }

                    @Override
                    public void onVideoComplete() {
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnVideoComplete", codeId);
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        String info = codeId;
                        try
                        {
                            JSONObject json = new JSONObject();

                            json.put("codeId", codeId);
                            // rewardVerify is sent as the string "true" or "false" rather than a
                            // JSON boolean, e.g.
                            // {"codeId":"c1","rewardVerify":"true","rewardAmount":10,"rewardName":"coin"};
                            // if building the JSON throws, only the bare codeId is sent.
                            json.put("rewardVerify", rewardVerify ? "true" : "false");
                            json.put("rewardAmount", rewardAmount);
                            json.put("rewardName", rewardName);

                            info = json.toString();
                        }
                        catch (JSONException ex)
                        {
                            Log.e(TAG, ex.toString());
                        }
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnRewardVerify", info);
                    }

                    @Override
                    public void onVideoError() {
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnVideoError", codeId);
                    }

                    @Override
                    public void onSkippedVideo() {
                        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSkippedVideo", codeId);
                    }
                });

                // Download progress callbacks are accepted but send no Unity messages.
                ttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }
        });
    }

    /**
     * Stores the Unity receiver and initializes the ad SDK with the given app id and name. It must
     * complete before any Preload call.
     */
    public static void Init(String unityObjectName, String appName, String appId)
    {
        Log.d(TAG, String.format("ttadsdk init unityObjectName:%s, appName:%s, appId:%s", unityObjectName, appName, appId));

        mUnityObjectName = unityObjectName;

        TTAdConfig config = new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(false) //默认使用SurfaceView播放视频广告,当有SurfaceView冲突的场景，可以使用TextureView
                .appName(appName)
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(true) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(false)//是否支持多进程
                .build();

        // The manager returned here is what Preload later uses to create loaders.
        ttAdManager = TTAdSdk.init(Main.currentActivity, config);
    }
}
