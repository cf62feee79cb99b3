/*
 * Static helpers for the SDK's activities: launching and closing them without transition
 * animations, tracking open ones, showing the SDK dialog activity, checking permissions and
 * switching to full screen. addActivity and removeActivity keep a process-wide list that
 * finishAllActivities walks and then empties, so an activity is closed by it only if it registered
 * itself. The launch, finish and dialog methods post their work through CtxUtil.runOnUIThread, so
 * the effect may happen after the call returns.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.activity.DialogActivity;
import com.privirix.qcsdk.activity.QCBaseActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity相关工具类
 */
public class ActivityUtil
{
	/**
	 * Entries stay here until removeActivity, finishActivity or finishAllActivities removes them.
	 */
	private static ArrayList<Activity> sActivityList = new ArrayList<Activity>();
	private static Application sApp;

	/**
	 * 获取apk的名称
	 * @return
	 */
	public static String getAppLabel()
	{
		PackageManager pm = CtxUtil.getAppContext().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try
		{
			applicationInfo = pm.getApplicationInfo(
					CtxUtil.getAppContext().getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException ignored) {}
		// Falls back to "PriviRix" when the package cannot be looked up.
		return (String) (applicationInfo != null ? pm
				.getApplicationLabel(applicationInfo) : "PriviRix");
	}

	/**
	 * 打开指定的Activity
	 * 
	 * @param source 发起方
	 * @param target 目标Activity
	 */
	public static void openActivity(final Activity source,
			final Class<?> target)
	{
		final Intent intent = new Intent();
		intent.setClass(source, target);
		openActivity(source, intent);
	}

	/**
	 * 打开指定的Activity
	 * 
	 * @param source 发起方
	 * @param intent 目标Activity
	 */
	public static void openActivity(final Activity source, final Intent intent)
	{
		CtxUtil.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				source.startActivity(intent);
				// Only an SDK base activity has its visible content view hidden after the next
				// activity is started; other source activities are left as they are.
				if (source instanceof QCBaseActivity)
				{
					View view = ((QCBaseActivity) source).mContentView;
					if (view != null && view.getVisibility() == View.VISIBLE)
						view.setVisibility(View.GONE);
				}
				// Passing 0 and 0 turns off the enter and exit animations for this switch.
				source.overridePendingTransition(0, 0);
			}
		});
	}

	public static void addActivity(final Activity activity)
	{
		sActivityList.add(activity);
	}

	public static void removeActivity(final Activity activity)
	{
		sActivityList.remove(activity);
	}

	/**
	 * 结束指定的Activity
	 * 
	 * @param activity
	 */
	public static void finishActivity(final Activity activity)
	{
		CtxUtil.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Drops the activity from the list before finishing it, so a later
				// finishAllActivities will not touch it again.
				removeActivity(activity);
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * 结束所有的Activity
	 */
	public static void finishAllActivities()
	{
		CtxUtil.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (Activity activity : sActivityList)
				{
					// Activities that are already finishing are skipped, but the clear below still
					// removes them from the list.
					if (!activity.isFinishing())
					{
						activity.finish();
						// 关闭时不播放切换动画
						activity.overridePendingTransition(0, 0);
					}
				}
				sActivityList.clear();
			}
		});
	}

	/**
	 * 界面劫持判断
	 * @return 是否被劫持
	 */
	public static boolean isHackJacked()
	{
		ActivityManager activityManager = (ActivityManager) CtxUtil
				.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null)
		{
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
					.getRunningTasks(1);
			// Only the top activity of the most recent task is checked; if it belongs to this app,
			// the UI counts as not hijacked.
			ComponentName cn = runningTaskInfo.get(0).topActivity;
			if (cn != null
					&& cn.getPackageName().equals(CtxUtil.getAppPackageName()))
			{
				return false;
			}
		}

		// 弹出被劫持命令
		CtxUtil.showToast(R.string.qc_err_hint_been_hack_jacked, true);
		// Also reached when the ActivityManager service is unavailable, so a null manager counts
		// as hijacked.
		return true;
	}
	
	/**
	 * 显示对话框
	 * 
	 * @param activity
	 * @param title
	 * @param msg
	 * @param btnText
	 * @param requestCode
	 *            555时本界面不会返回数据到调用方
	 */
	public static void showDialog(final Activity activity, final String title,
			final String msg, final String btnText, final int requestCode)
	{
		CtxUtil.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Null arguments are left out of the intent rather than stored as null extras.
				Intent intent = new Intent(activity, DialogActivity.class);
				if(title != null)
					intent.putExtra("title", title);
				if(msg != null)
					intent.putExtra("msg", msg);
				if(btnText != null)
					intent.putExtra("btnText", btnText);
				// RC_MsgDialog starts the dialog without expecting a result back.
				if (requestCode != SDKPubConst.RC_MsgDialog)
					activity.startActivityForResult(intent, requestCode);
				else
					activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * 显示读取标志
	 * @param activity
	 * @param title
	 * @param btnText
	 */
	public static void showLoadingDialog(final Activity activity, final String title,
			final String btnText)
	{
		CtxUtil.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(activity, DialogActivity.class);
				// ModeLoading asks DialogActivity for the loading form; no message extra is set here.
				intent.putExtra("mode", DialogActivity.ModeLoading);
				if(title != null)
					intent.putExtra("title", title);
				if(btnText != null)
					intent.putExtra("btnText", btnText);
				activity.startActivity(intent);
			}
		});
	}

	
	/**
	 * Returns SDK constants rather than PackageManager codes: a null activity is denied, and below
	 * API 23 every permission is reported as granted because runtime permissions do not exist
	 * there.
	 */
	public static int checkPermission(Activity activity, String permission)
	{
		if (activity == null)
		{
			return SdkConst.PERMISSION_DENIED;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return SdkConst.PERMISSION_GRANTED;
		}
		int res = activity.checkSelfPermission(permission);
		return res == PackageManager.PERMISSION_GRANTED ? SdkConst.PERMISSION_GRANTED : SdkConst.PERMISSION_DENIED;
	}
	
	public static void fullScreenMode(final Activity activity)
	{
		// On API 12 to 18 only the status bar is hidden; API 11 and below are left unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			final View decorView = activity.getWindow().getDecorView();
			int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN;

				decorView.setSystemUiVisibility(uiOption);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			final View decorView = activity.getWindow().getDecorView();
			// From KitKat on, both the status and navigation bars are hidden in sticky immersive
			// mode, so bars swiped in hide again by themselves, and content is laid out as if the
			// bars were absent, so it is not resized.
			int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOption);	
		}
	}
}
