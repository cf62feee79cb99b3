/*
 * Lets a signed-in user bind a phone account with a password. Input is checked locally, then
 * passed to QCAccountManager.bindAccount; the result is reported through the platform callback for
 * the bind-account function. After a successful bind, a user without real name is sent to
 * RealNameActivity when the server forces it; otherwise every tracked SDK activity is closed.
 */
package com.privirix.qcsdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class BindAccountActivity extends QCBaseActivity {

    // region Constants
    private static final String TAG = "BindAccountActivity";
    // endregion

    // region Properties
    private EditText mInputAccount = null;
    private EditText mInputPwd = null;
    // endregion

    // region Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.qc_bind_account);
        ActivityUtil.addActivity(this);

        mContentView = findViewById(android.R.id.content);
        // 用户名密码输入框
        mInputAccount = findViewById(ResUtil.getId(this, "input_account"));
        mInputPwd = findViewById(ResUtil.getId(this, "input_password"));

        // BindSelectActivity passes the checked phone number as "acct", so the user usually only
        // needs to type the password.
        String defaultAcct = getIntent().getStringExtra("acct");
        if (!TextUtils.isEmpty(defaultAcct)) {
            mInputAccount.setText(defaultAcct);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }
    // endregion

    // region UI Events
    public void onClickSubmitButton(View view) {
        String account = mInputAccount.getText().toString();
        String password = mInputPwd.getText().toString();
        // Checks run in order and stop at the first failure: empty account, empty password,
        // account format, then password format.
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
        } else if (TextUtils.isEmpty(password)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_pwd);
        } else if (!Pattern.matches(SdkConst.REGEX_PHONE, account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
        } else if (!Pattern.matches(SdkConst.REGEX_PASSWORD, password)) {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal);
        } else {
            QCAccountManager.getInstance().bindAccount(account, password,
                    new AsyncCallback<JSONObject>() {
                        @Override
                        public void execute(JSONObject jsonObject) {
                            // A null result is treated as a failed bind and reported with an empty
                            // JSON object; the screen stays open.
                            if (null == jsonObject) {
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                            } else {
                                // Token and expiry are read from the current account when the
                                // callback runs; a failure building them is only printed, skipping
                                // the success callback but not the steps below.
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("access_token", QCAccountDesc.getCurrAcct().getJwt());
                                    params.put("token_expire", QCAccountDesc.getCurrAcct().getJwtExpire());
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultSuccess, params.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Only an account without real name under a server that forces it
                                // goes to RealNameActivity, posted to the UI thread; any other
                                // success closes all tracked SDK activities.
                                if (!QCAccountDesc.getCurrAcct().isRealName()
                                        && QCConfigManager.getInstance().getServerConfigs().getForceRealName()) {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityUtil.openActivity(BindAccountActivity.this,
                                                    RealNameActivity.class);
                                        }
                                    });
                                } else {
                                    ActivityUtil.finishAllActivities();
                                }
                            }
                        }
                    });
        }
    }
    // endregion
}
