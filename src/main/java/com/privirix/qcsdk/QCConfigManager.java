/*
 * Keeps two kinds of settings in process-wide objects. The first is the game's own switches,
 * loaded on each init from a JSON string or from the properties file. The second is the server
 * configs fetched by requestServerConfigs. QCPlatform.initSDK loads the settings first, then
 * requests the configs and finishes init from the callback whatever the outcome; a failed or
 * non-200 answer only leaves the ServerConfigs fields at their defaults. ServerConfigs is
 * synchronized because update runs from the HTTP callback while its getters can be called from
 * other threads.
 */
package com.privirix.qcsdk;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.channel.util.PropertiesUtil;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the game's own settings (given to initSDK, or read from the assets properties file) and
 * the configs the server sends at init. Until the server answers, the configs keep their defaults.
 */
public class QCConfigManager {
    private static final String TAG = "QCConfigManager";

    private static final QCConfigManager sInstance = new QCConfigManager();
    private static final GameSettings sGameSettings = new GameSettings();

    private final ServerConfigs mServerConfigs = new ServerConfigs();

    public static QCConfigManager getInstance() {
        return sInstance;
    }

    public static GameSettings getGameSettingsInst() {
        return sGameSettings;
    }

    public ServerConfigs getServerConfigs() {
        return mServerConfigs;
    }

    /**
     * Asks the server for this game's configs; the callback gets the data object, or null when the
     * request failed and the defaults stay.
     */
    void requestServerConfigs(final AsyncCallback<JSONObject> callback) {
        Map<String, Object> params = new HashMap<>();
        // game_id always comes from the properties file, even when initSDK was given the settings
        // as a JSON string.
        params.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
        HttpUtil.sendHttpRequest(SdkConst.URL_SDK_CONFIG + "?" + QCSdkToolkit.generateUrlParams(params),
                null, null, HttpUtil.Method.GET, QCSdkToolkit.HttpEncFunc, null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        JSONObject json = QCSdkToolkit.deserializeJson(resp);
                        // A response counts only when it parses and its code is 200. For example,
                        // code 500 with a data object still yields null, and that data is ignored.
                        JSONObject data = null == json || 200 != json.optInt("code")
                                ? null : json.optJSONObject("data");
                        // Only a usable data object is applied, but the callback still fires with
                        // null, so init can carry on.
                        if (null != data)
                            mServerConfigs.update(data);
                        callback.execute(data);
                    }

                    @Override
                    public void onError(int errCode, String msg, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, errCode, msg, e);
                        // A network error also reaches the callback, with null, so a failed
                        // request does not stop the caller from going on.
                        callback.execute(null);
                    }
                });
    }

    public static class GameSettings {
        private int mGuestMode = SdkConst.GUEST_LOGIN_MODE_DISABLE;
        private boolean mLoginAfterInit = false;
        private boolean mShowQQBtn = false;

        /**
         * A null or malformed settings string falls back to the same keys in the properties file.
         */
        void load(String settings) {
            // With no JSON object, read takes every key from the properties file. With a JSON
            // object, a key missing from it gives null and the file is not consulted for that key.
            JSONObject json = QCSdkToolkit.deserializeJson(settings);
            try {
                // A missing or non-numeric value makes parseInt throw, for example for null or
                // "abc", and the catch then sets the disabled mode.
                mGuestMode = Integer.parseInt(read(json, SDKPubConst.kGuestMode));
            } catch (NumberFormatException e) {
                mGuestMode = SdkConst.GUEST_LOGIN_MODE_DISABLE;
            }
            mLoginAfterInit = isOn(read(json, SDKPubConst.kLoginAfterInit));
            mShowQQBtn = isOn(read(json, SDKPubConst.kQQSwitch));
        }

        private static String read(JSONObject json, String key) {
            if (null == json)
                return PropertiesUtil.getPropertyValue(key);
            // optString turns any JSON value into text, so a boolean true and the string "true"
            // read the same.
            return json.has(key) ? json.optString(key) : null;
        }

        private static boolean isOn(String value) {
            // Accepts "1" or "true" in any letter case; null, "0", "yes" and every other value
            // mean off.
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }

        public int getGuestMode() {
            return mGuestMode;
        }

        public boolean isLoginAfterInit() {
            return mLoginAfterInit;
        }

        public boolean isShowQQBtn() {
            return mShowQQBtn;
        }
    }

    public static class ServerConfigs {
        private boolean mAllowGuest = false;
        private boolean mForceActivation = false;
        private boolean mForceBindPhone = false;
        private boolean mForceRealName = false;
        private boolean mQiyuRobotFirst = false;
        private long mQiyuRobotId = -1;
        private String mWxFollowTip = "";

        synchronized void update(JSONObject data) {
            // Each key missing from data keeps its current value, so a partial response changes
            // only the keys it names. For example, data holding only allow_guest:true leaves
            // force_real_name as it was.
            mAllowGuest = data.optBoolean("allow_guest", mAllowGuest);
            mForceActivation = data.optBoolean("force_activation", mForceActivation);
            mForceBindPhone = data.optBoolean("force_bind_phone", mForceBindPhone);
            mForceRealName = data.optBoolean("force_real_name", mForceRealName);
            mQiyuRobotFirst = data.optBoolean("qiyu_robot_first", mQiyuRobotFirst);
            mQiyuRobotId = data.optLong("qiyu_robot_id", mQiyuRobotId);
            mWxFollowTip = data.optString("wx_follow_tip", mWxFollowTip);
        }

        public synchronized boolean getAllowGuest() {
            return mAllowGuest;
        }

        public synchronized boolean getForceActivation() {
            return mForceActivation;
        }

        public synchronized boolean getForceBindPhone() {
            return mForceBindPhone;
        }

        public synchronized boolean getForceRealName() {
            return mForceRealName;
        }

        public synchronized boolean isQiyuRobotFirst() {
            return mQiyuRobotFirst;
        }

        /**
         * Negative means no robot is chosen.
         */
        public synchronized long getQiyuRobotId() {
            return mQiyuRobotId;
        }

        public synchronized String getWxFollowTip() {
            return mWxFollowTip;
        }
    }
}
