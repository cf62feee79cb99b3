/*
 * Loads a properties file from the app's assets and looks up keys in it; getPropertyValue chains
 * the two over the fixed SDK file using CtxUtil's application context. The file is reopened and
 * parsed on every lookup. Read failures and null inputs are logged and reported as null rather
 * than thrown.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    private static String TAG = "PropUtil";
    private static final String PROP_FILE = "qc_sdk.properties";

    /**
     * Reads one key of the SDK's properties file in assets; null when the file or key is absent.
     */
    public static String getPropertyValue(String key) {
        return getPropValue(loadAssetsPropFile(CtxUtil.getAppContext(), PROP_FILE), key);
    }

    public static Properties loadAssetsPropFile(Context ctx, String filePath) {
        Properties prop = null;

        try {
            prop = new Properties();
            InputStream in = ctx.getAssets().open(filePath);
            prop.load(in);
            in.close();
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
            // Drops the partly loaded object, so callers get null instead of a half-read set of
            // keys.
            prop = null;
        }

        return prop;
    }

    public static String getPropValue(Properties prop, String key) {
        if (null == prop) {
            Log.w(TAG, "getPropValue from null Properties");
            return null;
        }
        if (null == key) {
            Log.w(TAG, "getPropValue from null key");
            return null;
        }

        return prop.getProperty(key, null);
    }

}
