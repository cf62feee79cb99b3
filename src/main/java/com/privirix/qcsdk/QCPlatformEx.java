/*
 * Holds the single QCSDKCallback that every SDK result passes through, and offers account
 * functions that mostly open an SDK screen or hand off to QCAccountManager or QYModule. Only
 * QCPlatform.initSDK sets the callback. joinQQGroup is the one method that talks to the server
 * itself: it sends the current account's auth string, opens the URL from a good answer, and
 * otherwise shows the server's message.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.channel.util.PropertiesUtil;
import com.privirix.qcsdk.activity.BindSelectActivity;
import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's result channel to the game, and the account functions the screens and the game open.
 */
public class QCPlatformEx {
    private static final String TAG = "QCPlatformEx";
    private static final QCPlatformEx sInstance = new QCPlatformEx();

    /**
     * A second initSDK replaces the earlier callback, and later results go only to the new one.
     */
    private QCSDKCallback mCallback;

    public static QCPlatformEx getInstance() {
        return sInstance;
    }

    void setCallback(QCSDKCallback callback) {
        mCallback = callback;
    }

    /**
     * Hands the result on to the callback given to QCPlatform.initSDK; nothing is sent before that.
     */
    public void callback(int request, int result, String extra) {
        // Results sent before initSDK are not queued; they are lost.
        if (null != mCallback)
            mCallback.callback(request, result, extra);
    }

    public void realNameAuth(Activity activity) {
        ActivityUtil.openActivity(activity, RealNameActivity.class);
    }

    public void bindAccount(Activity activity) {
        ActivityUtil.openActivity(activity, BindSelectActivity.class);
    }

    public void changePassword(Activity activity) {
        ActivityUtil.openActivity(activity, ChangePasswordActivity.class);
    }

    public void openServiceChat(Activity activity) {
        String title = ActivityUtil.getAppLabel();
        // The app label is passed as both the first and the second text argument.
        QYModule.getInstance().openServiceChat(activity, title, title, SdkConst.URL_SERVICE);
    }

    /**
     * Asks the server for the game's QQ group link and opens it.
     */
    public void joinQQGroup(final Activity activity) {
        Map<String, String> headers = new HashMap<>();
        // Reads the auth string of the current account, so this needs a logged-in account.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
        Map<String, Object> params = new HashMap<>();
        params.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
        HttpUtil.sendHttpRequest(SdkConst.URL_QQ_GROUP + "?" + QCSdkToolkit.generateUrlParams(params),
                headers, null, HttpUtil.Method.GET, QCSdkToolkit.HttpEncFunc, null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        JSONObject json = QCSdkToolkit.deserializeJson(resp);
                        // Uses the same acceptance rule as the config request: the body must parse
                        // and have code 200, otherwise data is null.
                        JSONObject data = null == json || 200 != json.optInt("code")
                                ? null : json.optJSONObject("data");
                        if (null == data) {
                            // A body that does not parse shows an empty message; a parsed failure
                            // shows the server's message field.
                            QCSdkToolkit.showMessage(null == json ? "" : json.optString("message"));
                            return;
                        }
                        QCSdkToolkit.openUrl(data.optString("url"));
                    }

                    @Override
                    public void onError(int errCode, String msg, Exception e) {
                        // Network errors are only logged here; the player sees nothing and the
                        // game gets no callback.
                        QCSdkToolkit.printHttpError(TAG, errCode, msg, e);
                    }
                });
    }

    public void logout(Activity activity) {
        QCAccountManager.getInstance().logout(activity, null);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {
        QCAccountManager.getInstance().onRequestPermissionsResult(activity, requestCode,
                permissions, grantResults);
    }
}
