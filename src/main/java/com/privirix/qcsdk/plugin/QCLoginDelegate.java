/*
 * Handles guest, password and SMS-code logins against an HTTP backend and caches each account's
 * credentials and access token in the local SQLite table qclogin. Each login entry point builds a
 * JSON body and posts it through HttpUtil with QCSdkToolkit.HttpEncFunc. The response goes through
 * processRespMsg, which unwraps "data" only on code 200; the row is then saved with
 * insertOrUpdate, and onLoginResult forwards the outcome to QCAccountManager. A static busy flag
 * is set when a login starts and cleared in onLoginResult, and createGuestAndLogin refuses to
 * start while it is set. The remaining static helpers reuse cached rows for silent login, store
 * refreshed tokens, and create, migrate, list and clear the table.
 */
package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.android.channel.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the static busy flag, so every method is static and all persistence goes
 * through the shared database returned by SQLiteHelper.getInstance.
 */
public class QCLoginDelegate {
    private final static String TAG = "QCLoginDelegate";

    /**
     * Busy flag shared by all login paths. loginWithAcctPwd, codeLogin and createGuestAndLogin set
     * it; onLoginResult and the guest JSON-error path clear it. Only createGuestAndLogin reads it,
     * to drop a second guest creation while a request is in flight.
     */
    private static boolean isProcess = false;

    /**
     * Uses the cached guest row when there is one and otherwise asks the server to create a guest.
     * Both paths end in loginWithAcctPwd with the guest login type. A missing database shows a
     * toast and reports a failed guest login without touching the network.
     */
    public static void guestLogin(final Activity activity) {
        final SQLiteDatabase db = SQLiteHelper.getInstance(activity);
        if (db == null) {
            CtxUtil.showToast(R.string.qc_err_sql_fatal_error);
            onLoginResult(activity, null, null, QCAccountManager.LOGIN_TYPE_GUEST, null);
            return;
        }

        try {
            // There is no ORDER BY, so when several guest rows exist, whichever row SQLite returns
            // first is used.
            final Cursor cursor = db.rawQuery("SELECT account, password FROM qclogin WHERE login_type=? LIMIT 1;",
                    new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
            // An empty cursor means no guest was ever cached, so a new guest account is requested
            // from the server.
            if (!cursor.moveToFirst()) {
                cursor.close();
                createGuestAndLogin(activity);
            } else {
                final String acct = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                final String pwd = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                cursor.close();
                guestLogin(activity, acct, pwd);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A query failure is reported as a failed guest login with null account and
            // descriptor, which also clears the busy flag.
            onLoginResult(activity, null, null, QCAccountManager.LOGIN_TYPE_GUEST, null);
        }
    }

    /**
     * Both accessors synchronize on the class, so callers and HTTP callbacks read and write the
     * flag under the same lock.
     */
    private synchronized static void setProcess(boolean state) {
        isProcess = state;
    }

    private synchronized static boolean getProcess() {
        return isProcess;
    }

    /**
     * Two requests run in sequence: this POST, with no body, returns a new account and password in
     * "data", and loginWithAcctPwd then exchanges them for a token.
     */
    private static void createGuestAndLogin(final Activity activity) {
        // A second call while any login is in progress returns silently, so it reports no result
        // of its own.
        if (getProcess()) {
            return;
        }

        setProcess(true);
        String url = "https://sdk.gamestudio.example/v3/guest";
        HttpUtil.sendHttpRequest(url, null, null, HttpUtil.Method.POST, QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String body) {
                // When processRespMsg returns null it has already shown the error and reported the
                // failed login, so the callback only has to stop.
                JSONObject data = processRespMsg(activity, activity.getString(R.string.qc_login_failed),
                        body, QCAccountManager.LOGIN_TYPE_GUEST);
                if (data == null) {
                    return;
                }

                try {
                    String acct = data.getString("account");
                    String pwd = data.getString("password");
                    QCAccountDesc accountDesc = new QCAccountDesc();
                    accountDesc.setLoginType(QCAccountManager.LOGIN_TYPE_GUEST);
                    // The credentials are stored before logging in, so the new guest survives a
                    // failure of the following login request. The descriptor carries only the
                    // login type, so no token is written.
                    QCLoginDelegate.insertOrUpdate(activity, accountDesc, acct, pwd);
                    loginWithAcctPwd(activity, acct, pwd, QCAccountManager.LOGIN_TYPE_GUEST);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clears the flag so that a later guest attempt is not blocked by this one.
                    setProcess(false);

                }
            }

            @Override
            public void onError(int code, String error, Exception e) {
                QCSdkToolkit.printHttpError(TAG, code, error, e);
                CtxUtil.showToast(R.string.qc_create_guest_failed);
                // Going through onLoginResult clears the busy flag and passes a null descriptor,
                // which marks the failure.
                onLoginResult(activity, null, null, QCAccountManager.LOGIN_TYPE_GUEST, null);
            }
        });
    }

