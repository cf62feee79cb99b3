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
			final AsyncCallback<Object> callback)
	{
		// Each registration is its own entry, so a loop can tell whether it is still the current one.
		final AsyncCallback<Object> registration = new AsyncCallback<Object>()
		{
			@Override
			public void execute(Object o)
			{
				callback.execute(o);
			}
		};
		mRegClock.put(name, registration);
		// The calling thread must have a Looper. Each tick runs on it, the first at once, then
		// every intervalSecond seconds (5 gives 5000 ms).
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The registration is read on each tick, so unregisterTimeClock, or registering the
				// name again, stops this loop at its next tick.
				if (mRegClock.get(name) != registration)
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
