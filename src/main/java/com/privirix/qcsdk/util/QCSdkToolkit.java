/*
 * Static helpers shared by the SDK: an encode/decode pair used to wrap HTTP payloads, package and
 * manifest lookups, JSON and URL-parameter helpers, and UI actions such as opening a URL or
 * showing a centered toast. Several helpers take their context from sCurrentActivity, so it must
 * be assigned before those helpers are called.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QCSdkToolkit
{
	/**
	 * encode wraps plaintext in a JSON object that holds the current time in seconds and the
	 * AES-GCM output of EncryptUtil for that text and timestamp. decode reads both fields back and
	 * passes them to EncryptUtil.decryptAesGcm, so the timestamp must travel with the message.
	 */
	public static com.privirix.android.channel.util.HttpUtil.EncodeFunction HttpEncFunc = new com.privirix.android.channel.util.HttpUtil.EncodeFunction()
	{

		@Override
		public String encode(String plaintext)
		{
			if (plaintext == null)
			{
				return null;
			}

			TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+8");
			Calendar calendar = Calendar.getInstance(timeZone);
			long t = calendar.getTimeInMillis();
			// Whole seconds since the epoch; for example, 1700000000123 ms becomes "1700000000".
			String timestamp = String.valueOf(t / 1000);
			String message = EncryptUtil.encryptAesGcm(plaintext, timestamp);

			String encStr = null;
			try
			{
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("message", message);

				encStr = json.toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Null only if building the JSON fails.
			return encStr;
		}

		@Override
		public String decode(String ciphertext)
		{
			try
			{
				// Unparsable input or a missing field throws JSONException, which is logged with
				// the raw input and turns into a null result.
				JSONObject json = new JSONObject(ciphertext);
				String timestamp = json.getString("timestamp");
				String message = json.getString("message");
				return EncryptUtil.decryptAesGcm(message, timestamp);
			} catch (JSONException e)
			{
				e.printStackTrace();
				Log.e("HttpUtil", "decode: " + ciphertext);
			}

			return null;
		}
	};
	
	/**
	 * Must be set before the package, manifest, URL and message helpers run, because they use it
	 * as their context.
	 */
	public static Activity sCurrentActivity;
	
	/**
	 * 获取应用程序包名
	 */
	public static String getBundleIdentifier()
	{
		String appPackageName = null;
		try
		{
			appPackageName = sCurrentActivity.getPackageManager().getPackageInfo(sCurrentActivity.getPackageName(),0).packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return appPackageName;
	}

	public static String getBundleVersion()
	{
		try
		{
			// Returns "" when the package is not found, whereas getBundleIdentifier returns null
			// in that case.
			return sCurrentActivity.getPackageManager().getPackageInfo(sCurrentActivity.getPackageName(),0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * 打印http错误信息
	 * 
	 * @param tag
	 * @param code
	 * @param error_msg
	 * @param e
	 */
	public static void printHttpError(String tag, int code, String error_msg,
			Exception e)
	{
		if (e != null)
		{
			e.printStackTrace();
		}
		Log.d(tag, "Http code " + code + " msg " + error_msg);
	}

	public static String getManifestData(String key)
    {
        try
        {
            ApplicationInfo applicationInfo = sCurrentActivity
                    .getPackageManager().getApplicationInfo(
                            sCurrentActivity.getPackageName(),
                            PackageManager.GET_META_DATA);
            // When the manifest declares no meta-data, metaData is null; the resulting exception
            // is caught like any other and the method returns null.
            if (applicationInfo.metaData.containsKey(key))
            {
                // Values are returned through toString, so an integer meta-data value of 10 comes
                // back as "10".
                return applicationInfo.metaData.get(key).toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

	public static String getApplicationName(Context context)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();

		int id = applicationInfo.labelRes;

		// A label given as a resource id is localized through getString; otherwise the literal
		// label from the manifest is used.
		return id == 0 ? applicationInfo.nonLocalizedLabel.toString()
				: context.getString(id);
	}

	public static JSONObject deserializeJson(String data)
	{
		if (data == null)
		{
			return null;
		}

		try
		{
			return new JSONObject(data);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static String serializeJson(JSONObject data)
	{
		return data.toString();
	}

	public static String generateUrlParams(Map<String, ?> map)
	{
		StringBuilder params = new StringBuilder();
		for (String key : map.keySet())
		{
			// Keys and values are appended without URL encoding; for example, {a=1, b=x} gives
			// "a=1&b=x", in the map's iteration order.
			params.append(key + "=" + map.get(key));
			params.append("&");
		}
		// Removes only the final separator; an empty map gives "".
		if (params.length() > 0 && params.charAt(params.length() - 1) == '&')
		{
			params.deleteCharAt(params.length() - 1);
		}
		return params.toString();
	}

	/**
	 * 打开URL
	 * @param url
	 */
	public static void openUrl(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			sCurrentActivity.startActivity(intent);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 本地化显示文本信息
	 * @param key
	 */
	public static void showLocalizedMessage(final String key)
	{
		showMessage(ResUtil.getString(sCurrentActivity, key));

	}
	
	/**
	 * 显示文本信息
	 * @param message
	 */
	public static void showMessage(final String message)
	{
		// Posting to the main looper lets this be called from any thread; any exception thrown
		// while showing the toast is swallowed.
		Handler handle = new Handler(Looper.getMainLooper());
		handle.post(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Toast toast = Toast.makeText(sCurrentActivity, message,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (Exception e)
				{
				}
			}

		});
	}
	
	public static String getSDKVersion()
	{
		return "3.0.12";
	}
}