    /**
     * Private overload used when the guest credentials are already known, from the cache or from
     * silentLogin.
     */
    private static void guestLogin(final Activity activity, final String acct, final String pwd) {
        loginWithAcctPwd(activity, acct, pwd, QCAccountManager.LOGIN_TYPE_GUEST);
    }

    public static void pwdLogin(final Activity activity, final String acct, final String pwd) {
        loginWithAcctPwd(activity, acct, pwd, QCAccountManager.LOGIN_TYPE_PWD);
    }

    /**
     * Posts {account, password, game_id}, where game_id is the integer parsed from the kGameId
     * property. For example, account "a", password "p" and kGameId "12" give
     * {"account":"a","password":"p","game_id":12}. A missing or non-numeric property is caught by
     * the generic catch and reported as a failed login before any request is sent.
     */
    private static void loginWithAcctPwd(final Activity activity, final String acct, final String pwd, final int loginType) {
        setProcess(true);
        String jsonStr;
        try {
            final JSONObject json = new JSONObject();
            json.put("account", acct);
            json.put("password", pwd);
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            jsonStr = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            onLoginResult(activity, acct, null, loginType, null);
            return;
        }

        final String url = "https://sdk.gamestudio.example/v3/login/account";
        HttpUtil.sendHttpRequest(url, null, jsonStr, HttpUtil.Method.POST, QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String body) {
                final JSONObject data = processRespMsg(activity, activity.getString(R.string.qc_login_failed),
                        body, loginType);
                if (data == null) {
                    return;
                }

                try {
                    // Both fields are required: if either is absent, the catch below reports the
                    // login as failed.
                    String jwt = data.getString("access_token");
                    long expire = data.getLong("expire_at");

                    QCAccountDesc desc = new QCAccountDesc();
                    desc.setJwt(jwt);
                    desc.setLoginType(loginType);
                    desc.setJwtExpire(expire);

                    // insertOrUpdate stores account, password, type and timestamps but not the
                    // token. The token column for these rows is written only by updateAccessToken.
                    QCLoginDelegate.insertOrUpdate(activity, desc, acct, pwd);
                    onLoginResult(activity, acct, desc, loginType, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoginResult(activity, acct, null, loginType, null);
                }
            }

            @Override
            public void onError(int code, String error, Exception e) {
                QCSdkToolkit.printHttpError(TAG, code, error, e);
                CtxUtil.showToast(R.string.qc_login_failed);
                onLoginResult(activity, acct, null, loginType, null);
            }
        });
    }

    /**
     * Same flow as loginWithAcctPwd, but it sends an SMS "code" instead of a password and attaches
     * exception messages as the error text.
     */
    public static void codeLogin(final Activity activity, final String acct, final String code) {
        setProcess(true);

        String jsonStr;
        try {
            final JSONObject json = new JSONObject();
            json.put("account", acct);
            json.put("code", code);
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            jsonStr = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            onLoginResult(activity, acct, null, QCAccountManager.LOGIN_TYPE_CODE,
                    e.getLocalizedMessage());
            return;
        }

        String url = "https://sdk.gamestudio.example/v3/login/sms";
        HttpUtil.sendHttpRequest(url, null, jsonStr, HttpUtil.Method.POST, QCSdkToolkit.HttpEncFunc,
                null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String body) {
                        JSONObject data = processRespMsg(activity, activity.getString(R.string.qc_login_failed),
                                body, QCAccountManager.LOGIN_TYPE_CODE);
                        if (data == null) {
                            return;
                        }

                        try {
                            String jwt = data.getString("access_token");
                            long expire = data.getLong("expire_at");

                            QCAccountDesc desc = new QCAccountDesc();
                            desc.setJwt(jwt);
                            desc.setLoginType(QCAccountManager.LOGIN_TYPE_CODE);
                            desc.setJwtExpire(expire);

                            // With a null password, a new row is inserted through the column list
                            // that leaves password out, and an existing row keeps its stored
                            // password.
                            QCLoginDelegate.insertOrUpdate(activity, desc, acct, null);
                            onLoginResult(activity, acct, desc,
                                    QCAccountManager.LOGIN_TYPE_CODE, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onLoginResult(activity, acct, null, QCAccountManager.LOGIN_TYPE_CODE,
                                    e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(int code, String error, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, code, error, e);
                        CtxUtil.showToast(R.string.qc_login_failed);
                        // Uses the exception's message when there is one and otherwise the error
                        // string from HttpUtil.
                        onLoginResult(activity, acct, null, QCAccountManager.LOGIN_TYPE_CODE,
                                e != null ? e.getLocalizedMessage() : error);
                    }
                });
    }

    /**
     * Returns true when a login was started or reported and false when nothing usable is cached.
     * It takes the most recently updated row of the requested type. Password and guest rows
     * re-send their stored credentials. Code and quick rows reuse the stored token without any
     * network call.
     */
    public static boolean silentLogin(final Activity activity, final int loginType) {
        final SQLiteDatabase db = SQLiteHelper.getInstance(activity);
        if (db == null) {
            return false;
        }

        try {
            final Cursor cursor = db.rawQuery("SELECT account, password, access_token, token_expire FROM " +
                            "qclogin WHERE login_type=? ORDER BY update_time DESC LIMIT 1;",
                    new Object[]{loginType});
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            } else {
                final String acct = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                final String pwd = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                final String accessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token"));
                final long tokenExpire = cursor.getLong(cursor.getColumnIndexOrThrow("token_expire"));
                cursor.close();

                // Any login type other than the four handled cases returns false without starting
                // a login.
                switch (loginType) {
                    case QCAccountManager.LOGIN_TYPE_PWD:
                        pwdLogin(activity, acct, pwd);
                        return true;
                    case QCAccountManager.LOGIN_TYPE_GUEST:
                        guestLogin(activity, acct, pwd);
                        return true;
                    case QCAccountManager.LOGIN_TYPE_CODE:
                    // The clock is divided by 1000, so token_expire is compared in seconds. For
                    // example, a stored value of 1700 with a clock of 1,700,500 ms gives 1700,
                    // which is not less, so the token is reused; at 1,701,000 ms it gives 1701 and
                    // the method returns false. Rows that never received a token keep the default
                    // of 0 and therefore always fail this check.
                    case QCAccountManager.LOGIN_TYPE_QUICK: {
                        // token based logins are only reused while the token is still valid
                        if (tokenExpire < System.currentTimeMillis() / 1000) {
                            Log.i(TAG, "silentLogin: token expire " + tokenExpire + " systime " +
                                    System.currentTimeMillis() / 1000);
                            return false;
                        }

                        QCAccountDesc desc = new QCAccountDesc();
                        desc.setJwt(accessToken);
                        desc.setJwtExpire(tokenExpire);
                        desc.setLoginType(loginType);

                        // Reports success directly with the cached token. This path never set the
                        // busy flag, but onLoginResult clears it anyway.
                        onLoginResult(activity, acct, desc, loginType, null);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only quick-login rows are removed from storage; the other known types just report success.
     * desc must be non-null because its login type is read first, and an unknown type reports
     * failure.
     */
    public static void logout(QCAccountDesc desc, final AsyncCallback<Integer> cb) {
        switch (desc.getLoginType()) {
            case QCAccountManager.LOGIN_TYPE_NONE:
            case QCAccountManager.LOGIN_TYPE_PWD:
            case QCAccountManager.LOGIN_TYPE_GUEST:
            case QCAccountManager.LOGIN_TYPE_CODE:
            case QCAccountManager.LOGIN_TYPE_LAST:
                if (cb != null) {
                    cb.execute(SDKPubConst.ResultSuccess);
                }
                break;
            case QCAccountManager.LOGIN_TYPE_QUICK: {
                final SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
                if (db == null) {
                    Log.e(TAG, "logout: db null");
                    if (cb != null) {
                        cb.execute(SDKPubConst.ResultFailed);
                    }
                    return;
                }

                try {
                    // The login type here is always the quick type, so every quick-login row is
                    // deleted, not just one account's row.
                    db.execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{desc.getLoginType()});
                    if (cb != null) {
                        cb.execute(SDKPubConst.ResultSuccess);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();

                    if (cb != null) {
                        cb.execute(SDKPubConst.ResultFailed);
                    }
                }
                break;
            }
            default:
                if (cb != null) {
                    cb.execute(SDKPubConst.ResultFailed);
                }
                break;
        }
    }

    /**
     * Sends the descriptor's auth string as the Authorization header with no body. A success
     * stores the new token, using the single quick row for quick logins and the account row
     * otherwise. Every failure path calls onRefreshToken with the old token, a null token and an
     * expiry of 0.
     */
    public static void refreshToken(Activity activity, String account, QCAccountDesc desc) {
        final String oldToken = desc.getJwt();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", desc.getAuthString());

        String url = "https://sdk.gamestudio.example/v3/login/refresh";
        HttpUtil.sendHttpRequest(url, headers, null, HttpUtil.Method.POST, QCSdkToolkit.HttpEncFunc,
                null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String body) {
                        if (body == null) {
                            QCAccountManager.getInstance().onRefreshToken(activity, oldToken, null, 0);
                            return;
                        }

                        try {
                            JSONObject jsonBody = new JSONObject(body);
                            int code = jsonBody.getInt("code");
                            // A non-200 code in the response body counts as a failure even though
                            // the HTTP call itself succeeded.
                            if (200 != code) {
                                CtxUtil.showToast(jsonBody.getString("message"));
                                QCAccountManager.getInstance().onRefreshToken(activity, oldToken, null, 0);
                                return;
                            }

                            JSONObject data = jsonBody.getJSONObject("data");
                            final String newJwt = data.getString("access_token");
                            final long newExpire = data.getLong("expire_at");

                            // write to sqlite
                            if (desc.getLoginType() == QCAccountManager.LOGIN_TYPE_QUICK) {
                                updateQuickLoginToken(newJwt, newExpire);
                            } else {
                                updateAccessToken(account, newJwt, newExpire);
                            }

                            Log.i(TAG, "onSuccess: newJwt refreshed");
                            QCAccountManager.getInstance().onRefreshToken(activity, oldToken, newJwt, newExpire);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QCAccountManager.getInstance().onRefreshToken(activity, oldToken, null, 0);
                        }
                    }

                    @Override
                    public void onError(int code, String error, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, code, error, e);
                        QCAccountManager.getInstance().onRefreshToken(activity, oldToken, null, 0);
                    }
                });
    }

    /**
     * Returns the "data" object only when the body parses and its code is 200. Otherwise it shows
     * a toast, reports a failed login with a null account and returns null, so callers simply
     * stop. For example, {"code":401,"message":"x"} shows "x" and returns null. A 200 response
     * without "data" throws inside the try and is reported as a failure with the exception's
     * message.
     */
    private static JSONObject processRespMsg(Activity activity, String errorMsg, String body, int loginType) {
        if (body == null) {
            if (errorMsg != null) {
                CtxUtil.showToast(errorMsg);
            }
            onLoginResult(activity, null, null, loginType, null);
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(body);
            int code = jsonObject.getInt("code");
            if (200 != code) {
                String errMsg = jsonObject.getString("message");
                CtxUtil.showToast(errMsg);
                onLoginResult(activity, null, null, loginType, errMsg);
                return null;
            }
            return jsonObject.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            onLoginResult(activity, null, null, loginType, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Single exit point for login outcomes. It clears the busy flag first so that the next login
     * can start, and a null desc signals failure. errorMsg is accepted but not passed on to
     * QCAccountManager.
     */
    private static void onLoginResult(final Activity activity, final String acct, QCAccountDesc desc,
                                      final int loginType, final String errorMsg) {
        setProcess(false);

        QCAccountManager.getInstance().onLoginResult(activity, loginType, acct, desc);
    }

    /**
     * Quick logins are keyed by login type, so they need no account. Other types are skipped
     * unless both the account and the token are non-empty.
     */
    public static void updateAccountDescCache(QCAccountDesc desc, String account) {
        if (desc.getLoginType() == QCAccountManager.LOGIN_TYPE_QUICK) {
            updateQuickLoginToken(desc.getJwt(), desc.getJwtExpire());
        } else {
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(desc.getJwt())) {
                return;
            }

            updateAccessToken(account, desc.getJwt(), desc.getJwtExpire());
        }
    }

    /**
     * Updates by account. If no row matches, the UPDATE changes nothing and no row is created.
     * update_time is in milliseconds, while token_expire holds the server's expire_at value as
     * given.
     */
    private static void updateAccessToken(final String account, final String accessToken, final long expire) {
        if (accessToken == null || account == null) {
            Log.e(TAG, "updateAccessToken: " +
                            "account " + account +
                            " access_token " + accessToken
            );
            return;
        }
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if (db == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE account=?",
                    new Object[]{accessToken, expire, now, account});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a quick-login row with no account when none exists, and otherwise overwrites the
     * token on every quick-login row. After the first call there is therefore one such row unless
     * others were inserted elsewhere.
     */
    private static void updateQuickLoginToken(final String accessToken, final long expire) {
        if (accessToken == null) {
            Log.e(TAG, "updateQuickLoginToken: access_token null");
            return;
        }
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if (db == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The cursor only tests whether a row exists, and it is closed after the write.
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE login_type=?",
                new Object[]{QCAccountManager.LOGIN_TYPE_QUICK});
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (access_token, token_expire, login_type, " +
                                "last_login_time, update_time, create_time) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{accessToken, expire, QCAccountManager.LOGIN_TYPE_QUICK, now, now, now}
                );
                Log.d(TAG, "updateQuickLoginToken: insert quick account");
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE login_type=?",
                        new Object[]{accessToken, expire, now, QCAccountManager.LOGIN_TYPE_QUICK});
                Log.d(TAG, "updateQuickLoginToken: update quick account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    /**
     * Looks up the row by account. A new row is inserted with or without the password column,
     * depending on whether pwd is null. An existing row takes the descriptor's login type, and its
     * password is replaced only for password logins. For example, a cached guest account later
     * used for a code login becomes a code-type row and keeps its password.
     */
    private static void insertOrUpdate(Activity activity, QCAccountDesc desc, String acct, String pwd) {
        SQLiteDatabase db = SQLiteHelper.getInstance(activity.getApplicationContext());
        if (db == null) {
            return;
        }
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{acct});
        long now = System.currentTimeMillis();
        try {
            if (!cursor.moveToFirst()) {
                if (pwd != null) {
                    db.execSQL("INSERT INTO qclogin (account, password, login_type, " +
                                    "last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                            new Object[]{acct, pwd, desc.getLoginType(), now, now, now}
                    );
                } else {
                    db.execSQL("INSERT INTO qclogin (account, login_type, last_login_time, " +
                                    "create_time, update_time) VALUES (?, ?, ?, ?, ?)",
                            new Object[]{acct, desc.getLoginType(), now, now, now}
                    );
                }
                Log.d(TAG, "insertOrUpdate: insert new account");
            } else {
                int loginType = desc.getLoginType();

                if (loginType == QCAccountManager.LOGIN_TYPE_PWD) {
                    db.execSQL("UPDATE qclogin SET last_login_time=?, update_time=?, login_type=?, " +
                            "password=? WHERE account=?", new Object[]{now, now, loginType, pwd, acct});
                } else {
                    db.execSQL("UPDATE qclogin SET last_login_time=?, update_time=?, login_type=? " +
                            "WHERE account=?", new Object[]{now, now, loginType, acct});
                }
                Log.d(TAG, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    /**
     * The SMS code is sent as an integer, so a non-numeric code fails in the catch before any
     * request. The callback receives only success or failure, and the returned data is not used.
     */
    public static void register(final Activity activity, String acct, String pwd, String code,
                                final AsyncCallback<Integer> cb) {
        String jsonBody;
        try {
            JSONObject inData = new JSONObject();
            inData.put("account", acct);
            inData.put("password", pwd);
            inData.put("code", Integer.parseInt(code));
            jsonBody = inData.toString();
        } catch (Exception e) {
            e.printStackTrace();
            if (cb != null) {
                cb.execute(SDKPubConst.ResultFailed);
            }
            return;
        }
        String url = "https://sdk.gamestudio.example/v3/register";
        HttpUtil.sendHttpRequest(url, null, jsonBody, HttpUtil.Method.POST, QCSdkToolkit.HttpEncFunc,
                null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String body) {
                        if (body == null) {
                            CtxUtil.showToast(R.string.qc_reg_failed);
                            if (cb != null) {
                                cb.execute(SDKPubConst.ResultFailed);
                            }
                            return;
                        }

                        try {
                            JSONObject jsonBody = new JSONObject(body);
                            int code = jsonBody.getInt("code");
                            // A 200 response without a "data" object is also treated as a
                            // rejection and shows the server's message. If "message" is absent as
                            // well, getString throws and the catch reports failure.
                            if (200 != code || jsonBody.optJSONObject("data") == null) {
                                String errMsg = jsonBody.getString("message");
                                CtxUtil.showToast(errMsg, true);
                                if (cb != null) {
                                    cb.execute(SDKPubConst.ResultFailed);
                                }
                                return;
                            }

                            if (cb != null) {
                                cb.execute(SDKPubConst.ResultSuccess);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (cb != null) {
                                cb.execute(SDKPubConst.ResultFailed);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String error, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, code, error, e);
                        if (cb != null) {
                            cb.execute(SDKPubConst.ResultFailed);
                        }
                    }
                });
    }

    /**
     * token_expire defaults to 0, so rows that never receive a token fail silentLogin's expiry
     * check. No statement in this class writes account_type or delete_time.
     */
    public static void createTable(SQLiteDatabase sqlite) {
        String sql = "CREATE TABLE qclogin (\n" +
                "\tid INTEGER PRIMARY KEY autoincrement,\n" +
                "\taccount TEXT,\n" +
                "\tpassword TEXT,\n" +
                "\taccess_token TEXT,\n" +
                "\ttoken_expire INTEGER DEFAULT 0,\n" +
                "\taccount_type INTEGER,\n" +
                "\tlogin_type INTEGER NOT NULL,\n" +
                "\tlast_login_time INTEGER DEFAULT 0,\n" +
                "\tcreate_time INTEGER,\n" +
                "\tupdate_time INTEGER,\n" +
                "\tdelete_time INTEGER\n" +
                ");";

        // The statement has no IF NOT EXISTS, so running it against a database that already holds
        // qclogin throws.
        sqlite.execSQL(sql);
    }

    /**
     * Deletes every row for the account, whatever its login type. A SQLException is not caught
     * here and reaches the caller.
     */
    public static void removeNormal(Context context, String account) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context);
        if (db == null) {
            return;
        }

        db.execSQL("DELETE FROM qclogin WHERE account=?", new Object[]{account});
        Log.d(TAG, "removeNormal: " + account);
    }

    public static void clearGuest() {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if (db == null) {
            return;
        }

        // Removes all guest rows, so the next guestLogin call asks the server for a new guest.
        db.execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
        Log.d(TAG, "clearGuest");
    }

    public static void clearNormal() {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if (db == null) {
            return;
        }

        // Deletes the rows whose login_type equals the literal value 1.
        db.execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{1});
        Log.d(TAG, "clearNormal");
    }

    /**
     * Empties the table and also deletes its entry in sqlite_sequence, which resets the
     * AUTOINCREMENT counter so the next inserted id starts again from 1.
     */
    public static void clearAll() {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if (db == null) {
            return;
        }

        db.execSQL("DELETE FROM qclogin;");
        db.execSQL("DELETE FROM sqlite_sequence WHERE name='qclogin';");
        Log.d(TAG, "clearAll");
    }

    /**
     * The caller owns the returned cursor and must close it; null means there is no database.
     * Guest rows are excluded, and so are rows with an empty password. Rows with a NULL password
     * also drop out, because NULL <> '' is not true in SQL. The newest rows come first.
     */
    public static Cursor loadCacheAccounts(Context context) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context);
        if (db == null) {
            return null;
        }

        return db.rawQuery("SELECT account, password FROM qclogin WHERE password<>'' AND login_type<>? ORDER BY update_time DESC",
                new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
    }

    /**
     * Moves accounts kept in PersistentUtil key-value storage into qclogin and clears each key
     * once copied, so a second run finds nothing to move. The migration runs in three stages:
     * cached password accounts, the guest pair, and then the last-used account, which is moved to
     * the front of the update_time ordering.
     */
    public static void loadOldData(Context context) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context);
        if (db == null) {
            return;
        }

        Log.d(TAG, "loadOldData");

        // transfer old data
        try {
            long now = System.currentTimeMillis();
            String sCount = PersistentUtil.getInstance().getPersistentValue(SdkConst.CACHE_ACCOUNT_COUNT);
            if (sCount != null) {
                // A count that is not a number throws NumberFormatException, which neither catch
                // clause below handles.
                final int nCount = Integer.parseInt(sCount);

                // Walks the indices from count-1 down to 0; with a count of 3 it inserts index 2,
                // then 1, then 0. Every row gets the same timestamp, so their relative order by
                // update_time is not defined.
                int i = nCount - 1;
                while (i >= 0) {
                    db.execSQL("INSERT INTO qclogin (account, password, login_type, create_time, update_time)" +
                                    " VALUES (?, ?, ?, ?, ?)",
                            new Object[]{PersistentUtil.getInstance().getPersistentValue(String.format("cache_account_%d", i)),
                                    PersistentUtil.getInstance().getPersistentValue(String.format("cache_password_%d", i)),
                                    QCAccountManager.LOGIN_TYPE_PWD, now, now}
                    );

                    // clear old
                    PersistentUtil.getInstance().setPersistentValue(String.format("cache_account_%d", i), null);
                    PersistentUtil.getInstance().setPersistentValue(String.format("cache_password_%d", i), null);

                    --i;
                }

                // The count key is cleared only after the loop, so a SQLException partway through
                // leaves it in place for the next run.
                PersistentUtil.getInstance().setPersistentValue(SdkConst.CACHE_ACCOUNT_COUNT, null);
            }

            String guestAcct = PersistentUtil.getInstance().getPersistentValue(SdkConst.GUEST_ACCOUNT);
            String guestPwd = PersistentUtil.getInstance().getPersistentValue(SdkConst.GUEST_PASSWORD);
            // The guest pair is migrated only when both values exist; a half-present pair is left
            // in storage untouched.
            if (guestAcct != null && guestPwd != null) {
                db.execSQL("INSERT INTO qclogin " +
                                "(account, password, login_type, create_time, update_time) VALUES (?, ?, ?, ?, ?)",
                        new Object[]{guestAcct, guestPwd, QCAccountManager.LOGIN_TYPE_GUEST, now, now}
                );

                PersistentUtil.getInstance().setPersistentValue(SdkConst.GUEST_ACCOUNT, null);
                PersistentUtil.getInstance().setPersistentValue(SdkConst.GUEST_PASSWORD, null);
            }

            String lastAcct = PersistentUtil.getInstance().getPersistentValue(SdkConst.LAST_ACCOUNT);
            String lastPwd = PersistentUtil.getInstance().getPersistentValue(SdkConst.LAST_PASSWORD);
            // Without both last-account values there is nothing to promote, and the method ends
            // here with the earlier migrations already done.
            if (lastAcct == null || lastPwd == null) {
                return;
            }

            final Cursor cursor = db.rawQuery("SELECT * FROM qclogin WHERE account=?", new Object[]{lastAcct});
            // make the last account the most recently updated record
            db.execSQL("UPDATE qclogin SET update_time=? WHERE account=?", new Object[]{now + 10, lastAcct});

            cursor.close();

            // These keys are cleared only after the update_time bump succeeds, so a failed UPDATE
            // leaves them for a later run.
            PersistentUtil.getInstance().setPersistentValue(SdkConst.LAST_ACCOUNT, null);
            PersistentUtil.getInstance().setPersistentValue(SdkConst.LAST_PASSWORD, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
