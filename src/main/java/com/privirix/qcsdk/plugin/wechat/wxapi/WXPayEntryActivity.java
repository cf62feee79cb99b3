/*
 * Receives the WeChat SDK's callback after a payment and turns it into an SDK result. Each intent
 * that starts or reaches this activity goes to IWXAPI.handleIntent, which calls back onReq or
 * onResp on this handler. onResp maps the error code to a status string, shows a localized toast,
 * passes a JSON status to WechatDelegate and closes the activity.
 */
package com.privirix.qcsdk.plugin.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
	
	private static final String TAG = "WXPayEntryActivity";
	
	/**
	 * Created in onCreate; onNewIntent relies on it already being set.
	 */
	private IWXAPI api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the redelivered result instead
		// of the launch intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG,"onReq.");
	}

	@Override
	public void onResp(BaseResp resp)
	{
		String ok;
		int resId;

		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			ok = "1";
			resId = getResources().getIdentifier("qc_errcode_pay_ok",
					"string", getPackageName());
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ok = "2";
			resId = getResources().getIdentifier("qc_errcode_pay_cancel",
					"string", getPackageName());
			break;
		default:
			ok = "0";
			resId = getResources().getIdentifier("qc_errcode_pay_fail",
					"string", getPackageName());
			break;
		}

		Log.d(TAG, "onResp: ok = " + ok + ", errCode = " + resp.errCode
				+ ", errStr = " + resp.errStr);

		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("status", ok);
			// Sends for example {"status":"1"}; if this throws, the error is only printed and
			// finish still runs.
			WechatDelegate.getInstance().onPayResult(json.toString());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		finish();
	}
}
