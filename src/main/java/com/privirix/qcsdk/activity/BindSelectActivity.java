/*
 * Asks a logged-in user for a phone number, asks the server whether an account with it exists, and
 * routes to BindAccountActivity for an existing account or to RegisterActivity in bind mode for a
 * new one, passing the number as "acct". Back behaviour depends on the server's force-bind flag,
 * and cancelling the warning dialog reports a cancelled bind and logs out.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindSelectActivity extends QCBaseActivity {

    // region Constants
    private static final String TAG = "BindSelectActivity";
    // endregion

    // region Properties
    private EditText inputAccount = null;
    // endregion

    // region Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(this, "qc_bind_select"));
        mContentView = findViewById(android.R.id.content);

        inputAccount = findViewById(ResUtil.getId(this, "input_account"));

        // Tracked by ActivityUtil so a later finishAllActivities from the bind or register screens
        // closes this one too.
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }
    // endregion

    // region button events
    @Override
    public void onClickBackButton(View view) {
        // When the server forces phone binding, back shows a warning dialog with RC_BindSelect
        // instead of closing.
        if (QCConfigManager.getInstance().getServerConfigs().getForceBindPhone()) {
            ActivityUtil.showDialog(BindSelectActivity.this,
                    getString(R.string.qc_phone_bind_warning_title),
                    getString(R.string.qc_phone_bind_warning),
                    getString(R.string.qc_goto_phone_binding), SDKPubConst.RC_BindSelect);
        } else {
            ActivityUtil.finishActivity(BindSelectActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled dialog reports callback 11 with status -1, logs out and closes this
        // screen.
        if (requestCode == SDKPubConst.RC_BindSelect && resultCode == RESULT_CANCELED) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultCancelled, "{}");
            QCPlatformEx.getInstance().logout(BindSelectActivity.this);
            ActivityUtil.finishActivity(BindSelectActivity.this);
        }
    }

    public void onClickNextButton(View view) {
        // Final because the HTTP callback below reads it when choosing the next screen.
        final String account = inputAccount.getText().toString();

        // Empty input is rejected before format, and both cases return before any request is sent.
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        } else if (!Pattern.matches(SdkConst.REGEX_PHONE, account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal, true);
            return;
        }

        // The request carries the current account's auth string as the Authorization header and
        // the number as an encoded query parameter.
        Map<String, String> header = new HashMap<String, String>();
        header.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        // A GET with no body, processed by QCSdkToolkit.HttpEncFunc.
        HttpUtil.sendHttpRequest(SdkConst.URL_CHECK_ACCOUNT
                        + "?" + QCSdkToolkit.generateUrlParams(params),
                header, null, HttpUtil.Method.GET, QCSdkToolkit.HttpEncFunc,
                null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        // A null body is dropped without any message to the user.
                        if (null == result) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            // Any code other than 200 shows the server's message and stops; a body
                            // missing code, data or exists throws JSONException, which is only
                            // printed.
                            if (200 != json.getInt("code")) {
                                CtxUtil.showToast(json.getString("message"), true);
                                return;
                            }
                            final boolean isExist = json.getJSONObject("data").getBoolean("exists");
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With exists true the number goes to BindAccountActivity;
                                    // with false it goes to RegisterActivity with mode ModeBind.
                                    // Both screens open from the UI thread.
                                    if (isExist) {
                                        // 跳转绑定已有账号
                                        Intent intent = new Intent(BindSelectActivity.this, BindAccountActivity.class);
                                        intent.putExtra("acct", account);
                                        ActivityUtil.openActivity(BindSelectActivity.this, intent);
                                    } else {
                                        // 跳转注册页面
                                        Intent intent = new Intent(BindSelectActivity.this, RegisterActivity.class);
                                        intent.putExtra("mode", RegisterActivity.ModeBind);
                                        intent.putExtra("acct", account);
                                        ActivityUtil.openActivity(BindSelectActivity.this, intent);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String msg, Exception e) {
                        // Transport errors are only logged, so the user gets no feedback and can
                        // tap next again.
                        QCSdkToolkit.printHttpError(TAG, code, msg, e);
                    }
                });
    }
    // endregion
}
