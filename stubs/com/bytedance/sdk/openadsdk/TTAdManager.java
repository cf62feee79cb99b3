/**
 * Stand-in for the reward-video ad service's manager: creates ad loaders that share the
 * configuration it was initialised with.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    private final TTAdConfig mConfig;

    TTAdManager(TTAdConfig config) {
        mConfig = config;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(mConfig);
    }
}
