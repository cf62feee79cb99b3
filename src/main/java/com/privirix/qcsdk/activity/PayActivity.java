/*
 * Payment screen that takes a JSON order from the "params" intent extra. It shows the order's
 * price, currency symbol and product description, then passes the order to QCAccountManager.pay
 * under the channel of the button tapped. onCreate keeps the order in mPayParams only when every
 * required key is present. Otherwise mPayParams stays null, the pay buttons show an error, and the
 * back button reports a cancellation with "{}".
 */
package com.privirix.qcsdk.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.android.channel.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends QCBaseActivity {
    private static final String TAG = "PayActivity";
    private JSONObject mPayParams = null;
    /**
     * Keys onCreate requires. Each missing key is logged on its own before the order is rejected.
     */
    private final String[] necessaryParams = {"account", "roleId", "productId", "productDesc", "gameOrderId", "notifyUrl", "price"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_purchase);
        mContentView = findViewById(android.R.id.content);
        ActivityUtil.addActivity(this);

        String params = getIntent().getStringExtra("params");
        try {
            JSONObject obj = new JSONObject(params);
            boolean paramsOK = true;
            for (String p : necessaryParams) {
                if (!obj.has(p)) {
                    Log.w(TAG, "缺少支付参数：" + p);
                    paramsOK = false;
                }
            }
            Log.d(TAG, "onCreate: " + params);
            if (!paramsOK)
                return;

            mPayParams = obj;
            // When the order has no gameId, the kGameId property is filled in.
            if (!mPayParams.has("gameId"))
                mPayParams.put("gameId", PropertiesUtil.getPropertyValue("kGameId"));

            doLayout();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doLayout() {
        try {
            String price = mPayParams.getString("price");
            TextView tv = (TextView) findViewById(R.id.price);
            tv.setText(price);

            tv = (TextView) findViewById(R.id.currency_symbol);
            // A missing "currency" key falls back to CNY. The text shown is whatever
            // Currency.getSymbol returns for the default locale.
            Currency currency = Currency.getInstance(mPayParams.optString("currency", "CNY"));
            tv.setText(currency.getSymbol());

            String goodsName = mPayParams.getString("productDesc");
            tv = (TextView) findViewById(R.id.goods_name);
            tv.setText(goodsName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.qc_purchase);
        doLayout();
    }

    @Override
    public void onClickBackButton(View view) {
        // The screen is finished before the result is built. With a valid order, the cancel result
        // carries status "2", an empty channel, the order's extra (or "") and its productId, which
        // onCreate made sure exists. With no order, the result is "{}".
        ActivityUtil.finishActivity(this);
        try {
            JSONObject result = new JSONObject();
            if (mPayParams != null) {
                result.put("status", "2");
                result.put("channel", "");
                result.put("extra", mPayParams.optString("extra", ""));
                result.put("productId", mPayParams.getString("productId"));
            }
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, SDKPubConst.ResultCancelled, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickWxpayButton(View view) {
        if (mPayParams == null) {
            Log.e(TAG, "支付参数异常");
            QCSdkToolkit.showLocalizedMessage("qc_pay_param_error");
            return;
        }
        // The screen closes right after the order is passed to pay with the "wechat" channel.
        QCAccountManager.getInstance().pay("wechat", mPayParams);
        ActivityUtil.finishActivity(this);
    }

    public void onClickAliayButton(View view) {
        if (mPayParams == null) {
            Log.e(TAG, "支付参数异常");
            QCSdkToolkit.showLocalizedMessage("qc_pay_param_error");
            return;
        }
        // Same as the WeChat button, but with the "alipay" channel.
        QCAccountManager.getInstance().pay("alipay", mPayParams);
        ActivityUtil.finishActivity(this);
    }
}
