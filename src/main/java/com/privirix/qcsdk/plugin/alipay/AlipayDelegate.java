/*
 * Runs an Alipay payment in two stages. pay posts the order fields, with the current account's
 * bearer header, to the server's precharge endpoint and reads an order string from the reply's
 * data. It then calls the Alipay SDK's PayTask.payV2 on a new thread. The raw result map is posted
 * to mHandler, which turns resultStatus into a localized message and a JSON {"status": ...} for
 * the callback kept in mCallback. Failures before the SDK call report status "0" directly to the
 * callback passed in. One instance comes from getInstance, and each pay call replaces mCallback.
 */
package com.privirix.qcsdk.plugin.alipay;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于支付宝支付
 */
public class AlipayDelegate {

    private static final String TAG = "ApliayDelegate";

    //支付宝支付结果码
    private final String RESULT_OK = "9000";
    /**
     * Compared as strings against the "resultStatus" entry of the map that payV2 returns.
     */
    private final String RESULT_CONFIRM = "8000";
    private final String RESULT_CANCEL = "6001";
    private final String RESULT_BUSY = "4000";

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that first calls
     * getInstance; handleMessage and the callback run on that thread.
     */
    private Handler mHandler;
    /**
     * Shared state: the handler reports to whichever callback the most recent pay call stored
     * here.
     */
    private AsyncCallback<String> mCallback;

    private static AlipayDelegate _instance;

    private AlipayDelegate() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // msg.obj is the {resultMap, sku} pair built in pay's worker thread; an array
                    // of any other length returns without calling back.
                    Object[] resultAndSku = (Object[]) msg.obj;
                    if (resultAndSku.length != 2)
                        return false;

                    // Mapping: RESULT_OK gives status "1" and RESULT_CANCEL gives "2".
                    // RESULT_CONFIRM, RESULT_BUSY and any other value each show their own message
                    // but all give status "0".
                    String resultStatus = (String) ((Map) resultAndSku[0]).get("resultStatus");

                    JSONObject pluginRet = new JSONObject();
                    if (TextUtils.equals(resultStatus, RESULT_OK)) {
                        QCSdkToolkit.showLocalizedMessage("qc_errcode_pay_ok");
                        pluginRet.put("status", "1");
                    } else if (TextUtils.equals(resultStatus, RESULT_CANCEL)) {
                        QCSdkToolkit.showLocalizedMessage("qc_errcode_pay_cancel");
                        pluginRet.put("status", "2");
                    } else {
                        if (TextUtils.equals(resultStatus, RESULT_CONFIRM)) {
                            QCSdkToolkit.showLocalizedMessage("qc_errcode_pay_confirm");
                        } else if (TextUtils.equals(resultStatus, RESULT_BUSY)) {
                            QCSdkToolkit.showLocalizedMessage("qc_errcode_sys_busy");
                        } else {
                            QCSdkToolkit.showLocalizedMessage("qc_errcode_pay_fail");
                        }
                        pluginRet.put("status", "0");
                    }

                    if (mCallback != null) {
                        mCallback.execute(pluginRet.toString());
                    }
                } catch (Exception e) {
                    // A bad cast or a JSON error lands here, and the callback is not called.
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Created lazily; the first caller's thread also fixes the thread mHandler delivers on.
     */
    public static AlipayDelegate getInstance() {
        if (_instance == null) {
            _instance = new AlipayDelegate();
        }

        return _instance;
    }

    /**
     * params needs productId, gameOrderId, productDesc, price and notifyUrl, and may carry extra,
     * serverId and currency; these are renamed to the server's snake_case keys.
     */
    public void pay(JSONObject params, final AsyncCallback<String> callback) {
        Log.d(TAG, "pay parmas = " + params.toString());
        if (mHandler == null) {
            Log.w(TAG, "mHandler is null.");
            return;
        }
        // Stored for the asynchronous SDK result; failures before that point call the callback
        // parameter directly instead.
        mCallback = callback;

        HashMap<String, String> headers = new HashMap<>();
        // Read once, at call time, from the shared account.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());

        final String sku;
        String orderParams;
        try {
            JSONObject param = new JSONObject();

            // getString throws when a required key is missing, which sends control to the catch
            // below before any request is made.
            sku = params.getString("productId");
            param.put("sku_id", sku);
            param.put("trade_no", params.getString("gameOrderId"));
            param.put("sku_desc", params.getString("productDesc"));
            param.put("price", params.getString("price"));

            param.put("notify_url", params.getString("notifyUrl"));

            // Optional
            if (params.has("extra")) {
                param.put("extra", params.getString("extra"));
            }

            if (params.has("serverId")) {
                param.put("server_id", params.getString("serverId"));
            }

            if (params.has("currency")) {
                param.put("currency", params.getString("currency"));
            }

            orderParams = param.toString();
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

        String orderUrl = "https://sdk.privirix.com/v3/pay/precharge/alipay";
        HttpUtil.sendHttpRequest(orderUrl, headers, orderParams, HttpUtil.Method.POST,
                QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // A null body is treated like a failed preorder.
                            if (result == null) {
                                CtxUtil.showToast(R.string.qc_errcode_preorder_fail);
                                if (callback != null) {
                                    JSONObject pluginRet = new JSONObject();
                                    pluginRet.put("status", "0");
                                    callback.execute(pluginRet.toString());
                                }
                                return;
                            }

                            JSONObject jsonResp = new JSONObject(result);
                            // The server signals success with code 200 inside the body; any other
                            // code shows its message and reports status "0".
                            if (200 != jsonResp.getInt("code")) {
                                CtxUtil.showToast(jsonResp.getString("message"));
                                if (callback != null) {
                                    JSONObject pluginRet = new JSONObject();
                                    pluginRet.put("status", "0");
                                    callback.execute(pluginRet.toString());
                                }
                                return;
                            }

                            // The data.order string is handed to payV2 unchanged.
                            final String orderInfo = jsonResp.getJSONObject("data").getString("order");
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(QCSdkToolkit.sCurrentActivity);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(orderInfo, true);

                                    Log.d(TAG, "pay result = " + result.toString());

                                    // payV2 returns on this worker thread, so the result travels
                                    // back to mHandler's thread, where the toasts and callback
                                    // run.
                                    Message msg = new Message();
                                    msg.obj = new Object[]{result, sku};
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // 必须异步调用
                            new Thread(payRunnable).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errCode, String msg, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, errCode, msg, e);
                        QCSdkToolkit.showLocalizedMessage("qc_errcode_preorder_fail");
                        try {
                            if (callback != null) {
                                JSONObject pluginRet = new JSONObject();
                                pluginRet.put("status", "0");
                                callback.execute(pluginRet.toString());
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns true when the package manager finds the Alipay app's package; flags 0 request no
     * extra package details, and NameNotFoundException means it is not installed.
     */
    public boolean isAlipayInstalled(Activity context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.eg.android.AlipayGphone",  //* com.eg.android.AlipayGphone 是支付宝的包名;
                    //* PackageManager.GET_ACTIVITIES 指定返回包信息的附加标志,这里我们写 0 或 PackageManager.GET_ACTIVITIES;
                    0);
            if (null == info) {
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
