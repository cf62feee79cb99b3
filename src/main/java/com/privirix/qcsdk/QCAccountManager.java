/*
 * Runs account login, logout, guest binding, password change, real-name checks, SMS code requests
 * and payment results, and reports results to the platform layer through QCPlatformEx callbacks.
 * login() first tries a silent login from the current account or the persisted last login type,
 * then falls back to guest login or a login screen. onLoginResult takes a login outcome, queries
 * user info, copies it into the shared current account and asks for a token refresh.
 * onRefreshToken then requires real-name or phone binding where needed before reporting success.
 * State shared across calls is the account from QCAccountDesc.getCurrAcct(), the persisted
 * LAST_LOGIN_TYPE value and the in-memory cached account list.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.ActivateActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.plugin.alipay.AlipayDelegate;
import com.privirix.qcsdk.plugin.jiyan.JiYanDelegate;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class QCAccountManager {

    /**
     * Account kinds kept on QCAccountDesc; queryUserInfo sets GUEST for a server type of "guest"
     * and NORMAL for "account", and leaves the stored value unchanged for any other type.
     */
    public static final int ACCT_TYPE_NONE = 0;
    public static final int ACCT_TYPE_NORMAL = 1;
    public static final int ACCT_TYPE_GUEST = 2;

    /**
     * Login methods; the value of a finished login is written to LAST_LOGIN_TYPE so that
     * silentLogin can repeat it. LOGIN_TYPE_LAST is only written by loadOldData and is not
     * replayed by silentLogin.
     */
    public static final int LOGIN_TYPE_NONE = 0;
    public static final int LOGIN_TYPE_PWD = 1;
    public static final int LOGIN_TYPE_GUEST = 2;
    public static final int LOGIN_TYPE_CODE = 3;
    public static final int LOGIN_TYPE_QUICK = 4;
    public static final int LOGIN_TYPE_LAST = 5;

    private static final String TAG = "QCAccountManager";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static QCAccountManager _instance = new QCAccountManager();

    public static QCAccountManager getInstance() {return _instance;}

    /**
     * Entry point for a login request; a successful silent login reports its own result, so
     * nothing else runs after it.
     */
    void login(Activity activity) {
        if (silentLogin(activity))
            return;

        int guestMode = QCConfigManager.getGameSettingsInst().getGuestMode();
        // Auto guest mode logs in as guest only if the server allows guests; otherwise the login UI
        // opens.
        if (SdkConst.GUEST_LOGIN_MODE_AUTO == guestMode
                && QCConfigManager.getInstance().getServerConfigs().getAllowGuest()) {
            guestLogin(activity);
        } else {
            // With at most one item on the home screen, the home page is skipped and the
            // password/code login screen opens directly, with "serviceEnabled" set to true in its
            // intent.
            if (1 >= HomeActivity.getItemCount()) {
                Intent intent = new Intent(activity, NormalLoginActivity.class);
                intent.putExtra("serviceEnabled", true);
                ActivityUtil.openActivity(activity, intent);
            } else
                ActivityUtil.openActivity(activity, HomeActivity.class);
        }
    }

    /**
     * Reuses the current account only if it was obtained by guest login and its JWT is still
     * valid, reporting success at once without a network call; otherwise the delegate performs a
     * fresh guest login.
     */
    public void guestLogin(Activity activity) {
        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (LOGIN_TYPE_GUEST == accountDesc.getLoginType() && !accountDesc.isJwtExpired())
            loginCallback(SDKPubConst.ResultSuccess, accountDesc);
        else
            QCLoginDelegate.guestLogin(activity);
    }

    /**
     * Same reuse rule as guestLogin, but for a quick login; an expired or different-type session
     * starts the JiYanDelegate login flow.
     */
    public void quickLogin(Activity activity) {
        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (LOGIN_TYPE_QUICK == accountDesc.getLoginType() && !accountDesc.isJwtExpired())
            loginCallback(SDKPubConst.ResultSuccess, accountDesc);
        else
            JiYanDelegate.login(activity);
    }

    /**
     * An unexpired password session is reported as success without checking that account matches
     * the session; otherwise the credentials go to the delegate.
     */
    public void pwdLogin(Activity activity, String account, String password) {
        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (LOGIN_TYPE_PWD == accountDesc.getLoginType() && !accountDesc.isJwtExpired())
            loginCallback(SDKPubConst.ResultSuccess, accountDesc);
        else
            QCLoginDelegate.pwdLogin(activity, account, password);
    }

    /**
     * An unexpired code session is reported as success as is; otherwise phone number and security
     * code go to the delegate.
     */
    public void codeLogin(Activity activity, String phoneNum, String secCode) {
        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (LOGIN_TYPE_CODE == accountDesc.getLoginType() && !accountDesc.isJwtExpired())
            loginCallback(SDKPubConst.ResultSuccess, accountDesc);
        else
            QCLoginDelegate.codeLogin(activity, phoneNum, secCode);
    }

    /**
     * Returns true when a login was completed or handed to the delegate, so login() must not open
     * any UI. Any current account with a login type other than NONE is reported as success here,
     * whether or not its JWT has expired.
     */
    private boolean silentLogin(Activity activity) {
        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (LOGIN_TYPE_NONE != accountDesc.getLoginType()) {
            loginCallback(SDKPubConst.ResultSuccess, accountDesc);
            return true;
        }

        String pValue =
                PersistentUtil.getInstance().getPersistentValue(SdkConst.LAST_LOGIN_TYPE);
        Log.d(TAG, "silentLogin: loginType=" + pValue);
        // No stored value means no earlier login, so the caller goes on to guest or UI login.
        if (null == pValue)
            return false;

        int loginType;
        try {
            loginType = Integer.parseInt(pValue);
        } catch (NumberFormatException e) {
            // A corrupt stored value is overwritten with NONE, so the next call skips parsing and
            // returns false at once.
            PersistentUtil.getInstance().setPersistentValue(SdkConst.LAST_LOGIN_TYPE,
                    String.valueOf(LOGIN_TYPE_NONE));
            return false;
        }

        // Only the four replayable types go to the delegate. NONE, LAST (5) and unknown numbers
        // return false, so login() shows the normal flow; for example, a stored "5" from
        // loadOldData leads to the login screen.
        switch (loginType) {
            case LOGIN_TYPE_PWD:
            case LOGIN_TYPE_GUEST:
            case LOGIN_TYPE_CODE:
            case LOGIN_TYPE_QUICK:
                return QCLoginDelegate.silentLogin(activity, loginType);

            default:
                return false;
        }
    }

    /**
     * A null accountDesc means the login failed. With a non-null account, the flow either opens
     * activation, or persists the login type, queries user info and then refreshes the token,
     * whose result arrives in onRefreshToken.
     */
    public void onLoginResult(Activity activity,
                              int loginType,
                              String resp,
                              QCAccountDesc accountDesc) {
        if (null == accountDesc) {
            // Only a failed quick login with a reply gets special handling. A reply such as
            // {"code":"1001"} opens the normal login screen and shows a toast with the code
            // appended, and no failure callback is sent. A code of "0", a missing code or
            // unparsable JSON falls through to the plain failure callback.
            if (LOGIN_TYPE_QUICK == loginType && null != resp) {
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    final String code = jsonObject.getString("code");
                    if (!"0".equals(code)) {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ActivityUtil.openActivity(activity, NormalLoginActivity.class);

                                    CtxUtil.showToast(String.format(Locale.getDefault(), "%s(%s)",
                                            activity.getString(R.string.qc_err_hint_quick_login_error), code));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every other failure reports ResultFailed with an empty JSON payload through
            // loginCallback.
            loginCallback(SDKPubConst.ResultFailed, null);

            return;
        }

        // When the server forces activation, the account is only copied into the current account
        // and the activation screen opens; the login type is not persisted and no user info or
        // token refresh happens in this branch.
        if (QCConfigManager.getInstance().getServerConfigs().getForceActivation()) {
            QCAccountDesc.getCurrAcct().copy(accountDesc);
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ActivityUtil.openActivity(activity, ActivateActivity.class);
                }
            });
        } else {
            //保存登录方式
            PersistentUtil.getInstance().setPersistentValue(SdkConst.LAST_LOGIN_TYPE,
                    String.valueOf(loginType));

            // User info must succeed before the account becomes current; on failure the login is
            // reported as failed and the current account is left as it was.
            queryUserInfo(accountDesc, new AsyncCallback<JSONObject>() {
                @Override
                public void execute(JSONObject data) {
                    if (null == data) {
                        loginCallback(SDKPubConst.ResultFailed, null);
                        return;
                    }

                    // Runs only after queryUserInfo has filled accountDesc, so the module is
                    // updated once the user data is known.
                    QYModule.getInstance().setUserInfo();

                    // Password, guest and code logins pass the raw server reply to refreshToken,
                    // while quick login passes null. Any other type, including LOGIN_TYPE_LAST,
                    // reports failure even though its type was already persisted above.
                    switch (loginType) {
                        case LOGIN_TYPE_GUEST:
                        case LOGIN_TYPE_PWD:
                        case LOGIN_TYPE_CODE:
                            QCAccountDesc.getCurrAcct().copy(accountDesc);
                            QCLoginDelegate.refreshToken(activity, resp, accountDesc);
                            break;

                        case LOGIN_TYPE_QUICK:
                            QCAccountDesc.getCurrAcct().copy(accountDesc);
                            QCLoginDelegate.refreshToken(activity, null, accountDesc);
                            Log.d(TAG, "execute: quick login finished");
                            break;

                        default:
                            loginCallback(SDKPubConst.ResultFailed, null);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Forwards a logout result code to the platform callback with a null payload, unlike logout(),
     * which sends "{}".
     */
    public void onLogoutResult(int result) {
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, result, null);
    }

    /**
     * Last step of a successful login. After the JWT update, a normal account without real-name
     * verification is sent to real-name auth, and a guest is sent to account binding when the
     * server forces phone binding. Only when neither applies are all SDK screens closed and
     * success reported.
     */
    public void onRefreshToken(Activity activity, String oldJwt, String newJwt, long newExpireAt) {
        QCAccountDesc.getCurrAcct().updateJwt(oldJwt, newJwt, newExpireAt);
        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (!accountDesc.isRealName() && QCAccountManager.ACCT_TYPE_NORMAL == accountDesc.getAcctType())
            QCPlatformEx.getInstance().realNameAuth(activity);
        else if(QCAccountManager.ACCT_TYPE_GUEST == accountDesc.getAcctType()
                && QCConfigManager.getInstance().getServerConfigs().getForceBindPhone())
            QCPlatformEx.getInstance().bindAccount(activity);
        else {
            ActivityUtil.finishAllActivities();
            loginCallback(SDKPubConst.ResultSuccess, QCAccountDesc.getCurrAcct());
        }
    }

    /**
     * A null account sends "{}". Otherwise the payload carries access_token and token_expire, for
     * example {"access_token":"...","token_expire":1700000000}. After a non-null account the
     * saved-account list is reloaded, even if building the JSON failed and no callback was sent.
     */
    private void loginCallback(int errCode, QCAccountDesc accountDesc) {
        if (null == accountDesc) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, errCode, "{}");
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("access_token", accountDesc.getJwt());
                jsonObject.put("token_expire", accountDesc.getJwtExpire());
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, errCode, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            loadCacheAccountList(CtxUtil.getAppContext());
        }
    }

    /**
     * QYModule is logged out before the server call. The caller's callback receives an empty
     * JSONObject on success and null otherwise, and it runs before the current account is reset,
     * so it can still read the old session.
     */
    public void logout(final Activity activity, final AsyncCallback<JSONObject> callback) {
        QYModule.getInstance().logout();
        QCLoginDelegate.logout(QCAccountDesc.getCurrAcct(), new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer errCode) {
                if (null != callback)
                    callback.execute(SDKPubConst.ResultSuccess == errCode ? new JSONObject() : null);

                // The reset, closing all screens and storing NONE run whatever the result, so the
                // next login() cannot replay this session.
                QCAccountDesc.getCurrAcct().reset();
                ActivityUtil.finishAllActivities();
                PersistentUtil.getInstance().setPersistentValue(
                        SdkConst.LAST_LOGIN_TYPE, String.valueOf(LOGIN_TYPE_NONE));
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, errCode, "{}");
            }
        });
    }

    public void registerAcct(Activity activity,
                             String account,
                             String pwd,
                             String secCode,
                             AsyncCallback<Integer> callback) {
        QCLoginDelegate.register(activity, account, pwd, secCode, callback);
    }

    /**
     * Sends a GET with the account's Authorization header and fills accountDesc with name, type,
     * age, level and public token. The callback receives the "data" object on success and null on
     * any HTTP, server or missing-field error. The fields are set one by one, so a missing field
     * midway leaves accountDesc partly updated.
     */
    private void queryUserInfo(final QCAccountDesc accountDesc,
                               final AsyncCallback<JSONObject> callback) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", accountDesc.getAuthString());
        HttpUtil.sendHttpRequest(
                SdkConst.URL_USER_INFO,
                headers,
                null,
                HttpUtil.Method.GET,
                QCSdkToolkit.HttpEncFunc,
                null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        JSONObject data = processRespMsg(resp, R.string.qc_login_failed);
                        if (null == data) {
                            if (null != callback)
                                callback.execute(null);
                            return;
                        }

                        try {
                            Log.d(TAG, "onSuccess: user info received");
                            accountDesc.setAcctName(data.getString("name"));
                            String type = data.getString("type");
                            if ("guest".equals(type))
                                accountDesc.setAcctType(ACCT_TYPE_GUEST);
                            else if ("account".equals(type)) {
                                accountDesc.setAcctType(ACCT_TYPE_NORMAL);
                            }
                            int age = data.getInt("age");
                            // Real-name status comes from age alone: only 1 to 254 counts, so an
                            // age of 0 or 255 leaves the account unverified, while 30 marks it
                            // verified.
                            accountDesc.setRealName(0 < age && 255 > age);
                            accountDesc.setAge(age);
                            int lv = data.getInt("level");
                            accountDesc.setUserLv(String.valueOf(lv));
                            accountDesc.setPubToken(data.getString("token"));

                            if (null != callback)
                                callback.execute(data);
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (null != callback)
                                callback.execute(null);
                        }
                    }

                    @Override
                    public void onError(int err, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, err, errMsg, ex);

                        if (null != callback)
                            callback.execute(null);
                    }
                }
        );
    }

    /**
     * Binds the current guest account to an account name and password. For a non-guest account it
     * returns at once without calling callback. On success the server's new token replaces the JWT
     * on the current account object, and user info is queried again.
     */
    public void bindAccount(final String account,
                            final String password,
                            final AsyncCallback<JSONObject> callback) {
        final QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (QCAccountManager.ACCT_TYPE_GUEST != accountDesc.getAcctType())
            return;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", accountDesc.getAuthString());
        JSONObject jsonObject = new JSONObject();
        String postData;
        try {
            jsonObject.put("account", account);
            jsonObject.put("password", password);
            postData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback)
                callback.execute(null);
            return;
        }
        HttpUtil.sendHttpRequest(
                SdkConst.URL_BIND,
                headers,
                postData,
                HttpUtil.Method.POST,
                QCSdkToolkit.HttpEncFunc,
                null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        JSONObject data = processRespMsg(resp, R.string.qc_bind_failed);
                        if (null == data) {
                            if (null != callback)
                                callback.execute(null);
                            return;
                        }

                        //更新jwt
                        try {
                            // The new token must be stored before queryUserInfo, because that
                            // request builds its Authorization header from accountDesc.
                            accountDesc.setJwt(data.getString("access_token"));
                            accountDesc.setJwtExpire(data.getLong("expire_at"));

                            //查询用户信息
                            queryUserInfo(accountDesc, new AsyncCallback<JSONObject>() {
                                @Override
                                public void execute(JSONObject data) {
                                    //更新账号缓存
                                    if (null != data)
                                        QCLoginDelegate.updateAccountDescCache(accountDesc, account);

                                    if (null != callback)
                                        callback.execute(data);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (null != callback)
                                callback.execute(null);
                        }
                    }

                    @Override
                    public void onError(int err, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, err, errMsg, ex);

                        if (null != callback)
                            callback.execute(null);
                    }
                }
        );
    }

    /**
     * Sends a PUT without an Authorization header. Empty arguments, or a security code that is not
     * a decimal integer, give a null callback without any request.
     */
    public void changePassword(String account,
                               String password,
                               String secCode,
                               final AsyncCallback<JSONObject> callback) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(secCode)) {
            if (null != callback)
                callback.execute(null);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        String postData;
        try {
            jsonObject.put("account", account);
            jsonObject.put("password", password);
            // The code is sent as a JSON number, so "0123" goes out as 123; a value like "12a4"
            // throws NumberFormatException, which the catch below handles.
            jsonObject.put("code", Integer.parseInt(secCode));
            postData = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();

            if (null != callback)
                callback.execute(null);

            return;
        }

        HttpUtil.sendHttpRequest(
                SdkConst.URL_CHANGE_PASSWORD,
                null,
                postData,
                HttpUtil.Method.PUT,
                QCSdkToolkit.HttpEncFunc,
                null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        if (null != callback)
                            callback.execute(processRespMsg(resp, R.string.qc_change_password_failed));
                    }

                    @Override
                    public void onError(int err, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, err, errMsg, ex);

                        if (null != callback)
                            callback.execute(null);
                    }
                }
        );
    }

    /**
     * Works only for a normal account that is not yet verified; otherwise it calls back with null
     * at once. After the server accepts the name and ID number, user info is queried again so the
     * new age-based real-name flag is set, and callback receives that query's result.
     */
    public void realNameAuth(String userName, String idNum, final AsyncCallback<JSONObject> callback) {
        final QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        if (QCAccountManager.ACCT_TYPE_NORMAL != accountDesc.getAcctType() || accountDesc.isRealName()) {
            if (null != callback)
                callback.execute(null);
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", accountDesc.getAuthString());
        JSONObject jsonObject = new JSONObject();
        String postData;
        try {
            jsonObject.put("real_name", userName);
            jsonObject.put("card_no", idNum);
            postData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback)
                callback.execute(null);
            return;
        }
        HttpUtil.sendHttpRequest(
                SdkConst.URL_REAL_NAME_AUTH,
                headers,
                postData,
                HttpUtil.Method.PUT,
                QCSdkToolkit.HttpEncFunc,
                null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String data) {
                        if (null == processRespMsg(data, R.string.qc_real_name_failed)) {
                            if (null != callback)
                                callback.execute(null);
                            return;
                        }

                        queryUserInfo(QCAccountDesc.getCurrAcct(), callback);
                    }

                    @Override
                    public void onError(int err, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, err, errMsg, ex);

                        if (null != callback)
                            callback.execute(null);
                    }
                }
        );
    }

    /**
     * Requests an SMS code for phoneNum; sign is sent as the "channel" field. Server-side errors
     * are shown as a toast by processRespMsg, and transport errors also show the localized
     * "qc_sms_failed" message.
     */
    public void requestSecurityCode(String phoneNum, String sign, final AsyncCallback<JSONObject> callback) {
        JSONObject postData;
        try {
            postData = new JSONObject();
            postData.put("mobile", phoneNum);
            postData.put("channel", sign);
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback)
                callback.execute(null);
            return;
        }

        HttpUtil.sendHttpRequest(
                SdkConst.URL_SMS,
                null,
                postData.toString(),
                HttpUtil.Method.POST,
                QCSdkToolkit.HttpEncFunc,
                null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        if (null != callback)
                            callback.execute(processRespMsg(resp, R.string.qc_sms_failed));
                    }

                    @Override
                    public void onError(int err, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, err, errMsg, ex);
                        QCSdkToolkit.showLocalizedMessage("qc_sms_failed");

                        if (null != callback)
                            callback.execute(null);
                    }
                }
        );
    }

    /**
     * Unwraps the server envelope. A null reply shows errId unless it is 0. A reply like
     * {"code":200,"data":{...}} returns the data object, or null when "data" is missing. Any other
     * code shows the server's "message" as a toast, and 401 also triggers a platform logout.
     * Unparsable JSON returns null without a toast.
     */
    private JSONObject processRespMsg(String resp, int errId) {
        if (null == resp) {
            if (0 != errId)
                CtxUtil.showToast(errId);
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(resp);
            int code = jsonObject.getInt("code");
            if (200 != code) {
                CtxUtil.showToast(jsonObject.getString("message"));
                if (401 == code)
                    QCPlatform.getInstance().logout();
                return null;
            } else
                return jsonObject.optJSONObject("data");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes params to the payment delegate for the channel and reports the result under
     * FuncPurchase, with channel, productId, gameOrderId and extra added to the delegate's reply.
     * Channels other than "alipay" and "wechat" do nothing, and no callback is sent.
     */
    public void pay(String channel, final JSONObject params) {
        switch (channel) {
            case "alipay":
                AlipayDelegate.getInstance().pay(params,
                    new AsyncCallback<String>() {
                        @Override public void execute(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                jsonObject.put("channel", "alipay");
                                jsonObject.put("productId", params.getString("productId"));
                                jsonObject.put("gameOrderId", params.getString("gameOrderId"));
                                jsonObject.put("extra", params.optString("extra", ""));

                                // Status "1" means success, "2" cancelled and "0" failed; any
                                // other value leaves ResultSuccess. A missing field or bad JSON
                                // throws JSONException, and then no purchase callback is sent.
                                int status = SDKPubConst.ResultSuccess;
                                String val = jsonObject.getString("status");
                                if (!val.equals("1")) {
                                    if (val.equals("2"))
                                        status = SDKPubConst.ResultCancelled;
                                    else if (val.equals("0"))
                                        status = SDKPubConst.ResultFailed;
                                }
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, status, jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                );
                break;

            case "wechat":
                WechatDelegate.getInstance().pay(params,
                        new AsyncCallback<String>() {
                            @Override public void execute(String s) {
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    // The WeChat result is tagged "wxpay", not the "wechat"
                                    // channel name passed in.
                                    jsonObject.put("channel", "wxpay");
                                    jsonObject.put("productId", params.getString("productId"));
                                    jsonObject.put("gameOrderId", params.getString("gameOrderId"));
                                    jsonObject.put("extra", params.optString("extra", ""));

                                    int status = SDKPubConst.ResultSuccess;
                                    String val = jsonObject.getString("status");
                                    if (!val.equals("1")) {
                                        if (val.equals("2"))
                                            status = SDKPubConst.ResultCancelled;
                                        else if (val.equals("0"))
                                            status = SDKPubConst.ResultFailed;
                                    }
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, status, jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                break;
        }
    }

    public void manualService() {
        QCSdkToolkit.openUrl(SdkConst.URL_SERVICE);
    }

    public void clearCachedNormalAccount() {
        QCLoginDelegate.clearNormal();
    }

    public void clearCachedGuestAccount() {
        QCLoginDelegate.clearGuest();
    }

    /**
     * One saved login (account name and password) shown in the cached-account list. Two entries
     * are equal only when both strings match, which lets cacheLoginAccount find and replace
     * duplicates.
     */
    public class CacheAccount {
        public String account;
        public String password;

        CacheAccount(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        public boolean equals(Object o) {
            if (null == o)
                return false;
            if (this == o)
                return true;

            if (o instanceof CacheAccount) {
                CacheAccount other = (CacheAccount) o;
                return this.account.equals(other.account) && this.password.equals(other.password);
            }
            return false;
        }
    }

    /**
     * In-memory copy of saved logins, ordered with the most recently cached last.
     * loadCacheAccountList replaces it with a new list from the delegate's store.
     */
    private List<CacheAccount> mCacheAccountList = new ArrayList<>();

    public void clearCachedLoginAccountList() {
        mCacheAccountList.clear();
        saveCachedLoginAccountList();
    }

    public int getCacheAccountListSize() {
        return mCacheAccountList.size();
    }

    public CacheAccount getCacheAccount(int index) {
        return mCacheAccountList.get(index);
    }

    /**
     * Removing an equal entry before appending moves a repeated account to the end, so the list
     * holds no duplicate pairs. The change stays in memory only.
     */
    public void cacheLoginAccount(String account, String password) {
        CacheAccount target = new CacheAccount(account, password);
        mCacheAccountList.remove(target);
        mCacheAccountList.add(target);
    }

    /**
     * Matches on account name only and removes just the first match from memory and from the
     * delegate's normal-account store.
     */
    public void removeCachedLoginAccount(String account) {
        for (int i = 0; i < mCacheAccountList.size(); ++i) {
            if (mCacheAccountList.get(i).account.equals(account)) {
                mCacheAccountList.remove(i);
                QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), account);
                break;
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list; a valid index removes the
     * entry and its stored normal account.
     */
    public void removeCachedLoginAccount(int index) {
        CacheAccount account = mCacheAccountList.remove(index);
        if (null != account)
            QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), account.account);
    }

    public void saveCachedLoginAccountList() {
        removeCachedLoginAccount("");
    }

    /**
     * A fresh list is built first, so a null or empty cursor leaves an empty list instead of stale
     * entries. Each row must have "account" and "password" columns, or getColumnIndexOrThrow
     * throws. The cursor is closed on every path that obtained one.
     */
    void loadCacheAccountList(Context context) {
        mCacheAccountList = new ArrayList<>();
        Cursor cursor = QCLoginDelegate.loadCacheAccounts(context);
        if (null == cursor)
            return;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            String account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
            String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));

            mCacheAccountList.add(new CacheAccount(account, password));
        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * When legacy account and password values exist, LAST_LOGIN_TYPE is set to LOGIN_TYPE_LAST.
     * silentLogin does not replay that type, so the next login shows the login UI before the
     * delegate migrates the old data.
     */
    public void loadOldData(Context context) {
        String account =
                PersistentUtil.getInstance().getPersistentValue(SdkConst.LAST_ACCOUNT);
        String password =
                PersistentUtil.getInstance().getPersistentValue(SdkConst.LAST_PASSWORD);
        if (null != account && null != password)
            PersistentUtil.getInstance().setPersistentValue(SdkConst.LAST_LOGIN_TYPE,
                    String.valueOf(LOGIN_TYPE_LAST));

        QCLoginDelegate.loadOldData(context);
    }

    void onRequestPermissionsResult(Activity activity,
                                    int requestCode,
                                    String permissions[],
                                    int[] grantResults) {
        // Only RC_LoginPermission is forwarded; other codes are ignored.
        switch (requestCode) {
            case SDKPubConst.RC_LoginPermission:
                JiYanDelegate.onRequestPermissionsResult(activity, requestCode,
                        permissions, grantResults);
                break;
        }
    }
}
