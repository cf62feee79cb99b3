/*
 * Home screen of the login flow. It offers quick login, password login, guest login, registration
 * and customer-service chat. The guest button is shown only when the game settings do not disable
 * guest mode and the server config allows guests. The quick-login button is hidden when
 * JiYanDelegate reports it is unavailable. onResume checks both rules again, and getItemCount
 * applies the same rules to count the visible options. Pressing back closes the screen and reports
 * a cancelled login through QCPlatformEx.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.plugin.jiyan.JiYanDelegate;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * 主页窗口.
 */
public class HomeActivity extends QCBaseActivity {

    private static final String TAG = "HomeActivity";

    private Button mGuestBtn;
    private Button mQuickBtn;

    /**
     * Gives 3 options when guest login is allowed and 2 otherwise, minus one when JiYan is
     * unavailable. For example, guest disabled with JiYan unavailable gives 2 - 1 = 1. These rules
     * must stay in step with the visibility checks in onResume.
     */
    public static int getItemCount() {
        int count;
        if (QCConfigManager.getGameSettingsInst().getGuestMode() != SdkConst.GUEST_LOGIN_MODE_DISABLE
                && QCConfigManager.getInstance().getServerConfigs().getAllowGuest()) {
            count = 3;
        } else {
            count = 2;
        }

        if (JiYanDelegate.isUnavailable()) {
            count--;
        }
        return count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_home);

        mContentView = findViewById(android.R.id.content);
        mQuickBtn = (Button) findViewById(R.id.btn_quick_login);
        mGuestBtn = (Button) findViewById(R.id.btnGuestLogin);
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume instead of once in onCreate, so a config change made while
        // another screen was on top takes effect when the user comes back.
        int guestMode = QCConfigManager.getGameSettingsInst().getGuestMode();
        boolean allowGuest = QCConfigManager.getInstance().getServerConfigs().getAllowGuest();
        if (guestMode == SdkConst.GUEST_LOGIN_MODE_DISABLE || !allowGuest) {
            mGuestBtn.setVisibility(View.GONE);
        } else {
            mGuestBtn.setVisibility(View.VISIBLE);
        }

        if (JiYanDelegate.isUnavailable()) {
            mQuickBtn.setVisibility(View.GONE);
        } else {
            mQuickBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onClickBackButton(View view) {
        ActivityUtil.finishActivity(this);

        // Reports FuncLogin as cancelled with an empty JSON object, so the caller's login request
        // gets an answer even though no login happened.
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultCancelled, "{}");
    }

    /**
     * 一键注册登录.
     */
    public void onClickQuickLoginButton(View view) {
        QCAccountManager.getInstance().quickLogin(this);
    }

    /**
     * 跳转到通过登录界面.
     */
    public void onClickPwdLoginButton(View view) {
        ActivityUtil.openActivity(this, NormalLoginActivity.class);
    }

    /**
     * 游客登录逻辑
     */
    public void onClickGuestLoginButton(View view) {
        // The result of guestLogin is handled inside QCAccountManager. This handler only starts it
        // with this activity as the context.
        QCAccountManager.getInstance().guestLogin(this);
    }

    public void onClickRegisterButton(View view) {
        Intent intent = new Intent();
        // RegisterActivity receives ModeBind from here.
        intent.putExtra("mode", RegisterActivity.ModeBind);
        intent.setClass(this, RegisterActivity.class);

        ActivityUtil.openActivity(this, intent);
    }

    public void onClickServiceButton(View view) {
        // Service chat is opened by QCPlatformEx with this activity as the host.
        QCPlatformEx.getInstance().openServiceChat(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are passed on after super so QCPlatformEx can finish whatever request
        // it started from this activity.
        QCPlatformEx.getInstance().onRequestPermissionsResult(this,
                requestCode, permissions, grantResults);
    }
}
