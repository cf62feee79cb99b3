/*
 * Passes debug messages straight to Android's Log.d, with no filtering.
 */
package com.privirix.qcsdk.util;

import android.util.Log;

public class QCLog
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}
}
