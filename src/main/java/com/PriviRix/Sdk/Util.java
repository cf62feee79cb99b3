/*
 * Static device and app helpers, most of which use Main.currentActivity as their Context, so that
 * activity must be set before they are called. GetDeviceUUID derives an id once and saves it in a
 * private preferences file. The other methods read the build serial or manifest meta-data,
 * classify the network, start the package installer for a file, or vibrate. Only the device UUID
 * is cached between calls; every other value is queried fresh each time.
 */
package com.PriviRix.Sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class Util {

    public static final String TAG= "Sdk_Util";

    /**
     * Key and file name of the private preferences store that keeps the generated id across
     * process restarts.
     */
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_FILE = "device_id.xml";

    /**
     * In-memory cache; once it is set, GetDeviceUUID skips the preferences and platform lookups.
     */
    protected static UUID uuid;

    /**
     * Resolves the id in this order: the cache, the stored preference, a name-based UUID of
     * ANDROID_ID, a name-based UUID of the telephony device id, then a random UUID. The first
     * result is written to preferences, so later calls and later launches return the same string,
     * even when it came from the random branch.
     */
    public static String GetDeviceUUID()
    {
        if (uuid == null) {
            final Context activity = Main.currentActivity;
            final SharedPreferences prefs = activity.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
            final String id = prefs.getString(PREFS_DEVICE_ID, null );

            if (id != null) {
                // Use the ids previously computed and stored in the prefs file
                uuid = UUID.fromString(id);

            } else {

                final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

                // Use the Android ID unless it's broken, in which case fallback on deviceId,
                // unless it's not available, then fallback on a random number which we store
                // to a prefs file
                try {
                    // One specific ANDROID_ID value is treated as unusable and sends the code to
                    // the telephony fallback; every other value is hashed.
                    if (!"9774d56d682e549c".equals(androidId)) {
                        // nameUUIDFromBytes builds a version 3 (MD5-based) UUID, so the same input
                        // string always maps to the same UUID.
                        uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    } else {
                        final String deviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    }
                } catch (UnsupportedEncodingException e) {
                    // The checked encoding exception is rethrown unchecked, so callers need no
                    // handler for it.
                    throw new RuntimeException(e);
                }

                // Write the value out to the prefs file
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString() ).commit();
            }
        }

        // Logs the id on every call, including calls served from the cache.
        Log.i(TAG, "DeviceId is" + uuid.toString());

        return uuid.toString();
    }

    /**
     * Returns Build.SERIAL, or the empty string when it equals either of the two listed values.
     * The result is not tied to the id stored by GetDeviceUUID.
     */
    public static String GetUUid()
    {
        String serial = Build.SERIAL;

        if ("unknown".equals(serial) || "0123456789ABCDEF".equals(serial))
            serial = "";

        return serial;
    }

    /**
     * Returns any manifest meta-data value by name as a string, e.g. an integer entry 5 becomes
     * "5". A missing key returns null, and any exception, including a missing meta-data bundle,
     * also yields null.
     */
    public static String GetApplicationMetaData(String name) {
        try {
            ApplicationInfo appInfo = Main.currentActivity.getPackageManager()
                    .getApplicationInfo(Main.currentActivity.getPackageName(),
                            PackageManager.GET_META_DATA);

            Object value = appInfo.metaData.get(name);
            if (value != null) {
                return value.toString();
            }

            return null;

        } catch (Exception e) {
           return null;
        }
    }

    /**
     * Reads the string meta-data entry wxappid. The empty-string fallback applies only when an
     * exception is thrown, such as when the manifest has no meta-data and metaData is null; a
     * missing key leaves whatever getString returns.
     */
    public static String GetWxAppId()
    {
        String result = "";

        try {
            ApplicationInfo appInfo = Main.currentActivity.getPackageManager()
                    .getApplicationInfo(Main.currentActivity.getPackageName(),
                            PackageManager.GET_META_DATA);

            result =appInfo.metaData.getString("wxappid");
        }
        catch (Exception e) {

            Log.e("unity", "WXEntryActivity GetWxAppId fail. e = " + e.toString());

            result = "";
        }

        return result;
    }

    /**
     * Opens the system installer for the APK file. Returns false if anything in the block throws;
     * the directory logging prints null for external storage that is not mounted.
     */
    public static boolean InstallNewVersion(File file)
    {
        // Any exception from here on, including a FileProvider path that does not cover the file,
        // is logged and becomes false. True only means the installer activity was started, not
        // that installation happened.
        try {
            Context context = Main.currentActivity;

            Log.d("unity","getFilesDir:" + context.getFilesDir().toString());
            Log.d("unity","getCacheDir:" + context.getCacheDir().toString());
            Log.d("unity","getExternalFilesDir:" + context.getExternalFilesDir(null));
            Log.d("unity","getExternalCacheDir:" + context.getExternalCacheDir());

            Intent intent = new Intent("android.intent.action.VIEW");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
                // setFlags replaces all flags, so on this branch the intent carries only the read
                // grant.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d("unity", "pagekename:" + Main.currentActivity.getPackageName());
                // The authority is the package name plus ".fileProvider", e.g.
                // com.PriviRix.BulletLegion.fileProvider, and must match the provider declared in
                // the manifest.
                Uri contentUri = FileProvider.getUriForFile(Main.currentActivity, Main.currentActivity.getPackageName() + ".fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("unity", e.toString());
            return false;
        }

        return true;
    }

    /**
     * Classifies the connection as NONE, WIFI or a mobile generation label. Checks run in order:
     * no manager or no available active network gives NONE; a Wi-Fi interface that is connected or
     * connecting wins over mobile; then the mobile interface's state gates a mapping of the active
     * network's subtype.
     */
    public static String GetNetworkState()
    {
        Context mContext = Main.currentActivity;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "NONE";
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            return "NONE";
        }

        NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null) {
            NetworkInfo.State state = network.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED ||
                    state == NetworkInfo.State.CONNECTING)) {
                return "WIFI";
            }
        }

        network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (network != null) {
            NetworkInfo.State state = network.getState();
            String subName = network.getSubtypeName();

            if (state != null && (state == NetworkInfo.State.CONNECTED ||
                    state == NetworkInfo.State.CONNECTING)) {
                // The subtype comes from the active network info, while subName comes from the
                // mobile interface; e.g. an active LTE subtype returns "4G".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 2G
                        return "EDGE";

                    case TelephonyManager.NETWORK_TYPE_CDMA: // 2G
                        return "CDMA";

                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "Other2G";

                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "GPRS";

                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "3G";

                    case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                        return "4G";

                    // Unlisted subtypes fall back to the name check: "WCDMA" gives "3G", and any
                    // name outside the three listed gives "MOBILE".
                    default:
                        if (subName.equalsIgnoreCase("TD-SCDMA")
                                || subName.equalsIgnoreCase("WCDMA")
                                || subName.equalsIgnoreCase("CDMA2000")) {
                            return "3G";
                        } else {
                            return "MOBILE";
                        }
                }
            }
        }

        // Reached when neither Wi-Fi nor mobile is connected or connecting, even though an active
        // network was reported available.
        return "NONE";
    }

    /**
     * Vibrates once for the given duration. Amplitude is used only on Android 8.0 and later, where
     * createOneShot rejects a non-positive duration or an amplitude outside 1 to 255 other than
     * the default constant.
     */
    public static void Vibrate(int milliseconds, int amplitude)
    {
        Vibrator vibrator = (Vibrator) Main.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        }else{
            vibrator.vibrate(milliseconds);
        }
    }
}
