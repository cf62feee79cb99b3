/*
 * Starts the SDK and routes the game's account and payment calls. initSDK records the activity and
 * the callback, loads the game settings, then asks the server for configs. Whichever way that
 * ends, finishInit runs on the UI thread: it sets up the plugins and account caches, then either
 * opens the agreement screen or reports init success and may log in. login falls back to the
 * activity stored at init, and logout always uses it, so initSDK must run before either.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Intent;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.plugin.jiyan.JiYanDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import org.json.JSONObject;

/**
 * The game-facing entry of the SDK. initSDK must run first; every result reaches the game through
 * the callback given to it.
 */
public class QCPlatform {
    private static final QCPlatform sInstance = new QCPlatform();

    public static QCPlatform getInstance() {
        return sInstance;
    }

    /**
     * settings is the game settings JSON; null reads them from the assets properties file. Init
     * finishes once the server configs arrived or failed, and then asks for the agreement until
     * the user has agreed once.
     */
    public static void initSDK(final Activity activity, String settings, QCSDKCallback callback) {
        CtxUtil.init(activity);
        QCSdkToolkit.sCurrentActivity = activity;
        // The callback is stored before the request starts, so the init result sent from
        // finishInit has somewhere to go.
        QCPlatformEx.getInstance().setCallback(callback);
        QCConfigManager.getGameSettingsInst().load(settings);

        QCConfigManager.getInstance().requestServerConfigs(new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject data) {
                // finishInit is posted to the UI thread whatever thread the HTTP result arrives
                // on. data is not used here, because requestServerConfigs has already stored it.
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        finishInit(activity);
                    }
                });
            }
        });
    }

    private static void finishInit(Activity activity) {
        JiYanDelegate.init(activity);
        QYModule.getInstance().init(CtxUtil.getAppContext(), CtxUtil.getAppMetaDataString("QIYU_APP_KEY"));
        QCAccountManager.getInstance().loadOldData(activity);
        QCAccountManager.getInstance().loadCacheAccountList(activity);

        // Any value other than the stored string "1", including a key that was never set, opens
        // the agreement screen. It then returns before the init callback and before any automatic
        // login.
        if (!"1".equals(PersistentUtil.getInstance().getPersistentValue(SdkConst.WELCOME_AGREE))) {
            ActivityUtil.openActivity(activity, WelcomeActivity.class);
            return;
        }

        QCPlatformEx.getInstance().callback(SDKPubConst.FuncInit, SDKPubConst.ResultSuccess, null);
        // Login after init happens only on this path, and only after the success callback has gone
        // out.
        if (QCConfigManager.getGameSettingsInst().isLoginAfterInit())
            getInstance().login(activity);
    }

    /**
     * A null activity means the one given to initSDK.
     */
    public void login(Activity activity) {
        QCAccountManager.getInstance().login(null == activity ? QCSdkToolkit.sCurrentActivity : activity);
    }

    public void logout() {
        QCAccountManager.getInstance().logout(QCSdkToolkit.sCurrentActivity, null);
    }

    /**
     * params is the purchase JSON that PayActivity reads.
     */
    public void pay(Activity activity, String params) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("params", params);
        ActivityUtil.openActivity(activity, intent);
    }

    public void openUserCenter(Activity activity) {
        ActivityUtil.openActivity(activity, UserCenterActivity.class);
    }
}
