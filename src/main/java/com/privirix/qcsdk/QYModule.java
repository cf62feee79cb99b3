/*
 * Wraps the Unicorn customer-service SDK behind one shared instance. init builds the SDK options,
 * registers an event factory whose only handler decides how staff requests are routed, and
 * subscribes the unread-count listener. openServiceChat first pushes the current account's details
 * through setUserInfo, then opens the chat screen with a source tagged by game id and robot
 * settings from the server config. Unread-count changes are forwarded to the platform callback as
 * JSON, and the remaining methods delegate straight to Unicorn.
 */
package com.privirix.qcsdk;

import android.content.Context;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.GlideImageLoader;
import com.privirix.android.channel.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.EventService;
import com.qiyukf.unicorn.api.event.SDKEvents;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QYModule {

    private static final QYModule ourInstance = new QYModule();

    static QYModule getInstance() {
        return ourInstance;
    }

    private QYModule() {
    }

    void init(Context context, String appkey) {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.uiCustomization = new UICustomization();
        options.uiCustomization.hideKeyboardOnEnterConsult = true;
        options.uiCustomization.titleCenter = true;
        options.sdkEvents = new SDKEvents();
        // Only event type 0 gets a handler, a new RequestStaffEvent each time; every other type
        // gets null.
        options.sdkEvents.eventProcessFactory = new EventProcessFactory() {
            @Override
            public UnicornEventBase eventOf(int eventType) {
                if (eventType == 0) {
                    return new RequestStaffEvent();
                }
                return null;
            }
        };

        Unicorn.init(context, appkey, options, new GlideImageLoader(context));
        // mMsgCntListener is a field initializer, so it is already set when the singleton is
        // built, before init can run.
        Unicorn.addUnreadCountChangeListener(mMsgCntListener, true);
    }

    /**
     * Runs only for logged-in accounts. The pub token is both the user id and the customId entry.
     * If building the JSON fails, data stays unset but the user info is still sent.
     */
    void setUserInfo() {
        QCAccountDesc desc = QCAccountDesc.getCurrAcct();
        if (desc.getLoginType() != QCAccountManager.LOGIN_TYPE_NONE) {
            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = desc.getPubToken();
            try {
                JSONArray data = new JSONArray();
                jsonAddItem(data, "gemeId", "GameID", PropertiesUtil.getPropertyValue("kGameId"));
                jsonAddItem(data, "customId", "客服系统ID", desc.getPubToken());
                jsonAddItem(data, "isGuest", "游客账号", desc.getAcctType() == QCAccountManager.ACCT_TYPE_GUEST ? "YES" : "NO");
                jsonAddItem(data, "SDKVer", "SDK版本", QCSdkToolkit.getSDKVersion());
                jsonAddItem(data, "AppVer", "游戏版本", QCSdkToolkit.getBundleVersion());
                // A real-name account aged 17 gets the under-18 label and one aged 18 the adult
                // label; an account without real name gets the unverified label whatever its age.
                jsonAddItem(data, "isAdult", "实名状态",
                        !desc.isRealName() ?
                                "未实名" :
                                18 > desc.getAge() ? "未满18岁" : "已满18岁");
                // The level entry is added only when the level is non-empty, so its key may be
                // absent from the data.
                if (!TextUtils.isEmpty(desc.getUserLv())) {
                    jsonAddItem(data, "userLv", "等级", desc.getUserLv());
                }
                userInfo.data = data.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Unicorn.setUserInfo(userInfo);
        }
    }

    /**
     * Each entry is an object with key, label and value, appended in call order, so the chat side
     * sees the fields in the order setUserInfo adds them.
     */
    private void jsonAddItem(JSONArray array, String key, String label, String value)
            throws JSONException {
        JSONObject object = new JSONObject();
        object.put("key", key);
        object.put("label", label);
        object.put("value", value);
        array.put(object);
    }

    void openServiceChat(Context ctx, String accessGroup, String title, String url) {

        // User info is refreshed on every open so the chat reflects the account logged in now, not
        // the one at init.
        setUserInfo();

        ConsultSource source = new ConsultSource(url, title,
                "GameID_" + PropertiesUtil.getPropertyValue("kGameId"));
        source.robotFirst = QCConfigManager.getInstance().getServerConfigs().isQiyuRobotFirst();
        long robotId = QCConfigManager.getInstance().getServerConfigs().getQiyuRobotId();
        // A robot id of 0 is still applied; only negative ids leave the source's default.
        if (0 <= robotId) {
            source.robotId = robotId;
        }
        EventService.requestStaff(false);

        Unicorn.openServiceActivity(ctx, accessGroup, source);
    }

    int getUnreadCount() {
        return Unicorn.getUnreadCount();
    }

    void logout() {
        Unicorn.logout();
    }

    void clearCache() {
        Unicorn.clearCache();
    }

    // region QYSDK-LISTENER
    private UnreadCountChangeListener mMsgCntListener = new UnreadCountChangeListener() {
        @Override
        public void onUnreadCountChange(int count) {
            try {
                // Each change is reported with the message-count category and success status; a
                // JSON failure is only printed and nothing is reported.
                JSONObject params = new JSONObject();
                params.put("category", SDKPubConst.CategoryMsgCntChg);
                params.put("count", count);
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncCustomerService, SDKPubConst.ResultSuccess, params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Routes a staff request using the server's robot-first flag, by telling the SDK through
     * eventCallback whether it was rewritten, left alone or intercepted.
     */
    private class RequestStaffEvent implements UnicornEventBase<RequestStaffEntry> {

        @Override
        public void onEvent(RequestStaffEntry requestStaffEntry, Context context,
                            EventCallback<RequestStaffEntry> eventCallback) {

            // Without a context the request is only shown as a toast, and eventCallback is never
            // called.
            if (null == context) {
                CtxUtil.showToast("当前客服请求信息为：" + requestStaffEntry.toString());
                return;
            }

            //如果开启后需要机器人优先，，记得拦截下
            if (QCConfigManager.getInstance().getServerConfigs().isQiyuRobotFirst()) {
                // With robot-first on, a request not yet robot-first is flipped and returned as
                // processed; one already robot-first is reported as not processed.
                boolean needProcessRobotFirst = false;
                if (!requestStaffEntry.isRobotFirst()) {
                    requestStaffEntry.setRobotFirst(true);
                    needProcessRobotFirst = true;
                }
                if (needProcessRobotFirst) {
                    eventCallback.onProcessEventSuccess(requestStaffEntry);
                } else {
                    eventCallback.onNotPorcessEvent();
                }
            } else {
                // With robot-first off, human-only requests pass unchanged; any other request is
                // intercepted and reissued with requestStaff(true).
                if (requestStaffEntry.isHumanOnly()) {
                    eventCallback.onNotPorcessEvent();
                } else {
                    eventCallback.onInterceptEvent();
                    EventService.requestStaff(true);
                }
            }


        }
    }
}
