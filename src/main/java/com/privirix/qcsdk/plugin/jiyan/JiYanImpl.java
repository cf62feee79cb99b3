/*
 * Drives a carrier one-click login through AuthHelper and reports outcomes to a LoginCallback as
 * one of four status codes, with an optional JSON message. A singleton holds the SDK init state
 * and whether the authorization page is open. init warms the SDK up ahead of time.
 * startLoginActivity is the entry point for a login: when init has not succeeded, it goes through
 * loginInit, which initializes and then calls startLoginActivity again. Before each launch,
 * customUI rewrites the static CustomUIConfig for the current orientation, OS level and carrier.
 * The page stays open until code calls AuthHelper.closeLoginActivity, because manual closing is
 * turned on.
 */
package com.privirix.qcsdk.plugin.jiyan;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.R;
import com.ixrenix.jiyansdk.AuthHelper;
import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.ui.LoginActivityCallback;
import com.ixrenix.jiyansdk.utils.ActiveNetworkType;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class JiYanImpl {
    /**
     * Values passed as the first argument of LoginCallback.loginCallback. Status_FailHint always
     * comes with a JSON holding the SDK's msg and code, Status_Cancel always with null, and
     * Status_Fail with null, an SDK message or a code-9000 message depending on the path.
     */
    static final int Status_OK = 1;
    static final int Status_Cancel = 2;
    static final int Status_Fail = 3;
    static final int Status_FailHint = 4;

    /**
     * Created eagerly, so every caller shares the same init state and page flag.
     */
    private static final JiYanImpl ourInstance = new JiYanImpl();

    public static JiYanImpl getInstance() {
        return ourInstance;
    }

    private JiYanImpl() {
    }

    /**
     * Stays 0 until an init result arrives. It becomes 1 after success or an error code of "0",
     * and -1 after any other init error; startLoginActivity only goes on to launch the page at 1
     * and otherwise runs initialization again.
     */
    private int mInitState = 0; //初始化状态，-1 初始化失败
    private String TAG = "JiYanIpl";
    /**
     * True from launching the page until one of its callbacks fires, so that a second
     * startLoginActivity call is ignored while the page is up; it is only touched through the
     * synchronized accessors.
     */
    private boolean mIsActivityShow = false;

    // 初始化
    void init(final Activity activity) {
        // The SDK init is posted to the UI thread, so init returns before mInitState changes; a
        // login started in between still sees 0 and initializes again through loginInit.
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AuthHelper.initJiYanSDK(activity.getApplication().getApplicationContext(),
                        new CompletionCallback() {
                            @Override
                            public <T> void handler(T data, JiYanException e) {
                                if (e != null) {
                                    // An exception whose code is the string "0" counts as a
                                    // successful init; any other code, null included, sets -1.
                                    mInitState = "0".equals(e.getCode()) ? 1 : -1;
                                    Log.e("JiYan", e.getDetail());
                                } else {
                                    mInitState = 1;
                                }
                            }
                        });
            }
        });
    }

    // 初始化
    private void loginInit(final Activity activity, final LinkedHashMap<String, String> clauseArray,
                           final LoginCallback cb) {
        // Same initialization as init, but the result drives the pending login. Success or an
        // error code of 0 marks the SDK ready and re-enters startLoginActivity with the same
        // arguments, which now passes the mInitState check; every other outcome ends the login
        // through cb without showing the page.
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AuthHelper.initJiYanSDK(activity.getApplication().getApplicationContext(), new CompletionCallback() {
                    @Override
                    public <T> void handler(T data, JiYanException e) {
                        if (e != null) {
                            Log.e("JiYan", e.getDetail());
                            try {
                                // A code that is not a decimal integer makes parseInt throw, and
                                // the catch reports Status_Fail with a null message. For example,
                                // code "10006" gives Status_FailHint with {"msg": ..., "code":
                                // "10006"}, and "30001" gives Status_Cancel with null.
                                int code = Integer.parseInt(e.getCode());
                                switch (code) {
                                    case 0:
                                        mInitState = 1;
                                        startLoginActivity(activity, clauseArray, cb);
                                        break;
                                    case 10006:
                                        cb.loginCallback(Status_FailHint, makeCallbackMsg(e));
                                        break;
                                    case 30001:
                                        cb.loginCallback(Status_Cancel, null);
                                        break;
                                    case 10001:
                                    case 10002:
                                        cb.loginCallback(Status_FailHint, makeCallbackMsg(e));
                                        break;
                                    default:
                                        cb.loginCallback(Status_Fail, makeCallbackMsg(e));
                                        break;
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                cb.loginCallback(Status_Fail, null);
                            }
                        } else {
                            mInitState = 1;
                            startLoginActivity(activity, clauseArray, cb);
                        }
                    }
                });
            }
        });
    }

    /**
     * 自定义界面，注意刘海屏适配
     */
    private boolean customUI(Activity activity, LinkedHashMap<String, String> clauseArray) {
        // 获取屏幕当前方向
        int orientation = activity.getResources().getConfiguration().orientation;
        // 重置界面, 否则修改一些配置没有生效.
        CustomUIConfig.reset();
        // 是否横屏
        CustomUIConfig.isLandspace = orientation != Configuration.ORIENTATION_PORTRAIT;
        // 是否弹框样式
        CustomUIConfig.isPopupStyle = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        // 是否隐藏切换账号按钮
        CustomUIConfig.switchAccHidden = true;
        // 授权描述颜色
        CustomUIConfig.clauseColor = CtxUtil.getColor(R.color.qc_jiyan_clause_color);
        // logo 资源id，默认icon。
        CustomUIConfig.logoImgID = activity.getResources()
                .getIdentifier("qc_logo", "drawable", activity.getPackageName());
        // loginBtn 资源id。
        CustomUIConfig.loginBtnImgID = R.drawable.qc_drawable_jiyan_login_btn;
        // 用户协议是否默认勾选
        CustomUIConfig.clauseCheckState = true;
        // 是否隐藏用户协议勾选框
        CustomUIConfig.clauseCheckHidden = true;
        // 是否隐藏导航栏，弹框样式下生效。
        CustomUIConfig.navHidden = CustomUIConfig.isPopupStyle;
        // 是否需要手动关闭 vc。如果 true，需要主动调用 AuthHelper.closeLoginActivity()。
        // 如果 false，会根据 loginActivity callback 的三个回调，默认关闭授权页面。
        CustomUIConfig.manualCloseVC = true;

        // 授权页自定义协议描述文案
        StringBuilder clauseString = new StringBuilder();
        // The agreement text is the header, then one ", {*}" placeholder per entry the caller
        // passed, then the tail; with two entries the result is header + ", {*}, {*}" + tail. The
        // count is taken before the carrier's own agreement is added below.
        clauseString.append(activity.getString(R.string.qc_jiyan_clause_header));
        if (clauseArray != null) {
            for (int i = 0; i < clauseArray.size(); i++) {
                clauseString.append(", {*}");
            }
        }
        clauseString.append(activity.getString(R.string.qc_jiyan_clause_tail));
        CustomUIConfig.clauseString = clauseString.toString();

        // The caller's map itself is stored, so the carrier entry put below also lands in the map
        // the caller holds; a new map is created only when the caller passed null.
        CustomUIConfig.clauseArray = clauseArray;

        // 授权页协议自定义点击事件
        OperatorType operatorType = NetworkInfo.getOperatorType();

        // Adds the agreement of the SIM's carrier as one more name-to-page entry. Any operator
        // type other than CMCC, CTCC or CUCC, NOSIM included, makes customUI return false, and
        // startLoginActivity then fails the login with code 9000 without opening the page.
        switch (operatorType) {
            case CMCC:
                if (clauseArray == null) {
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                }
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_cmcc_clause_name),
                        "https://wap.cmpassport.com/resources/html/contract.html");
                break;

            case CTCC:
                if (clauseArray == null) {
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                }
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_ctcc_clause_name),
                        "https://e.189.cn/sdk/agreement/detail.do?hidetop=true");
                break;

            case CUCC:
                if (clauseArray == null) {
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                }
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_cucc_clause_name),
                        "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true");
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Packs the exception's msg and code into the JSON sent with Status_FailHint and Status_Fail
     * results; returns null if building it throws.
     */
    private JSONObject makeCallbackMsg(JiYanException e) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", e.getMsg());
            jsonObject.put("code", e.getCode());
            return jsonObject;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Both accessors share the singleton's monitor with startLoginActivity, so reads and writes of
     * the flag from page callbacks are serialized with launches.
     */
    private synchronized boolean isActivityShow() {
        return mIsActivityShow;
    }

    private synchronized void setIsActivityShow(boolean isActivityShow) {
        mIsActivityShow = isActivityShow;
    }

    interface LoginCallback {
        /**
         * 登录回调
         *
         * @param status Status_OK 成功
         *               Status_Cancel 取消
         *               Status_Fail 失败
         *               Status_FailHint 失败带提示
         */
        void loginCallback(int status, JSONObject msg);
    }

    // 拉起授权界面
    synchronized void startLoginActivity(final Activity activity,
                                         final LinkedHashMap<String, String> clauseArray,
                                         final LoginCallback cb) {

        // The checks run in order: readiness, then UI config, then cb, then whether the page is
        // already open. When the SDK is not ready, the call returns at once and the login
        // continues asynchronously from loginInit's callback.
        if (mInitState != 1) {
            loginInit(activity, clauseArray, cb);
            return;
        } else if (!customUI(activity, clauseArray)) { // 自定义授权界面
            // Reached only when the carrier is unsupported; cb receives Status_Fail with {"msg":
            // localized text, "code": 9000}.
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("msg", activity.getString(R.string.qc_jiyan_custom_ui_failed));
                jsonObject.put("code", 9000);
                cb.loginCallback(Status_Fail, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // A null cb stops here, after init and UI setup, so the page is never shown without a
        // receiver for its result.
        if (cb == null) {
            return;
        }

        // A repeated request while the page is open is only logged, and its cb is never called.
        if (isActivityShow()) {
            Log.w(TAG, "startLoginActivity: LoginActivity already showed");
            return;
        }
        // The flag is set before launching so that it is already true when any page callback
        // clears it.
        setIsActivityShow(true);
        AuthHelper.startLoginActivity(activity, null, new LoginActivityCallback() {
            @Override
            public void oneClickLoginCompletion(String token) {
                // The network and carrier are read again before the token is returned: an unknown
                // network, or an unknown or missing SIM, fails the login.
                ActiveNetworkType networkType = NetworkInfo.getActiveNetworkType();

                if (networkType == ActiveNetworkType.UNKNOW) {
                    cb.loginCallback(Status_Fail, null);
                    setIsActivityShow(false);
                    AuthHelper.closeLoginActivity();
                    return;
                }

                OperatorType operatorType = NetworkInfo.getOperatorType();

                if (operatorType == OperatorType.UNKNOW || operatorType == OperatorType.NOSIM) {
                    cb.loginCallback(Status_Fail, null);
                    setIsActivityShow(false);
                    AuthHelper.closeLoginActivity();
                    return;
                }

                // On success cb gets Status_OK with {"token": token, "carrier": the operator's
                // string from OperatorType.getString}. On every path of this callback the flag is
                // cleared and the page closed.
                String carrier = OperatorType.getString(operatorType);

                try {
                    JSONObject retJson = new JSONObject();
                    retJson.put("token", token);
                    retJson.put("carrier", carrier);
                    cb.loginCallback(Status_OK, retJson);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    cb.loginCallback(Status_Fail, null);
                }
                setIsActivityShow(false);
                AuthHelper.closeLoginActivity();
            }

            @Override
            public void clickedCloseButton() {
                setIsActivityShow(false);
                cb.loginCallback(Status_Cancel, null);
                AuthHelper.closeLoginActivity();
            }

            @Override
            public void clickedSwitchAccountButton() {
                // Only clears the flag and logs, without calling cb or closing the page; customUI
                // hides this button through switchAccHidden.
                setIsActivityShow(false);
                Log.i(TAG, "Switch account button clicked");
            }

            @Override
            public void aExceptionOccurred(JiYanException e) {
                // Maps the error code to a status the same way loginInit does, except there is no
                // 0 case. A null exception or a non-numeric code gives Status_Fail with a null
                // message, and the page is closed afterwards in every case.
                setIsActivityShow(false);
                if (e != null) {
                    String code = e.getCode();
                    try {
                        int iCode = Integer.parseInt(code);
                        switch (iCode) {
                            case 10006:
                                cb.loginCallback(Status_FailHint, makeCallbackMsg(e));
                                break;
                            case 30001:
                                cb.loginCallback(Status_Cancel, null);
                                break;
                            case 10001:
                            case 10002:
                                cb.loginCallback(Status_FailHint, makeCallbackMsg(e));
                                break;
                            default:
                                cb.loginCallback(Status_Fail, makeCallbackMsg(e));
                                break;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        cb.loginCallback(Status_Fail, null);
                    }
                } else {
                    cb.loginCallback(Status_Fail, null);
                }
                AuthHelper.closeLoginActivity();
            }
        });

    }
}
