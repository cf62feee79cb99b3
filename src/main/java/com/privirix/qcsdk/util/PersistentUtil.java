/*
 * Wraps one private SharedPreferences file as a string store. Every call fetches the preferences
 * again through CtxUtil's application context.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Key-value storage kept across launches in the app's SharedPreferences. CtxUtil.init must have
 * run first.
 */
public class PersistentUtil
{
	private static final String PREFS_NAME = "qcsdk_persistent";
	private static PersistentUtil sInstance = new PersistentUtil();

	public static PersistentUtil getInstance()
	{
		return sInstance;
	}

	private SharedPreferences getPrefs()
	{
		return CtxUtil.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key was never set or was removed.
	 */
	public String getPersistentValue(String key)
	{
		return getPrefs().getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public void setPersistentValue(String key, String value)
	{
		SharedPreferences.Editor editor = getPrefs().edit();
		if (value == null)
			editor.remove(key);
		else
			editor.putString(key, value);
		// commit writes to disk before it returns, so the value is stored once the call ends; the
		// calling thread waits while it writes.
		editor.commit();
	}
}
