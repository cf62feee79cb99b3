/*
 * Shows a single account field: back logs out and closes every tracked SDK activity, while submit
 * only checks the input, toasting when it is empty or not in phone format; valid input triggers
 * nothing further.
 */
package com.privirix.qcsdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

public class ActivateActivity extends QCBaseActivity {

    private static final String TAG = ActivateActivity.class.getSimpleName();

    // region Properties
    private EditText inputAccount = null;
    // endregion

    // region Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activation);
        mContentView = findViewById(android.R.id.content);

        inputAccount = findViewById(R.id.input_account);

        // Registering here lets ActivityUtil.finishAllActivities close this screen; onDestroy
        // removes it again.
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
        // Logout gets a null callback, so nothing runs after it completes; every tracked SDK
        // activity is finished right away.
        QCAccountManager.getInstance().logout(this, null);
        ActivityUtil.finishAllActivities();
    }

    public void onClickSubmitButton(View view) {
        String account = inputAccount.getText().toString();

        // Empty input is checked before format, so an empty field shows only the empty-account
        // hint.
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
        } else if (!Pattern.matches(SdkConst.REGEX_PHONE, account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal, true);
        }
    }
    // endregion
}
