/*
 * Singleton that forwards banner display and click events, each identified by a function name and
 * an ad id, to listeners registered per ad id. It also maps top and bottom show and hide calls
 * onto base-class methods with positions 0 and 1. initGameBannerWithActivity must run first, since
 * it sets the activity and installs the callback that delivers events.
 */
package com.beldedor.ads.wrapper.banner;

import android.app.Activity;
import android.text.TextUtils;

import com.beldedor.ads.tool.b;
import com.beldedor.ads.unity.BeldedorAdSDKUnityBannerImpl;
import com.beldedor.ads.unity.PolyProxyCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeldedorGameEasyBannerWrapper extends BeldedorAdSDKUnityBannerImpl {

    private static BeldedorGameEasyBannerWrapper instance;

    /**
     * Lazy creation under the class lock, so concurrent first calls still yield one instance.
     */
    public static BeldedorGameEasyBannerWrapper getInstance() {
        synchronized (BeldedorGameEasyBannerWrapper.class) {
            if (instance == null) {
                instance = new BeldedorGameEasyBannerWrapper();
            }
        }
        return instance;
    }
 
    /**
     * Holds at most one listener per ad id; registering again replaces the earlier one.
     */
    private Map<String, BeldedorBannerAdListener> mCallbacks = new ConcurrentHashMap<String, BeldedorBannerAdListener>();
    
    private PolyProxyCallback polyProxyCallback = new PolyProxyCallback() {
		
		@Override
		public void invokeUnitySendMessage(String function, String arg, String cpadsId) {
			try {
	            b.f("invokeBannerCallback function :" + function);
	            b.f("invokeBannerCallback  cpadsid :" + cpadsId);
	            if (TextUtils.isEmpty(function) || TextUtils.isEmpty(cpadsId)) {
	                return;
	            } else {
	                if (!mCallbacks.containsKey(cpadsId)) {
	                    return;
	                }

	                BeldedorBannerAdListener bannerAdCallback = mCallbacks.get(cpadsId);
	                if (bannerAdCallback == null) {
	                    return;
	                }
	                if ("banner_didshow".equals(function)) {
	                	bannerAdCallback.onDisplayed();
	                } else if ("banner_didclick".equals(function)) {
	                	bannerAdCallback.onClicked();
	                }
	            }
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
		}
	};
	
    /**
     * Passing null removes any existing listener for the id and registers nothing.
     */
    public void addBannerCallbackAtADPlaceId(String CpadsId, BeldedorBannerAdListener bannerAdCallback) {
        if (mCallbacks.containsKey(CpadsId)) {
            mCallbacks.remove(CpadsId);
        }
        if (bannerAdCallback != null) {
            mCallbacks.put(CpadsId, bannerAdCallback);
        }
    }

    /**
     * Position 1 is bottom and position 0 is top, matching the show methods below.
     */
    public void hideBottomBanner() {
        hideBanner(1);
    }

    public void hideTopBanner() {
        hideBanner(0);
    }

    public void initGameBannerWithActivity(Activity activity) {
    	setGameActivity(activity);
    	setPolyProxyCallback(polyProxyCallback);
    }

    public void removeBannerCallbackAtADPlaceId(String cpadsId) {
        if (mCallbacks.containsKey(cpadsId)) {
            mCallbacks.remove(cpadsId);
        }
    }

    public void removeGameBannerAtADPlaceId(String placement) {
        removeBanner(placement);
    }

    public void showBottomBannerAtADPlaceId(String placement) {
        showBanner(placement, 1);
    }

    public void showTopBannerAtADPlaceId(String placement) {
        showBanner(placement, 0);
    }

}
