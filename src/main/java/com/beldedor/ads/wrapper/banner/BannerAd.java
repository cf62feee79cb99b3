/*
 * Builds a banner container for one placement, loads ads from every network listed in that
 * placement's config, and shows the one with the lowest list index that loads. The constructor
 * runs initBannerAd on a worker thread. It finds the config, or waits for a config-loaded
 * callback, then posts mRunnable to the main thread after a per-type delay. mRunnable checks the
 * network, may hand this object to OnlineConfig and resume from onNetworkChanged, then loads each
 * adapter. Successful loads go to addAdView and errors go to retryLoad. Every scheduled step
 * checks isDestroyed, which destroy sets.
 */
package com.beldedor.ads.wrapper.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.a.d;
import com.beldedor.ads.adapter.banner.BannerListener;
import com.beldedor.ads.adapter.banner.BannerLoadCallback;
import com.beldedor.ads.manager.config.INetworkListener;
import com.beldedor.ads.manager.config.OnlineConfig;
import com.beldedor.ads.tool.DeviceInfoHelper;
import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.TrackingHelper;
import com.beldedor.ads.tool.b;
import com.beldedor.channel.Util;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses choose the ad type, which forms the config key prefix and picks "banner" versus
 * "rectangle" in tracking.
 */
public abstract class BannerAd implements INetworkListener {
	/**
	 * Held weakly, so get() can return null once the Activity is gone; the view creation below
	 * passes that result to RelativeLayout unchecked.
	 */
	private WeakReference<Context> mContext;
	private String mPlacement;
	private BeldedorBannerAdListener mBeldedorBannerAdListener;
	
	private com.beldedor.ads.manager.config.a_2 mConfig;
	
	/**
	 * Index of the network currently shown; 99 means none yet. Example: index 2 loads first and
	 * replaces 99, index 0 then replaces it, and a later index 1 is discarded.
	 */
	private int mIndex = 99;
	private com.beldedor.ads.adapter.banner.a.b mBannerAdapter;
	private RelativeLayout mParentView;
	/**
	 * Retry count per network index, reset to 0 on a successful load.
	 */
	private Map<Integer, Integer> mRetryMap = new HashMap<>();
	
	/**
	 * Set only when there is no network at all, not for the wifi-only case, so onNetworkChanged
	 * can restart after any reconnection.
	 */
	private boolean isWaitNetworkAvailable;
	private boolean isAddNetworkListener;
	/**
	 * Volatile because destroy may run on a different thread than the main-thread runnables that
	 * read it.
	 */
	private volatile boolean isDestroyed;

	/**
	 * Initialisation is asynchronous, so a getBannerView call made right after construction
	 * usually finds mConfig null and returns a hidden container.
	 */
	protected BannerAd(final Activity activity, final String placement) {
		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
		
		mContext = new WeakReference<>((Context) activity);
		mPlacement = placement;
		
		Helper.runOnWorkThread(new Runnable() {
			@Override
			public void run() {
				initBannerAd();
			}
		});
	}
	
	/**
	 * A non-Activity context is replaced by the SDK's context.
	 */
	protected BannerAd(final Context context, final String placement) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		Context temp = context;
		if (!(context instanceof Activity)) {
			temp = BeldedorAdsSdk.getContext();
		}
		mContext = new WeakReference<>(temp);
		mPlacement = placement;
		
