/**
 * Stand-in for the reward-video ad service's entry point: hands out an ad manager bound to the
 * given configuration.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    public static TTAdManager init(Context context, TTAdConfig config) {
        return new TTAdManager(config);
    }
}
