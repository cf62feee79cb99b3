/*
 * Static helpers for the channel package. They read config text, parse JSON and flatten it into
 * delimited record strings, build content URIs for the package's provider, and collect device,
 * network and build details. Many methods catch Throwable and return a neutral value ("", 0, null,
 * true or an empty map) instead of throwing, so callers must read those values as "unknown".
 * filterString removes the separator characters from values before getStringByMaps joins them.
 */
package com.beldedor.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.beldedor.channel.utils.LogUtils;
import com.beldedor.channel.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用于计算一些方法的工具类
 */
public class Util {
	private static final String ANALYSIS_SDK_CLASS = "com.hola.sdk.HolaAnalysis";

	/**
	 * Absolute paths are read from disk: a leading slash or backslash, or a path under external
	 * storage. Any other name is opened as an asset. Any failure, including a missing file,
	 * returns null.
	 */
	public static String loadFromAssetsFile(String fileUrl, Resources resources) {
		InputStream input = null;

		try {
			boolean shouldOpenFile = fileUrl.startsWith("/")
					|| fileUrl.startsWith("\\")
					|| fileUrl.startsWith(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			if (shouldOpenFile) {
				input = new FileInputStream(new File(fileUrl));
			} else {
				input = resources.getAssets().open(fileUrl);
			}
			return readFile(input);
		} catch (Throwable e) {
			LogUtils.debug("ContentValues", "Configuration file does not exist.");
		}
		return null;
	}

	/**
	 * Reads one byte at a time into memory, decodes the bytes as UTF-8 and turns CRLF into LF.
	 * Returns null if reading fails. The stream is closed here on every path, so callers must not
	 * reuse it.
	 */
	public static String readFile(InputStream inputStream) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int i = -1;
			while ((i = inputStream.read()) != -1) {
				baos.write(i);
			}

			byte[] data = baos.toByteArray();
			result = new String(data, "UTF-8");
			result = result.replaceAll("\\r\\n", "\n");
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * Null or empty gives 0. Non-numeric text throws NumberFormatException to the caller.
	 */
	static long parseLong(String val){
		if(TextUtils.isEmpty(val)){
			return 0;
		}else{
			return Long.parseLong(val);
		}
	}
	
	/**
	 * Returns the stored "sql_offset_time" setting as a long, or 0 when it is unset.
	 */
	public static long getCorrectionTime(Context context){
		String tem = SettingsStore.get(context, "sql_offset_time");
		long time = parseLong(tem);
		return time;
	}
	
	static int parseInt(String val){
		if(TextUtils.isEmpty(val)){
			return 0;
		}else{
			return Integer.parseInt(val);
		}
		
	}
	
	/**
	 * Returns true for empty text or for JSON that fails to parse; otherwise it defers to the
	 * JSONObject overload.
	 */
	static boolean getOpen(String str){
		boolean open=true;
		try {
			if(!TextUtils.isEmpty(str)){
				JSONObject obj = new JSONObject(str);
				open = getOpen(obj);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return open;
	}
	
	/**
	 * Only "open" equal to 1 gives true. For example, {"open":"1"} gives true. {"open":"0"} gives
	 * false, and so does a missing key: optString returns "", and parseInt turns that into 0. A
	 * non-numeric value throws inside the try, and the method returns true.
	 */
	static boolean getOpen(JSONObject obj){
		if(obj==null){
			return true;
		}
		try {
			String status = obj.optString("open");
			if(status==null){
				return true;
			}else{
				int open = parseInt(status);
				if(open==1){
					return true;
				}else{
					return false;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	/**
	 * Returns the start of today at midnight, in the default time zone, as epoch milliseconds; 0
	 * on failure.
	 */
	static long getDate(){
		try {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis();
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Modes 1 and 4 replace only space, comma and both quote marks with underscores. Any other
	 * mode also replaces ^ ` [ ] : and ; which are the separators getStringByMaps uses. For
	 * example, mode 2 turns "a:b c" into "a_b_c". Null or empty input gives "".
	 */
	static String filterString(String str,int lite){
		try {
			if(TextUtils.isEmpty(str)){
				return "";
			}
			if(lite==1){
				str = str.replace(' ', '_')
						.replace(',', '_')
						.replace('\'', '_')
						.replace('"', '_');
				return str;	
			}
			if(lite==4){
				str = str.replace(' ', '_')
						.replace(',', '_')
						.replace('\'', '_')
						.replace('"', '_');
				return str;	
			}
			
			str = str.replace(' ', '_');
			str = str.replace('^', '_');
			str = str.replace('`', '_');
			str = str.replace('[', '_');
			str = str.replace(']', '_');
			str = str.replace(',', '_');
			str = str.replace(':', '_');
			str = str.replace(';', '_');
			str = str.replace('\'', '_');
			str = str.replace('"', '_');
		} catch (Throwable e) {
			return "";
		}
		return str;
	}
	
	/**
	 * Each top-level key maps to its value's toString, so nested objects and arrays stay as JSON
	 * text. On a parse failure the map is returned with whatever was added before the error,
	 * possibly nothing.
	 */
	static HashMap<String, String> parserToHashMap(String str){
		HashMap<String, String> hashmap = new HashMap<String, String>();
		if(TextUtils.isEmpty(str)){
			return hashmap;
		}
		try {
			JSONObject obj = new JSONObject(str);
			for(Iterator iterator = obj.keys(); iterator.hasNext();){
				String key = (String)iterator.next();
				String value = obj.get(key).toString();
				hashmap.put(key, value);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return hashmap;
	}

	/**
	 * Each entry becomes key:value and entries are joined by backticks; maps are joined by ^ and
	 * the whole string is wrapped in brackets. For example, [{a=1},{b=x y}] gives "[a:1^b:x_y^]",
	 * with a trailing ^ before the closing bracket. Only values are filtered, not keys. An empty
	 * map makes substring get -1, and the caught exception makes the result "".
	 */
	static String getStringByMaps(List<Map<String, String>> map){
		try {
			StringBuilder sb = new StringBuilder();
			StringBuilder sb_1 = new StringBuilder();
			sb.append("[");
			for (Map<String, String> hashMap : map) {
				StringBuilder sb_2 = new StringBuilder();
				Iterator<Map.Entry<String, String>> iter = hashMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String value = entry.getValue();
					value = filterString(value, 2);
					sb_2.append(key).append(":").append(value).append("`");
				}
				sb_1.append(sb_2.toString().substring(0, sb_2.length() - 1));
				sb_1.append("^");
			}
			sb_1.append("]");
			String result = sb_1.toString().trim();
			return sb.append(result).toString().trim();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";

	}
	
	public static int getNetwork(Context context){
		return NetUtils.getNetworkType(context);
	}
	
	
	/**
	 * For example, getPinfo("5","t") returns "25XXt^^^^00,00".
	 */
	public static String getPinfo(String actionId,String actionTag){
		String actionid = "2"+actionId+"XX"+actionTag+"^^^^00,00";
		return actionid;
	}
	
	public static int getScreenWidth(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowsManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowsManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		return width;
	}
	public static int getScreenHeight(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowsManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowsManager.getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		return height;
	}
	/**
	 * Joins the Android ID, the device ID and the Wi-Fi MAC with underscores; the MAC is read only
	 * when either ID is empty. A device ID equal to the Android ID is blanked. With both IDs
	 * "abc", the result is "abc__" followed by the MAC.
	 */
	@SuppressLint("NewApi")
	public static String getADWId(Context context)
	{
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {
			androidId = "";
		}
		if (androidId == null) {androidId = "";}

		String deviceId = getDeviceId(context);
		if (deviceId == null || deviceId.equals(androidId)) {deviceId = "";}

		String macAddress = null;
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(androidId)){
			macAddress = getWIFI(context);
		}
		
		String adwid = androidId + "_" + deviceId + "_"
				+ (macAddress == null ? "" : macAddress);
		return adwid;
	}
	/**
	 * getMacAddress may return null, and getADWId turns that into an empty string. Any exception
	 * here gives "".
	 */
	private static String getWIFI(Context con) {
		try {
			WifiManager wifiManager = (WifiManager) con
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifiManager.getConnectionInfo();
			if (winfo != null) {
				String s = winfo.getMacAddress();
				return s;
			}
		} catch (Throwable e) {
		}
		return "";
	}
	/**
	 * Joins the SIM serial and the subscriber ID with an underscore, uses "" for null parts and
	 * cuts the result to 61 characters. Any exception, such as a SecurityException when the
	 * permission is missing, gives "".
	 */
	public static String getSimId(Context context){
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String simNum =TelephonyMgr.getSimSerialNumber();
			String imsiNum =TelephonyMgr.getSubscriberId();  
			if(simNum==null){simNum = "";}
			if(imsiNum==null){imsiNum = "";}
			String simid = simNum+"_"+imsiNum;
			if(simid.length()>61){
				simid = simid.substring(0, 61);
			}
			return simid;
		} catch (Throwable e) {
			return "";
		}
			
	}
	/**
	 * Returns null on any failure, unlike the nearby getters, which return "".
	 */
	public static String getDeviceId(Context context) {
		try {
			TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceid = telephonymanager.getDeviceId();
			return deviceid;
		} catch (Throwable e) {
			return null;
		}
		
	}
	public static String getOsVersionName(){
		try {
			String osvers = Build.VERSION.RELEASE;
			return osvers;
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
		
	}
	@SuppressLint("NewApi")
	public static int getOsVersion(){
		try {
			int sysVersion = Build.VERSION.SDK_INT;
			return sysVersion;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Spaces in the manufacturer name become underscores, as in getModel.
	 */
	@SuppressLint("NewApi")
	public static String getBrand(){
		try {
			
			String manufacturer = Build.MANUFACTURER;
			return manufacturer.replace(" ","_");
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
	}
	public static String getModel(){
		try {
			
			String model = Build.MODEL;
			return model.replace(" ","_");
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Joins the fields with the U+0001 control character and ends the record with ';'. Null data1
	 * and data2 become "", but a null actionTag or wm is appended as "null". For example,
	 * (1,2,100,"t",null,"d","w") gives 1␁2␁100␁t␁␁d␁w; where ␁ is U+0001.
	 */
	static String getDataFormat(int typeId,int actionId,long actionTime,String actionTag,String data1,String data2,String wm){
		StringBuilder sb = new StringBuilder();
		data1 = data1==null?"":data1;
		data2 = data2==null?"":data2;
		sb.append(String.valueOf(typeId)).append("\1");
		sb.append(String.valueOf(actionId)).append("\1");
		sb.append(String.valueOf(actionTime)).append("\1");
		sb.append(actionTag).append("\1");
		sb.append(data1).append("\1");
		sb.append(data2).append("\1");
		sb.append(wm).append(";");
		return sb.toString();
	}
	static Uri getUri(Context context, String uriPath) {
		String authority = getAuthority(context);
		if (!TextUtils.isEmpty(authority)) {
			String uri = "content://" + authority;
			return Uri.withAppendedPath(Uri.parse(uri), (uriPath));
		}
		return null;
	}
	
	/**
	 * The authority starts with the host app's package name, so each app that embeds the package
	 * gets its own provider authority.
	 */
	static String getAuthority(Context context) {
		return context.getPackageName() + "_" + "com.beldedor.channel.provider";
	}
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return connectivityManager.getActiveNetworkInfo();
		} catch (Throwable e) {
			return null;
		}
	}
	/**
	 * True only when there is an active network and it reports connected; a failed lookup counts
	 * as unavailable.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return isNetworkAvailable(getActiveNetworkInfo(context));
	}
	public static boolean isNetworkAvailable(NetworkInfo info) {
		return info != null && info.isConnected();
	}
	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) 
	{
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Checks by loading a fixed class name, and catches only ClassNotFoundException.
	 * BeldedorAnalysis uses the result to skip its internal analytics.
	 */
	public static boolean analysisSdkExists()
	{
		try
		{
			Class.forName(ANALYSIS_SDK_CLASS);
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}
    
}