		Helper.runOnWorkThread(new Runnable() {
			@Override
			public void run() {
				initBannerAd();
			}
		});
	}
	
    public abstract com.beldedor.ads.adapter.a.b getAdType();
    
    public void setBeldedorBannerAdListener(BeldedorBannerAdListener listener) {
    	mBeldedorBannerAdListener = listener;
	}
	
	/**
	 * Synchronized with the view creation in initBannerAd so only one container is ever made.
	 * Visibility is set once per call, e.g. a threshold of 30000 ms with the SDK started 10 s ago
	 * gives GONE; addAdView checks again when an ad arrives.
	 */
	public synchronized View getBannerView() {
		if (mParentView == null) {
			mParentView = new RelativeLayout(mContext.get());
		}
		
		try {
			if (mConfig == null) {
				mParentView.setVisibility(View.GONE);
				return mParentView;
			}

			// Used as a millisecond threshold measured from SDK initialisation.
			long delay = mConfig.c().a();
			boolean isCanShow = System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp() >= delay;
			if (isCanShow) {
				b.f("BannerAd: " + mPlacement + ": 可以显示，设置视图可见");
				b.b("横幅广告: " + mPlacement + "达到显示条件");
				mParentView.setVisibility(View.VISIBLE);
			} else {
				b.f("BannerAd: " + mPlacement + ": 没达到显示条件，设置视图不可见");
				b.b("横幅广告: " + mPlacement + "没达到显示条件");
				mParentView.setVisibility(View.GONE);
			}
		} catch (Throwable t) {
			b.h(t.getMessage());
			TrackingHelper.build()
			.error("BannerAd getBannerView: " + t.getMessage());
		}
		
		return mParentView;
	}
	
	public void destroy() {
		isDestroyed = true;
		if (isAddNetworkListener) {
			isAddNetworkListener = false;
			OnlineConfig.a().b(this);
		}
		if (mBannerAdapter != null) {
			mBannerAdapter.b();
		}
	}

	/**
	 * Runs from the constructor and again from the config-loaded callback. When OnlineConfig.a is
	 * set, the placement is overwritten with "local_default" for lookup, tracking and logs.
	 */
	private void initBannerAd() {
		try {
			if (OnlineConfig.a) {
				mConfig = OnlineConfig.a().a(getAdType() + "_local_default");
				mPlacement = "local_default";
			} else {
				mConfig = OnlineConfig.a().a(getAdType() + "_" + mPlacement);
			}
			// No config yet: the lookup is reported, and a callback is left that reruns this
			// method when config loads.
			if (mConfig == null) {
				HashMap<String, String> params = new HashMap<>();
				params.put("__ad_type", getAdType() == com.beldedor.ads.adapter.a.b.BANNER ? "banner" : "rectangle");
				params.put("__ad_id", mPlacement);
				TrackingHelper.build().setKey("_NEW_NT_FOUND_ADID").addParams(params).log();
				b.d("横幅广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
				createBannerConfigListener();
				return;
			}

			synchronized (this) {
				if (mParentView == null) {
					mParentView = new RelativeLayout(mContext.get());
				}
			}
			// The load delay depends only on the ad type, not the placement.
			long delay = com.beldedor.ads.manager.settings.a_2.a().a(getAdType());
			b.f("BannerAd: " + mPlacement + ": 根据延迟配置，" + delay + "ms后开始加载");
			Helper.runOnMainThread(mRunnable, delay);
		} catch (Throwable throwable) {
			TrackingHelper.build()
			.error("BannerAd initBannerAd: " + throwable.getMessage());
			b.d("横幅广告位" + mPlacement + "初始化发生错误，请稍后重试");
		}
	}
	
	/**
	 * Runs on the main thread, again after each reconnection through onNetworkChanged. Each run
	 * creates a fresh adapter for every config entry.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (isDestroyed) {
				return;
			}
			try {
				String netType = DeviceInfoHelper.getNetWorkType(BeldedorAdsSdk.getContext());
				b.f("BannerAd: " + mPlacement + ": only_wifi：" + mConfig.f() + "，netType: " + netType);
				// Wifi-only configs on mobile data skip the wait flag, so onNetworkChanged
				// restarts those only when the network reported is wifi.
				if (!Util.isNetworkAvailable(BeldedorAdsSdk.getContext())) {
					b.f(mPlacement + ": not network, return");
					isWaitNetworkAvailable = true;
					if (!isAddNetworkListener) {
						isAddNetworkListener = true;
						OnlineConfig.a().a(BannerAd.this);
					}
					return;
				} else if (mConfig.f() && !netType.equals("wifi")) {
					b.f(mPlacement + ": not wifi, return");
					if (!isAddNetworkListener) {
						isAddNetworkListener = true;
						OnlineConfig.a().a(BannerAd.this);
					}
					return;
				}

				ArrayList<d> affInfos = mConfig.d();
				b.f("BannerAd: " + mPlacement + ": 开始请求联盟广告，联盟数: " + affInfos.size());
				// The loop index is the priority passed to addAdView. A skipped null adapter still
				// uses up its index, so indices match config positions.
				for (int i = 0; i < affInfos.size(); i++) {
					final d affInfo = affInfos.get(i);
					b.f("BannerAd: " + mPlacement + ": AffInfo json: " + affInfo);
					final com.beldedor.ads.adapter.banner.a.b adapter =
							com.beldedor.ads.adapter.banner.a_2.a(mContext.get(), affInfo.c);
					if (adapter == null) {
						b.b("BannerFactory return null with: " + affInfo.c, null);
						continue;
					}
					adapter.a(affInfo);
					adapter.a(getAdType());
					final int index = i;
					adapter.a(new BannerListener() {
						@Override
						public void onClicked() {
							try {
								b.f("BannerAd: " + mPlacement + " onClicked " + adapter.c().c);
								if (mBeldedorBannerAdListener != null) {
									mBeldedorBannerAdListener.onClicked();
								}
								HashMap<String, String> map = new HashMap<>();
								if (adapter != null && adapter.c() != null && adapter.c().t != null) {
									map.put("__aff_info", URLEncoder.encode(adapter.c().t, "UTF-8"));
								}
								map.put("__ad_id", mPlacement);
								TrackingHelper.build().setKey("_NEW_BRA_CLICK").addParams(map).log();
							} catch (Throwable throwable) {
								b.h(throwable.getMessage());
								TrackingHelper.build()
										.error("BannerAd mRunnable onClicked: " + throwable.getMessage());
							}
						}
					});
					loadBanner(index, adapter);
				}
			} catch (Throwable throwable) {
				b.h(throwable.getMessage());
				TrackingHelper.build()
						.error("BannerAd mRunnable: " + throwable.getMessage());
			}
		}
	};
	
	/**
	 * Used for first loads and for retries. A load resets the retry count and offers the view to
	 * addAdView; an error goes to retryLoad.
	 */
	private void loadBanner(final int index, final com.beldedor.ads.adapter.banner.a.b adapter) {
		try {
			b.f("BannerAd: " + mPlacement + ": index=" + index + "，联盟" + adapter.c().c + "开始加载");
			adapter.a(new BannerLoadCallback() {
				@Override
				public void onLoaded() {
					try {
						b.f("BannerAd: " + mPlacement + ": onLoaded " + adapter.c().c);
						mRetryMap.put(index, 0);
						addAdView(index, adapter);
					} catch (Throwable t) {
						t.printStackTrace();
						b.h(t.getMessage());
						TrackingHelper.build()
								.error("BannerAd loadBanner onLoaded: " + t.getMessage());
					}
				}
				
				@Override
				public void onError(String error) {
					try {
						b.f("BannerAd: " + mPlacement + ": onError " + adapter.c().c + "\nmessage: " + error);
						retryLoad(index, adapter);
					} catch (Throwable throwable) {
						b.h(throwable.getMessage());
						TrackingHelper.build()
								.error("BannerAd loadBanner onError: " + throwable.getMessage());
					}
				}
			});
		} catch (Throwable t) {
			b.h(t.getMessage());
			TrackingHelper.build()
					.error("BannerAd loadBanner: " + t.getMessage());
		}
	}
	
	/**
	 * Example with a maximum of 2: the first error retries at count 0 and stores 1, the second
	 * retries and stores 2, and the third stops. The delay is looked up by the count reached
	 * before this retry.
	 */
	private void retryLoad(final int index, final com.beldedor.ads.adapter.banner.a.b adapter) {
		int maxCount = com.beldedor.ads.manager.settings.a_2.a().j();
		int times = 0;
		if (mRetryMap.get(index) != null) {
			times = mRetryMap.get(index);
		}
		if (times >= maxCount) {
			return;
		}
		long delay = com.beldedor.ads.manager.settings.a_2.a().b(times);
		mRetryMap.put(index, times + 1);
		b.f("BannerAd: " + mPlacement + ": index: " + index + ": " + delay + "ms后重试");

		Helper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// A retry already scheduled is dropped if the banner was destroyed meanwhile.
				if (isDestroyed) {
					return;
				}
				b.f("BannerAd: " + mPlacement + ": index: " + index + ": 重试开始");
				loadBanner(index, adapter);
			}
		}, delay);
	}

	/**
	 * The previous view is removed before the new one is added. onDisplayed and the show event
	 * fire only if the time threshold has passed; otherwise the container stays hidden and no
	 * callback fires.
	 */
	private void addAdView(int i, com.beldedor.ads.adapter.banner.a.b adapter) {
		// Only a network with a higher priority (lower index) replaces the current one
		if (mParentView == null || i >= mIndex) {
			// An adapter that is not shown is released here, since nothing else keeps it.
			if (adapter != mBannerAdapter) {
				adapter.b();
			}
			return;
		}
		b.f("BannerAd: " + mPlacement + ": 当前联盟优先级更高，替换优先级低的联盟, 联盟：" + adapter.c().c);
		mParentView.removeAllViews();
		if (mBannerAdapter != null) {
			mBannerAdapter.b();
		}
		mIndex = i;
		mBannerAdapter = adapter;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mParentView.addView(adapter.a(), params);
		long delay = mConfig.c().a();
		if (System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp() >= delay) {
			b.f("BannerAd: " + mPlacement + ": 可以显示，设置视图可见，index=" + i);
			mParentView.setVisibility(View.VISIBLE);
			if (mBeldedorBannerAdListener != null) {
				mBeldedorBannerAdListener.onDisplayed();
			}
			try {
				HashMap<String, String> map = new HashMap<>();
				if (mBannerAdapter != null && mBannerAdapter.c() != null && mBannerAdapter.c().t != null) {
					map.put("__aff_info", URLEncoder.encode(mBannerAdapter.c().t, "UTF-8"));
				}
				map.put("__ad_id", mPlacement);
				TrackingHelper.build().setKey("_NEW_BRA_SHOW").addParams(map).log();
			} catch (Throwable throwable) {
			}
		} else {
			b.f("BannerAd: " + mPlacement + ": 没达到显示条件，设置视图不可见，index=" + i);
			mParentView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onNetworkChanged(boolean isAvailable, boolean isWifi) {
		// Loss of network is ignored. On availability, loading restarts only if a wait was pending
		// or the network is wifi. The listener is kept until one of these schedules a reload.
		if (isAvailable) {
			if (isWaitNetworkAvailable) {
				isWaitNetworkAvailable = false;
				b.f("BannerAd: " + mPlacement + ", 网络恢复正常，300ms后开始加载");
				Helper.runOnMainThread(mRunnable, 300L);
			} else if (isWifi) {
				b.f("BannerAd: " + mPlacement + ", wifi网络恢复正常，300ms后开始加载");
				Helper.runOnMainThread(mRunnable, 300L);
			} else {
				return;
			}
			isAddNetworkListener = false;
			OnlineConfig.a().b(this);
		}
	}
	
	/**
	 * Implemented only by the anonymous listener created in createBannerConfigListener.
	 */
	public interface BannerConfigLoadListener {
		public void onConfigLoaded();
	}
	
	/**
	 * Each pass that finds no config hands over a new listener.
	 */
	private void createBannerConfigListener() {
		OnlineConfig.a().a(new BannerConfigLoadListener() {
			@Override
			public void onConfigLoaded() {
				initBannerAd();
			}
		});
	}
}
