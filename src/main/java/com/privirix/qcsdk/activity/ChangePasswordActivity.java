/*
 * Lets a user change the password of a phone-number account by entering the phone number, a
 * security code and the new password twice. The request-code button checks the phone number, then
 * asks QCAccountManager for a code. A non-null result starts a countdown on the button. Submit
 * checks every field, then calls changePassword. On success it shows a dialog whose result comes
 * back to onActivityResult, which logs out and closes all SDK screens. findViews must run after
 * every setContentView, because a configuration change re-inflates the layout and puts the typed
 * text back into the new views.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 更改密码界面。
 */

public class ChangePasswordActivity extends QCBaseActivity {

    private static final String TAG = "ChangePasswordActivity";

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;

    /**
     * The wrapper object lives as long as the activity. Its mButton is rebound in findViews, so
     * after a re-inflate the countdown acts on the button that is currently shown.
     */
    private CountdownButton btnReqCode = new CountdownButton();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.qc_chg_pwd);
        findViews();
        // Registering lets ActivityUtil.finishAllActivities close this screen after logout.
        // onDestroy removes it again so the list does not keep finished activities.
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    protected void onActivityResult(
            int requestCode
            , int resultCode
            , Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 修改密码成功对话框关闭后，登出并关闭所有界面
        if (requestCode == SDKPubConst.RC_ReLogin) {
            // Runs for any resultCode, so both the confirm and the close button log out.
            QCAccountManager.getInstance().logout(this, new AsyncCallback<JSONObject>() {
                @Override
                public void execute(JSONObject result) {
                    ActivityUtil.finishAllActivities();
                }
            });
        }
    }

    @Override
    public void onClickBackButton(View view) {
        ActivityUtil.finishActivity(this);
    }

    public void onClickRequestSecurityCodeButton(View view) {
        String account = inputAccount.getText().toString();

        // An empty number and a malformed number get different toasts. Either one returns before
        // any network request is made.
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_phone);
            return;
        }

        if (!Pattern.matches(SdkConst.REGEX_PHONE, account)) {
            CtxUtil.showToast(R.string.qc_err_hint_phone_format_illegal);
            return;
        }

        // A null result counts as failure: the button stays enabled and no countdown starts, so
        // the user can ask again right away.
        QCAccountManager.getInstance().requestSecurityCode(account, "password", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                if (result != null) {
                    startCountDown();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The text must be read before setContentView, because inflating the layout again creates
        // new, empty EditTexts and findViews then points the fields at them.
        String account = inputAccount.getText().toString();
        String safeCode = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String pwdVerify = inputPasswordVerify.getText().toString();

        setContentView(R.layout.qc_chg_pwd);

        findViews();
        inputAccount.setText(account);
        inputSecurityCode.setText(safeCode);
        inputPassword.setText(pwd);
        inputPasswordVerify.setText(pwdVerify);
    }

    /**
     * Rebinds the four inputs, the countdown button and the inherited mContentView to the current
     * layout. Any view reference taken before a setContentView goes stale after it.
     */
    private void findViews() {

        inputAccount = (EditText) findViewById(R.id.input_account);
        inputSecurityCode = (EditText) findViewById(R.id.input_security_code);
        inputPassword = (EditText) findViewById(R.id.input_password);
        inputPasswordVerify = (EditText) findViewById(R.id.input_password_verify);

        btnReqCode.mButton = (Button) findViewById(R.id.btn_request_security_code);

        mContentView = findViewById(android.R.id.content);
    }

    public void onClickSubmitButton(View view) {

        final String account = inputAccount.getText().toString();
        String safeCode = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String pwdVerify = inputPasswordVerify.getText().toString();

        // The checks run in a fixed order: account, password format, password match, then code.
        // The first one that fails shows its toast and stops, so the user sees one error at a
        // time. For example, a valid phone with a password that passes REGEX_PASSWORD but a
        // different confirmation stops at the match check, before the code is checked.
        if (TextUtils.isEmpty(account) || !Pattern.matches(SdkConst.REGEX_PHONE, account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        if (TextUtils.isEmpty(pwd) || !Pattern.matches(SdkConst.REGEX_PASSWORD, pwd)) {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        if (!pwd.equals(pwdVerify)) {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        if (TextUtils.isEmpty(safeCode) || !Pattern.matches(SdkConst.REGEX_CODE, safeCode)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        QCAccountManager.getInstance().changePassword(account, pwd, safeCode, new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                // A null result means the change failed. No dialog is shown and the user stays on
                // this screen with their input kept.
                if (null == result) {
                    return;
                }

                // Closing this dialog returns to onActivityResult with RC_ReLogin, which triggers
                // the logout.
                ActivityUtil.showDialog(ChangePasswordActivity.this
                        , getString(R.string.qc_title_chg_pwd)
                        , getString(R.string.qc_desc_chg_pwd_success_and_logout)
                        , getString(R.string.qc_btn_confirm)
                        , SDKPubConst.RC_ReLogin
                );
            }
        });
    }

    private void startCountDown() {
        // Disables the request button for SdkConst.REQUEST_CODE_INTERVAL. The label string is
        // passed in so the countdown can restore or build the button text.
        btnReqCode.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
    }

}
