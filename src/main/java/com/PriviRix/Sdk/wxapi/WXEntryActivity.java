/*
 * Connects the app to the WeChat SDK. The activity registers the app id from Util and passes its
 * launch and later intents to the IWXAPI, which calls back onReq and onResp. The static helpers
 * build a webpage share whose thumbnail is a square JPEG made from a named app resource. onCreate
 * stores the instance in the static mContext, and sendAuthRequest depends on the api field that
 * onCreate sets. Both onResp and sendAuthRequest close the activity.
 */
package com.PriviRix.Sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	private IWXAPI api;
	public static WXEntryActivity mContext;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("unity","xxxx==");
		String appid = Util.GetWxAppId();
		mContext = this;
		try {
			// api is null on each new instance, so creation, registration and handling of the
			// launch intent run once per instance; any exception is only printed.
			if (api == null )
			{
				api = WXAPIFactory.createWXAPI(this, appid);
				api.registerApp(appid);
				api.handleIntent(getIntent(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent before the SDK parses it, using
		// the api built in onCreate.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) 
	{
		Log.d("unity","----------onReq");
		
        // Every request type falls to default, so incoming requests are only logged and ignored.
        switch (req.getType()) 
        {
        default:
            return;
        }
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
	public void onResp(BaseResp resp) 
    {
        Log.d("unity",String.format("=============onResp, %d", resp.errCode));
        // Each response closes the activity whatever its errCode.
        finish();  	
    }

    //请求微信登录
    public void sendAuthRequest(String scope, String state)
    {
    	 SendAuth.Req request = new SendAuth.Req();
    	 request.scope = scope;
    	 request.state = state;
    	 
    	 // The request goes out through the api from onCreate, and only then is the activity
    	 // finished.
    	 api.sendReq(request);
    	 
    	 finish();
    }
    
    /**
     * flag becomes the share scene. A fresh IWXAPI is created from Main.currentActivity, so no
     * activity instance is needed. The resource named by fileName and filetype is scaled to a
     * thumbSize by thumbSize square before encoding.
     */
    public static void ShareToWX(int flag,String wxurl,String title, String desc, String fileName, String filetype, int thumbSize)
    {
		String AppID = Util.GetWxAppId();
		
		IWXAPI api = WXAPIFactory.createWXAPI(Main.currentActivity, AppID, false);
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = wxurl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		
		// getIdentifier returns 0 when no resource in the package matches, which this log makes
		// visible.
		int resID = Main.currentActivity.getResources().getIdentifier(fileName, filetype, Main.currentActivity.getPackageName());
		Log.d("unity", "resID:" + resID);
		Bitmap thumb = BitmapFactory.decodeResource(Main.currentActivity.getResources(), resID);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, thumbSize, thumbSize, true);
		// The original bitmap is recycled once a scaled copy exists; when no scaling was needed,
		// createScaledBitmap gives back the original itself, which is still drawn below.
		if (thumbBmp != thumb)
			thumb.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = flag;
		
		api.sendReq(req);
    }
    
    private static String buildTransaction(final String type) 
    {  
    	// Example: type "webpage" at 12345 ms gives "webpage12345", while null gives just "12345".
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
    }
    
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) 
    {
    	int width;
    	
		int height;
		// The crop side is the shorter edge, taken from the top-left corner: both 120x80 and
		// 80x120 give 80x80.
		if (bmp.getHeight() > bmp.getWidth()) {
			width = bmp.getWidth();
			height = bmp.getWidth();
		} else {
			width = bmp.getHeight();
			height = bmp.getHeight();
		}
		
		// RGB_565 drops alpha, and the JPEG is written at quality 100.
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(cropped);

		while (true) {
			canvas.drawBitmap(bmp, new Rect(0, 0, width, height), new Rect(0, 0, width,
					height), null);
			// ShareToWX passes true, so its scaled thumbnail is recycled once it has been drawn.
			if (needRecycle)
				bmp.recycle();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			cropped.compress(Bitmap.CompressFormat.JPEG, 100,
					output);
			cropped.recycle();
			// The bytes are copied before close, and closing a ByteArrayOutputStream has no
			// effect, so the first pass returns them.
			byte[] bytes = output.toByteArray();
			try {
				output.close();
				return bytes;
			} catch (Exception e) {
				width = bmp.getHeight();
				height = bmp.getHeight();
			}
		}
	}
}
