/*
 * Drives a one-tap phone login through JiYanImpl, whose singleton is fetched by reflection in init
 * and kept in mImpl; while mImpl is null, login does nothing. login first makes sure
 * READ_PHONE_STATE is granted on Android 6 and later. If it is not, login requests it and relies
 * on onRequestPermissionsResult to call login again. It then opens JiYanImpl's login screen with
 * two agreement links. On success, fetchToken adds the game id, os and version to the returned
 * params and posts them to the phone-login endpoint. The reply's access_token and expire_at become
 * a new QCAccountDesc passed to QCAccountManager.onLoginResult; failures pass nulls, and a cancel
 * ends the flow silently.
 */
package com.privirix.qcsdk.plugin.jiyan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.android.channel.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JiYanDelegate {
    private static String TAG = "JiYan";

    /**
     * Held as Object and cast to JiYanImpl where used; only init assigns it.
     */
    private static Object mImpl;

    public static void init(Activity activity) {
        // Below API 19, init returns before the lookup, so mImpl stays null and login is a no-op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.w(TAG, "SDK not supported for version lower than 19.");
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.privirix.qcsdk.plugin.jiyan.JiYanImpl");
            Method getInstance = clazz.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            mImpl = getInstance.invoke(null);

            if (mImpl != null) {
                JiYanImpl impl = (JiYanImpl)mImpl;
                impl.init(activity);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "JiYanImpl not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isUnavailable() {
        return mImpl == null;
    }

    public static void login(final Activity activity) {
        if (mImpl == null) {
            return;
        }

        // Without the permission, login stops here; the retry comes only from
        // onRequestPermissionsResult, and only if the permission was granted.
        if (!checkPermission(activity)) {
            requestPermission(activity);
            return;
        }

        // LinkedHashMap keeps insertion order, so the service agreement is listed before the
        // privacy one; the keys are localized titles.
        LinkedHashMap<String, String> protocols = new LinkedHashMap<>();
        protocols.put(activity.getString(R.string.qc_protocol_2), "https://www.qingcigame.com/agreement/service");
        protocols.put(activity.getString(R.string.qc_protocol_3), "https://www.qingcigame.com/agreement/privacy");

        JiYanImpl impl = (JiYanImpl)mImpl;
        impl.startLoginActivity(activity, protocols, new JiYanImpl.LoginCallback() {
            @Override
            public void loginCallback(int status, JSONObject params) {
                // A fail-hint only toasts "msg(code)" and does not call onLoginResult.
                if (status == JiYanImpl.Status_FailHint) {
                    if (params != null) {
                        try {
                            CtxUtil.showToast(String.format(Locale.getDefault(), "%s(%s)", params.getString("msg"), params.getString("code")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (status == JiYanImpl.Status_OK) {
                    //登录成功
                    Log.d(TAG, "loginCallback: JiYan Json params = " + params);
                    // fetchToken adds its fields to this same params object.
                    JiYanDelegate.fetchToken(params, new AsyncCallback<JSONObject>() {
                        @Override
                        public void execute(JSONObject result) {
                            // Null stands for any failure inside fetchToken.
                            if (result == null) {
                                QCAccountManager.getInstance().onLoginResult(activity, QCAccountManager.LOGIN_TYPE_QUICK, null, null);
                                return;
                            }

                            Log.d(TAG, "execute: " + result.toString());
                            // A new descriptor rather than the shared current account;
                            // onLoginResult receives it.
                            QCAccountDesc acctDesc = new QCAccountDesc();
                            acctDesc.setLoginType(QCAccountManager.LOGIN_TYPE_QUICK);
                            acctDesc.setAcctType(QCAccountManager.ACCT_TYPE_NORMAL);

                            try {
                                acctDesc.setJwt(result.getString("access_token"));
                                // expire_at is stored as the expiry that isJwtExpired compares
                                // against seconds.
                                acctDesc.setJwtExpire(result.getLong("expire_at"));
                                QCAccountManager.getInstance().onLoginResult(activity, QCAccountManager.LOGIN_TYPE_QUICK, "{}", acctDesc);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                QCAccountManager.getInstance().onLoginResult(activity, QCAccountManager.LOGIN_TYPE_QUICK, null, null);
                            }
                        }
                    });
                } else if (status == JiYanImpl.Status_Cancel) {
                    //用户关闭登录，停止登录流程
                } else {
                    //登录失败，其他异常
                    QCAccountManager.getInstance().onLoginResult(activity, QCAccountManager.LOGIN_TYPE_QUICK, params == null ? null : params.toString(), null);
                }
            }
        });
    }

    /**
     * Adds game_id, os and an optional version to params in place, then posts them without an
     * Authorization header. On every path a non-null callback is called once, with the reply's
     * data object or with null.
     */
    private static void fetchToken(@NonNull JSONObject params, final AsyncCallback<JSONObject> callback) {
        String loginParams;
        try {
            // A non-numeric kGameId makes parseInt throw, which the catch turns into a null result
            // before any request.
            params.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            params.put("os", "android");

            String gameVersion = PropertiesUtil.getPropertyValue("kGameVersion");
            // version is sent only when kGameVersion is non-empty.
            if (!TextUtils.isEmpty(gameVersion)) {
                params.put("version", gameVersion);
            }

            loginParams = params.toString();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.execute(null);
            return;
        }

        Log.d(TAG, loginParams);
        String gameLoginUrl = "https://sdk.privirix.com/v3/login/phone";
        HttpUtil.sendHttpRequest(gameLoginUrl, null, loginParams, HttpUtil.Method.POST,
                QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        if (result == null) {
                            if (callback != null) callback.execute(null);
                            return;
                        }

                        try {
                            JSONObject jsonResp = new JSONObject(result);
                            // Same convention as the payment call: code 200 in the body means
                            // success, and any other code has its message shown.
                            if (200 != jsonResp.getInt("code")) {
                                CtxUtil.showToast(jsonResp.getString("message"));
                                if (callback != null) callback.execute(null);
                                return;
                            }

                            if (callback != null) callback.execute(jsonResp.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.execute(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String msg, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, errCode, msg, e);
                        if (callback != null) callback.execute(null);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkPermission(Activity activity) {
        // Below API 23, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // A second check before the result arrives only logs a warning; the actual check still
        // runs.
        if (isChecking) {
            Log.w(TAG, "Check permission for twice, maybe you haven't call onRequestPermissionResult()");
        }

        return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Set by requestPermission and cleared when the RC_LoginPermission result arrives.
     */
    private static boolean isChecking = false;

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermission(Activity activity) {
        isChecking = true;
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // The result arrives asynchronously; the request code lets onRequestPermissionsResult
        // recognise it.
        activity.requestPermissions(permissions, SDKPubConst.RC_LoginPermission);
    }

    /**
     * The activity must forward its permission results here. Only RC_LoginPermission is handled: it
     * clears isChecking and retries login() if READ_PHONE_STATE was granted.
     */
    public static void onRequestPermissionsResult(Activity activity, int code, String[] permissions, int[] result) {
        switch (code) {
            case SDKPubConst.RC_LoginPermission:
                isChecking = false;

                // permissions and result are matched by index. A denial does nothing further:
                // login is not retried and onLoginResult is not called.
                for (int i = 0; i < permissions.length; ++i) {
                    if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (result[i] == PackageManager.PERMISSION_GRANTED) {
                            login(activity);
                        }
                    }
                }
                break;
        }
    }
}
