/*
 * Lets a user register an account with a phone number, a security code and a password. When
 * launched with the "mode" extra set to ModeBind, it also binds the new account right after
 * registering. doLayout stores the view references after each setContentView, and the other
 * methods read the form through them. requestSecurityCode asks QCAccountManager for a code and
 * starts btnReqCode's countdown on a reply. onClickSubmitButton validates locally, calls
 * registerAcct, and in bind mode chains bindAccount, whose outcome goes to QCPlatformEx.callback
 * before the real-name screen opens or the screens close.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends QCBaseActivity {
    private static final String TAG = "RegisterActivity";

    /**
     * Values of the "mode" intent extra; any value other than ModeBind gets the plain registration
     * texts and flow.
     */
    public static final int ModeNormal = 0;
    public static final int ModeBind = 1;

    private int mMode = ModeNormal;
    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    /**
     * Created once with the activity, unlike the view fields; doLayout only reassigns its mButton,
     * so the same countdown object is reused across layout rebuilds.
     */
    private CountdownButton btnReqCode = new CountdownButton();
    private CheckBox checkboxProtocol = null;
    private ScrollView centerField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(this, "qc_register"));
        ActivityUtil.addActivity(this);

        Intent intent = this.getIntent();
        // Read before doLayout, because doLayout changes the submit button text and the title only
        // when the mode is ModeBind.
        mMode = intent.getIntExtra("mode", ModeNormal);
        doLayout();

        // In bind mode the caller may pre-fill the account; a code is requested at once only if it
        // already matches the phone pattern, otherwise the user edits it and taps the request
        // button.
        if (mMode == ModeBind) {
            String acct = intent.getStringExtra("acct");
            if (acct != null) {
                inputAccount.setText(acct);
                if (Pattern.matches(SdkConst.REGEX_PHONE, acct)) {
                    requestSecurityCode(acct);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Field text is copied out first because setContentView below creates new EditText views
        // and doLayout repoints the fields at them, which would otherwise show empty inputs.
        String acct = this.inputAccount.getText().toString();
        String securityCode = this.inputSecurityCode.getText().toString();
        String password = this.inputPassword.getText().toString();
        String passwordVerify = this.inputPasswordVerify.getText().toString();

        setContentView(R.layout.qc_register);
        doLayout();
        this.inputAccount.setText(acct);
        this.inputSecurityCode.setText(securityCode);
        this.inputPassword.setText(password);
        this.inputPasswordVerify.setText(passwordVerify);
    }

    /**
     * Must run after every setContentView, since findViewById only searches the current content;
     * some views are found by name through ResUtil and others through R ids.
     */
    private void doLayout() {
        this.inputAccount = findViewById(ResUtil.getId(this, "input_account"));
        this.inputSecurityCode = findViewById(ResUtil.getId(this, "input_security_code"));
        this.inputPassword = findViewById(ResUtil.getId(this, "input_password"));
        this.inputPasswordVerify = findViewById(ResUtil.getId(this, "input_password_verify"));
        this.btnReqCode.mButton = findViewById(ResUtil.getId(this, "btn_request_security_code"));
        this.centerField = findViewById(R.id.scroll_view);
        this.checkboxProtocol = findViewById(R.id.check_box_protocol);
        // Stored in the field inherited from QCBaseActivity.
        this.mContentView = findViewById(android.R.id.content);

        if (mMode == ModeBind) {
            Button btnFinish = findViewById(R.id.btn_submit);
            btnFinish.setText(R.string.qc_btn_bind_acct);

            TextView title = findViewById(R.id.title);
            title.setText(R.string.qc_title_bind_select);
        }
    }

    @Override
    public void onClickBackButton(View view) {
        ActivityUtil.finishActivity(this);
    }
    
    public void onClickRequestSecurityCodeButton(View view) {
        String acct = inputAccount.getText().toString();
        if (TextUtils.isEmpty(acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        // The same phone check is applied by onCreate and onClickSubmitButton, so a code is never
        // requested for an account that submit would reject.
        if (!Pattern.matches(SdkConst.REGEX_PHONE, acct)) {
            // 不包含任何字母或下划线
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }


        requestSecurityCode(acct);
    }

    public void onClickProtocolButton(View view) {
        String url = "https://www.game-company.example/agreement/service";
        // ACTION_VIEW with the parsed URI hands the agreement page to whichever external app
        // handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mCheckHackJack = false; // 跳转外部程序时不做劫持检测
        startActivity(intent);
    }

    public void onClickProtocol2Button(View view) {
        String url = "https://www.game-company.example/agreement/privacy";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mCheckHackJack = false; // 跳转外部程序时不做劫持检测
        startActivity(intent);
    }

    public void onClickCheckBox(View view) {
        // Flips the same checked state that onClickSubmitButton tests before any other validation.
        this.checkboxProtocol.setChecked(!this.checkboxProtocol.isChecked());
    }

    /**
     * 点击了提交按钮。
     *
     * @param view view
     */
    public void onClickSubmitButton(View view) {
        // 点击了submit，如果还未同意用户协议，则滚动到用户协议处，并提示请先勾选协议条款
        if (!this.checkboxProtocol.isChecked()) {
            CtxUtil.showToast(R.string.qc_accept_protocol);
            View protocolLayout = findViewById(R.id.layout_protocol);
            int dy = protocolLayout.getHeight();
            // The scroll target is the agreement layout's position plus its height.
            centerField.scrollTo(
                    protocolLayout.getLeft(),
                    protocolLayout.getTop() + dy);
            return;
        }

        // Checks run in a fixed order and stop at the first failure with a single toast: account
        // pattern, password pattern, matching confirmation, then code pattern; for example, if the
        // confirmation differs and the code is empty, only the mismatch toast appears.
        final String acct = inputAccount.getText().toString();
        final String pwd = inputPassword.getText().toString();
        final String pwdVerify = inputPasswordVerify.getText().toString();
        String securityCode = inputSecurityCode.getText().toString();

        if (TextUtils.isEmpty(acct) || !Pattern.matches(SdkConst.REGEX_PHONE, acct)) {
            // 不包含任何字母或下划线
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        if (TextUtils.isEmpty(pwd) || !Pattern.matches(SdkConst.REGEX_PASSWORD, pwd)) {
            // 必须是6~20位的数字/字母/_/-/+!@#:{}|%;^&* 组合
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        // Compared only after pwd has passed its own pattern, so a mismatch message never hides a
        // format error in the first field.
        if (!pwd.equals(pwdVerify)) {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        if (TextUtils.isEmpty(securityCode) || !Pattern.matches(SdkConst.REGEX_CODE, securityCode)) {
            // 必须是6位的数字
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        // acct and pwd are final so the nested callbacks can reuse them for binding and for the
        // result intent.
        QCAccountManager.getInstance().registerAcct(this, acct, pwd, securityCode, new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer ret) {
                // ret is an Integer unboxed against the int constant; any other value returns
                // early and leaves the screen open so the user can correct the form.
                if (ret != SDKPubConst.ResultSuccess) {
                    return;
                }
                // 因为失败的时候，错误提示由服务器返回，所以在这里做成功判断
                if (mMode == ModeBind) {
                    // 需要马上绑定
                    QCAccountManager.getInstance().bindAccount(acct, pwd, new AsyncCallback<JSONObject>() {
                        @Override
                        public void execute(JSONObject jo) {
                            // A null reply is reported as ResultFailed with an empty JSON object
                            // through QCPlatformEx.
                            if (null == jo) {
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                            } else {
                                try {
                                    // On success the payload carries the current account's token
                                    // and its expiry; if building or sending it throws, the stack
                                    // trace is printed and the real-name step below still runs.
                                    JSONObject ret = new JSONObject();
                                    ret.put(SDKPubConst.kAccessToken, QCAccountDesc.getCurrAcct().getJwt());
                                    ret.put(SDKPubConst.kAccessTokenExpire, QCAccountDesc.getCurrAcct().getJwtExpire());
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultSuccess, ret.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                QCConfigManager config = QCConfigManager.getInstance();
                                // The real-name screen opens only when the current account is not
                                // yet verified and the server config forces verification;
                                // otherwise every screen tracked by ActivityUtil is closed.
                                if (!QCAccountDesc.getCurrAcct().isRealName() && config.getServerConfigs().getForceRealName()) {
                                    // 需要实名，且未实名，则直接打开实名认证页面
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityUtil.openActivity(RegisterActivity.this, RealNameActivity.class);
                                        }
                                    });
                                } else {
                                    // 不需要，则结束所有浮层界面
                                    ActivityUtil.finishAllActivities();
                                }
                            }
                        }
                    });
                }

                // Runs in both modes: a caller that set the "wait" extra gets RESULT_OK with the
                // registered account under "account"; otherwise no result is set.
                if (getIntent().getBooleanExtra("wait", false)) {
                    Intent data = new Intent();
                    data.putExtra("account", acct);
                    setResult(RESULT_OK, data);
                }
                ActivityUtil.finishActivity(RegisterActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 请求验证码
     * @param acct 账号
     */
    private void requestSecurityCode(String acct) {
        // The "register" purpose string is sent along with the account.
        QCAccountManager.getInstance().requestSecurityCode(acct, "register", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject jo) {
                // Only a non-null response starts the countdown; a null one leaves btnReqCode
                // untouched.
                if (null != jo) {
                    // 请求成功，禁用请求验证码的按钮并开始倒计时
                    startCountDown();
                }
            }
        });
    }

    private void startCountDown() {
        // REQUEST_CODE_INTERVAL is passed as the countdown length. Its unit is defined by
        // CountdownButton.
        btnReqCode.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
    }
}
