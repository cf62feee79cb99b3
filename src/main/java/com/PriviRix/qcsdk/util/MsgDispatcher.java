package com.privirix.qcsdk.util;

import android.os.Handler;

import com.privirix.qcsdk.misc.AsyncCallback;

import java.util.Hashtable;

public class MsgDispatcher
{
	private static MsgDispatcher sInstance = new MsgDispatcher();

	private Hashtable<String, AsyncCallback<Object>> mRegClock = new Hashtable<String, AsyncCallback<Object>>();

	public static MsgDispatcher getInstance()
	{
		return sInstance;
	}
	
	MsgDispatcher()
	{
		
	}

	public void registerTimeClock(final String name, final int intervalSecond,
			AsyncCallback<Object> callback)
	{
		mRegClock.put(name, callback);
		// The calling thread must have a Looper. Each tick runs on it, the first at once, then
		// every intervalSecond seconds (5 gives 5000 ms).
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The callback is read on each tick, so unregisterTimeClock stops the loop at its
				// next tick.
				AsyncCallback<Object> callback = mRegClock.get(name);
				if (callback == null)
				{
					handler.removeCallbacks(this);
				} else
				{
					callback.execute(name);
					handler.postDelayed(this, intervalSecond * 1000);
				}
			}
		});
	}

	public void unregisterTimeClock(String name)
	{
		mRegClock.remove(name);
	}
}
