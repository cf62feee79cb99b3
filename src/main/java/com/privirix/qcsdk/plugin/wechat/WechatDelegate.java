/*
 * Runs a WeChat in-app payment. pay checks that the WeChat app is installed, posts the order to a
 * preorder endpoint with the current account's Authorization header, builds a PayReq from the
 * reply and hands it to the WeChat SDK. The failures it handles end the call by passing
 * {"status":"0"} to the caller's callback. The final result arrives later through onPayResult,
 * which forwards the raw JSON string to the callback that the latest pay stored in mCallback. The
 * singleton registers the manifest's app ID with the WeChat API once, when it is first requested.
 */
package com.privirix.qcsdk.plugin.wechat;

import android.content.Context;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatDelegate {
    private static final String TAG = "WechatDelegate";
    private static WechatDelegate _instance;

    public static WechatDelegate getInstance() {
        if (_instance == null) {
            _instance = new WechatDelegate();
        }
        return _instance;
    }

    /**
     * WeChat API handle bound to the manifest app ID; it is used for the install check and for
     * sending the payment request.
     */
    private IWXAPI mApi;

    /**
     * Callback of the most recent pay call that got past the install check. onPayResult forwards
     * to it, and it is never cleared, so a later pay replaces it.
     */
    private AsyncCallback<String> mCallback;

    /**
     * Runs on the first getInstance call and reads QCSdkToolkit.sCurrentActivity, so an activity
     * must be set by then.
     */
    private WechatDelegate() {
        Context context = QCSdkToolkit.sCurrentActivity.getApplicationContext();
        String appId = QCSdkToolkit.getManifestData("WechatAppID");
        mApi = WXAPIFactory.createWXAPI(context, appId, true);
        // The registerApp result is only logged; pay keeps using mApi whatever it returned.
        boolean succ = mApi.registerApp(appId);
        Log.d(TAG, "Wechat sdk init result : " + succ + ", appID =" + appId);
    }

    public void pay(JSONObject jsonParams, final AsyncCallback<String> callback) {
        Log.d(TAG, "pay jsonParams = " + jsonParams.toString());

        // Without the WeChat app, callback gets the failure status {"status":"0"}.
        if (!mApi.isWXAppInstalled()) {
            QCSdkToolkit.showLocalizedMessage("qc_wechat_not_install");
            try {
                if (callback != null) {
                    JSONObject tmp = new JSONObject();
                    tmp.put("status", "0");
                    callback.execute(tmp.toString());
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Stored before the preorder so that a result delivered later through onPayResult reaches
        // this caller; a null callback means failures are only shown as messages and results are
        // dropped.
        mCallback = callback;

        HashMap<String, String> headers = new HashMap<>();
        // Needs a current account, whose auth string becomes the Authorization header of the
        // preorder POST.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());

        String postData = null;
        try {
            // Input keys are renamed for the server: productId becomes sku_id, gameOrderId
            // trade_no, productDesc sku_desc and notifyUrl notify_url, while price keeps its name.
            JSONObject postJson = new JSONObject();

            // getString throws if a required key is missing. The catch below then shows the
            // preorder-fail message and gives callback {"status":"0"}.
            postJson.put("sku_id", jsonParams.getString("productId"));
            postJson.put("trade_no", jsonParams.getString("gameOrderId"));
            postJson.put("sku_desc", jsonParams.getString("productDesc"));
            postJson.put("price", jsonParams.getString("price"));
            // 通知地址
            postJson.put("notify_url", jsonParams.getString("notifyUrl"));
            // Optional keys are copied only when present; serverId becomes server_id, and extra
            // and currency keep their names.
            if (jsonParams.has("extra")) {
                postJson.put("extra", jsonParams.getString("extra"));
            }
            if (jsonParams.has("serverId")) {
                postJson.put("server_id", jsonParams.getString("serverId"));
            }
            if (jsonParams.has("currency")) {
                postJson.put("currency", jsonParams.getString("currency"));
            }

            postData = postJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCSdkToolkit.showLocalizedMessage("qc_errcode_preorder_fail");
            try {
                if (callback != null) {
                    JSONObject tmp = new JSONObject();
                    tmp.put("status", "0");
                    callback.execute(tmp.toString());
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }

        String preorderUrl = "https://sdk.vendor.example/v3/pay/precharge/wechat";
        // The POST goes through HttpUtil with QCSdkToolkit.HttpEncFunc passed along, and its
        // outcome arrives asynchronously in onSuccess or onError.
        HttpUtil.sendHttpRequest(preorderUrl,
                headers,
                postData,
                HttpUtil.Method.POST,
                QCSdkToolkit.HttpEncFunc,
                null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            // A null body counts as a preorder failure; here it is shown as a
                            // toast from the string resource instead of through
                            // showLocalizedMessage.
                            if (data == null) {
                                CtxUtil.showToast(R.string.qc_errcode_preorder_fail);
                                if (callback != null) {
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("status", "0");
                                    callback.execute(tmp.toString());
                                }
                                return;
                            }

                            JSONObject dataObj = new JSONObject(data);
                            final int code = dataObj.getInt("code");
                            // The code field in the body decides success, not the HTTP status:
                            // anything other than 200 shows the server's message and fails with
                            // {"status":"0"}. A missing code or message throws JSONException,
                            // which is handled below.
                            if (HttpURLConnection.HTTP_OK != code) {
                                final String msg = dataObj.getString("message");
                                CtxUtil.showToast(msg);
                                if (callback != null) {
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("status", "0");
                                    callback.execute(tmp.toString());
                                }
                                return;
                            }

                            // Every PayReq field comes from the data object, so a missing one
                            // throws before sendReq and ends in the catch below.
                            JSONObject resultObj = dataObj.getJSONObject("data");

                            //弹出微信的UI进行支付
                            PayReq request = new PayReq();
                            request.appId = resultObj.getString("appid");
                            request.partnerId = resultObj.getString("partnerid");
                            request.prepayId = resultObj.getString("prepayid");
                            request.nonceStr = resultObj.getString("noncestr");
                            request.timeStamp = resultObj.getString("timestamp");
                            request.packageValue = resultObj.getString("package");
                            request.sign = resultObj.getString("sign");

                            // A request WeChat takes reaches callback only through onPayResult;
                            // one it refuses gets {"status":"0"} here.
                            boolean succ = mApi.sendReq(request);
                            Log.d(TAG, "Wechat sendReq ret :" + succ);
                            if (!succ && callback != null) {
                                JSONObject tmp = new JSONObject();
                                tmp.put("status", "0");
                                callback.execute(tmp.toString());
                            }

                        } catch (JSONException ex) {
                            // Covers a body that is not JSON, a missing field, and failures in
                            // building the status object on the paths above.
                            ex.printStackTrace();
                            try {
                                if (callback != null) {
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("status", "0");
                                    callback.execute(tmp.toString());
                                }
                            } catch (JSONException rx) {
                                rx.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(final int httpCode, final String data, Exception ex) {
                        // On a transport-level failure the details are logged, then the user sees
                        // the same preorder-fail message and the callback gets {"status":"0"}.
                        QCSdkToolkit.printHttpError(TAG, httpCode, data, ex);
                        QCSdkToolkit.showLocalizedMessage("qc_errcode_preorder_fail");
                        try {
                            if (callback != null) {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "0");
                                callback.execute(obj.toString());
                            }
                        } catch (JSONException tx) {
                            tx.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Passes a payment result string unchanged to the last stored callback, and drops it if no pay
     * call ever stored one.
     */
    public void onPayResult(String jsonString) {
        if (mCallback != null) {
            mCallback.execute(jsonString);
        }
    }
}
