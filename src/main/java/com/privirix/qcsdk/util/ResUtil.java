/*
 * Each lookup is one getIdentifier call, which returns 0 when no resource has that name and type.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package.
 */
public class ResUtil
{
	private static int getIdentifier(Context context, String name, String type)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name)
	{
		return getIdentifier(context, name, "id");
	}

	public static int getLayout(Context context, String name)
	{
		return getIdentifier(context, name, "layout");
	}

	public static String getString(Context context, String name)
	{
		// An unknown name gives id 0, and getString with 0 throws Resources.NotFoundException
		// instead of returning null.
		return context.getString(getIdentifier(context, name, "string"));
	}
}
