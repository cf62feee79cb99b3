/**
 * Stand-in for the reward-video ad service's app configuration: a plain value object filled by
 * its Builder.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    private String mAppId;
    private String mAppName;
    private boolean mUseTextureView;
    private int mTitleBarTheme;
    private boolean mAllowShowNotify;
    private boolean mAllowShowPageWhenScreenLock;
    private boolean mDebug;
    private int[] mDirectDownloadNetworkType = new int[0];
    private boolean mSupportMultiProcess;

    public String getAppId() { return mAppId; }
    public String getAppName() { return mAppName; }
    public boolean isUseTextureView() { return mUseTextureView; }
    public int getTitleBarTheme() { return mTitleBarTheme; }
    public boolean isAllowShowNotify() { return mAllowShowNotify; }
    public boolean isAllowShowPageWhenScreenLock() { return mAllowShowPageWhenScreenLock; }
    public boolean isDebug() { return mDebug; }
    public int[] getDirectDownloadNetworkType() { return mDirectDownloadNetworkType.clone(); }
    public boolean isSupportMultiProcess() { return mSupportMultiProcess; }

    public static class Builder {
        private final TTAdConfig mConfig = new TTAdConfig();

        public Builder appId(String appId) {
            mConfig.mAppId = appId;
            return this;
        }

        public Builder appName(String appName) {
            mConfig.mAppName = appName;
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            mConfig.mUseTextureView = useTextureView;
            return this;
        }

        public Builder titleBarTheme(int theme) {
            mConfig.mTitleBarTheme = theme;
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            mConfig.mAllowShowNotify = allow;
            return this;
        }

        public Builder allowShowPageWhenScreenLock(boolean allow) {
            mConfig.mAllowShowPageWhenScreenLock = allow;
            return this;
        }

        public Builder debug(boolean debug) {
            mConfig.mDebug = debug;
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            mConfig.mDirectDownloadNetworkType = types == null ? new int[0] : types.clone();
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            mConfig.mSupportMultiProcess = support;
            return this;
        }

        /**
         * Returns the config this builder filled; each builder makes one config.
         */
        public TTAdConfig build() {
            return mConfig;
        }
    }
}
