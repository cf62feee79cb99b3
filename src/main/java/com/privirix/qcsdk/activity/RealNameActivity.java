/*
 * Real-name form that sends a name and an ID card number through QCAccountManager.realNameAuth and
 * reports the result under FuncRealName. What the back button does depends on the server config's
 * force flag. When the flag is off, back closes every SDK screen. When it is on, back opens a
 * warning dialog, and cancelling that dialog logs the user out.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

import org.json.JSONObject;

public class RealNameActivity extends QCBaseActivity {
    private final static String TAG = RealNameActivity.class.getSimpleName();
    private EditText inputName = null;
    private EditText inputIdCard = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name through ResUtil, while the fields use R ids directly.
        setContentView(ResUtil.getLayout(this, "qc_real_name"));
        mContentView = findViewById(android.R.id.content);
        inputName = (EditText) findViewById(R.id.input_name);
        inputIdCard = (EditText) findViewById(R.id.input_id_card);

        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onClickBackButton(View view) {
        // The flag is read at click time, so the current server config decides each press.
        boolean forceRealName = QCConfigManager.getInstance().getServerConfigs().getForceRealName();
        if (forceRealName) {
            // When real-name is forced, back opens a dialog with RC_RealName instead of
            // closing. The outcome arrives in onActivityResult.
            ActivityUtil.showDialog(this, getString(R.string.qc_real_name_warning_title),
                    getString(R.string.qc_real_name_warning), getString(R.string.qc_goto_real_name), SDKPubConst.RC_RealName);
        } else {
            // Closes every tracked screen without sending a callback.
            ActivityUtil.finishAllActivities();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog reports callback(10, -1), logs out and closes all screens. Any other
        // result keeps the form open.
        if (requestCode == SDKPubConst.RC_RealName && resultCode == RESULT_CANCELED) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultCancelled, "{}");
            QCPlatformEx.getInstance().logout(this);
            ActivityUtil.finishAllActivities();
        }
    }

    public void onClickSubmitButton(View view) {
        String name = inputName.getText().toString();
        String cardId = inputIdCard.getText().toString();
        // If either field is empty, the method returns silently, with no toast and no request.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(cardId)) {
            return;
        }
        QCAccountManager.getInstance().realNameAuth(name, cardId, new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject param) {
                // A non-null response counts as success: show the toast, close all screens, then
                // report ResultSuccess. A null response is only logged, so the form stays open for
                // another try.
                if (param != null) {
                    CtxUtil.showToast(R.string.qc_real_name_error_0);
                    ActivityUtil.finishAllActivities();
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
                } else {
                    Log.w(TAG, "execute: real name operation failed");
                }
            }
        });
    }
}
