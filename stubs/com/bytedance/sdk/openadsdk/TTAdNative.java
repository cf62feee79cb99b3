/**
 * Stand-in for the reward-video ad service's ad loader. Nothing is fetched from a network: a
 * well-formed request yields an ad built from its slot, answered on the main looper like the
 * service's own callbacks.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {

    static final int ERROR_APP_ID_EMPTY = 40001;
    static final int ERROR_CODE_ID_EMPTY = 40006;

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    private final TTAdConfig mConfig;

    TTAdNative(TTAdConfig config) {
        mConfig = config;
    }

    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConfig == null || TextUtils.isEmpty(mConfig.getAppId())) {
                    listener.onError(ERROR_APP_ID_EMPTY, "app id empty");
                    return;
                }
                if (adSlot == null || TextUtils.isEmpty(adSlot.getCodeId())) {
                    listener.onError(ERROR_CODE_ID_EMPTY, "code id empty");
                    return;
                }
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(adSlot));
                listener.onRewardVideoCached();
            }
        });
    }
}
