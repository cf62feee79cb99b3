/**
 * Stand-in for the reward-video ad service's ad request: a plain value object filled by its
 * Builder.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private String mCodeId;
    private boolean mSupportDeepLink;
    private int mAdCount = 1;
    private int mImgAcceptedWidth;
    private int mImgAcceptedHeight;
    private String mRewardName;
    private int mRewardAmount;
    private String mUserID;
    private int mOrientation;

    public String getCodeId() { return mCodeId; }
    public boolean isSupportDeepLink() { return mSupportDeepLink; }
    public int getAdCount() { return mAdCount; }
    public int getImgAcceptedWidth() { return mImgAcceptedWidth; }
    public int getImgAcceptedHeight() { return mImgAcceptedHeight; }
    public String getRewardName() { return mRewardName; }
    public int getRewardAmount() { return mRewardAmount; }
    public String getUserID() { return mUserID; }
    public int getOrientation() { return mOrientation; }

    public static class Builder {
        private final AdSlot mSlot = new AdSlot();

        public Builder setCodeId(String codeId) {
            mSlot.mCodeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            mSlot.mSupportDeepLink = support;
            return this;
        }

        public Builder setAdCount(int adCount) {
            mSlot.mAdCount = adCount;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            mSlot.mImgAcceptedWidth = width;
            mSlot.mImgAcceptedHeight = height;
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

        public Builder setUserID(String userID) {
            mSlot.mUserID = userID;
            return this;
        }

        public Builder setOrientation(int orientation) {
            mSlot.mOrientation = orientation;
            return this;
        }

        /**
         * Returns the slot this builder filled; each builder makes one slot.
         */
        public AdSlot build() {
            return mSlot;
        }
    }
}
