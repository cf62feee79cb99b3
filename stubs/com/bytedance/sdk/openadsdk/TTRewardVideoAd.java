/**
 * Stand-in for a loaded reward video of the ad service. Showing it plays the whole video at once
 * on the main looper: shown, completed, reward verified with the slot's reward, closed.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }

    private final AdSlot mSlot;
    private volatile RewardAdInteractionListener mInteractionListener;

    TTRewardVideoAd(AdSlot slot) {
        mSlot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mInteractionListener = listener;
    }

    /**
     * Reward videos here never offer an app download, so the listener is not kept.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /**
     * Without an activity to show in, the video fails with onVideoError and grants no reward.
     */
    public void showRewardVideoAd(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardAdInteractionListener listener = mInteractionListener;
                if (listener == null) {
                    return;
                }
                if (activity == null) {
                    listener.onVideoError();
                    return;
                }
                listener.onAdShow();
                listener.onVideoComplete();
                listener.onRewardVerify(true, mSlot.getRewardAmount(), mSlot.getRewardName());
                listener.onAdClose();
            }
        });
    }
}
