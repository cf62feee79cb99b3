/*
 * Blocking HTTP helpers that send a POST with a UTF-8 body, or a GET, and return the response body
 * as one string. The forms without a timeout first check isNetAvailable and then use a 5-second
 * timeout; the timeout forms skip that check. A non-200 status, an I/O error and any other
 * exception all give null, so callers cannot tell these cases apart. They run on the calling
 * thread, and Android rejects network access from the main thread.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil
{

	private static final String TAG = "HttpUtil";
	
	public static boolean isNetAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) CtxUtil.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return false;
		}

		// Below API 23 the active network must report that it is connected; from API 23 it is
		// enough that an active network exists, with no check that it is connected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} else
		{
			Network network = cm.getActiveNetwork();
			return network != null;
		}
	}

	/**
	 * Milliseconds, used for both the connect and the read timeout, so a call can wait up to 5 s
	 * to connect and up to 5 s again on each read.
	 */
	private static final int TIME_OUT = 5000;

	public static String httpPost(String url, String jsonStr)
	{
		if (isNetAvailable())
		{
			return httpPost(url, jsonStr, TIME_OUT);
		} else
		{
			Log.d(TAG, "Network unavailable");
			return null;
		}
	}

	public static String httpPost(String url, String jsonStr, int timeout)
	{
		try
		{
			URL postUrl = new URL(url);

			// https 连接使用系统默认的证书与主机名校验
			HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// Output must be enabled before getOutputStream is called, or HttpURLConnection
			// refuses to provide the request body stream.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			// The body is sent as UTF-8 bytes; a null jsonStr throws here and the method returns
			// null.
			connection.getOutputStream().write(jsonStr.getBytes("utf-8"));
			connection.getOutputStream().flush();
			connection.getOutputStream().close();

			if (HttpURLConnection.HTTP_OK == connection.getResponseCode())
			{
				InputStream inputStream = connection.getInputStream();
				StringBuilder resultBuffer = new StringBuilder();
				BufferedReader streamReader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));

				String responseStr;
				// readLine strips line breaks, so a multi-line body comes back joined on one line.
				while ((responseStr = streamReader.readLine()) != null)
				{
					resultBuffer.append(responseStr);
				}
				String resultStr = resultBuffer.toString();

				streamReader.close();

				if (connection != null)
				{
					connection.disconnect();
				}

				QCLog.d(TAG, "post response:" + resultStr);
				return resultStr;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	
	public static String httpGet(String url)
	{
		if (isNetAvailable())
		{
			return httpGet(url, TIME_OUT);
		} else
		{
			Log.d(TAG, "Network unavailable");
			return null;
		}
	}

	public static String httpGet(String url, int timeout)
	{
		try
		{
			URL getUrl = new URL(url);
			
			// https 连接使用系统默认的证书与主机名校验
			HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("GET");
			connection.connect();

			// On any status other than 200 the body is not read and the method falls through to
			// return null.
			if (HttpURLConnection.HTTP_OK == connection.getResponseCode())
			{
				InputStream inputStream = connection.getInputStream();
				StringBuilder resultBuffer = new StringBuilder();
				BufferedReader streamReader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));

				String responseStr;
				while ((responseStr = streamReader.readLine()) != null)
				{
					resultBuffer.append(responseStr);
				}
				String resultStr = resultBuffer.toString();

				streamReader.close();

				if (connection != null)
				{
					connection.disconnect();
				}

				QCLog.d(TAG, "get response:" + resultStr);
				return resultStr;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
