/*
 * Provides one process-wide SQLCipher database, opened writable with a key from
 * EncryptUtil.generateKey. getInstance loads the native libraries once, opens the file and caches
 * the result. On first creation of the file, onCreate builds the schema through
 * QCLoginDelegate.createTable.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import com.privirix.qcsdk.plugin.QCLoginDelegate;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper
{
	private static final String sDbName = "QCSDK.db";
	private static final int sDbVer = 1;
	private static SQLiteDatabase sInstance = null;
	private static boolean sIsLibLoaded = false;

	public static SQLiteDatabase getInstance(Context context)
	{
		// Fast path without the lock; the check repeats inside the lock so only one thread opens
		// the database.
		if (sInstance != null)
			return sInstance;
		synchronized (SQLiteHelper.class)
		{
			if (sInstance != null)
				return sInstance;
			// The SQLCipher native libraries must be loaded before any database is opened.
			loadLibs(context);
			try
			{
				SQLiteHelper helper = new SQLiteHelper(context, sDbName, null,
						sDbVer);
				// If opening fails, the exception is printed, sInstance stays null, and the next
				// call tries again.
				sInstance = helper.getWritableDatabase(EncryptUtil
						.generateKey(context, null));
			} catch (SQLiteException ex)
			{
				ex.printStackTrace();
			}

			return sInstance;
		}
	}

	private static void loadLibs(Context context)
	{
		if (sIsLibLoaded)
			return;
		SQLiteDatabase.loadLibs(context);
		sIsLibLoaded = true;
	}

	private SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		QCLoginDelegate.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
