/**
 * Stand-in for the reward-video ad service's ad request, filled by its Builder. The stand-in
 * keeps what a load and a show use: the code id and the reward; the other settings are taken and
 * not used.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private String mCodeId;
    private String mRewardName;
    private int mRewardAmount;

    public String getCodeId() { return mCodeId; }
    public String getRewardName() { return mRewardName; }
    public int getRewardAmount() { return mRewardAmount; }

    public static class Builder {
        private final AdSlot mSlot = new AdSlot();

        public Builder setCodeId(String codeId) {
            mSlot.mCodeId = codeId;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            mSlot.mRewardName = rewardName;
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            mSlot.mRewardAmount = rewardAmount;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setUserID(String userID) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public AdSlot build() {
            return mSlot;
        }
    }
}
