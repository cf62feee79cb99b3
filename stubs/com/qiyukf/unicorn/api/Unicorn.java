/**
 * Stand-in for the customer-service chat's entry point. There is no chat server: it keeps the
 * start-up options, the signed-in user, the unread count and the session last opened, and runs
 * the app's staff-request handler when a session opens. The public set/get methods below the
 * service's own API exist for tests and examples.
 */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.text.TextUtils;

import com.qiyukf.unicorn.api.event.EventService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Unicorn {

    private static final List<UnreadCountChangeListener> sListeners =
            new CopyOnWriteArrayList<UnreadCountChangeListener>();

    private static volatile String sAppKey;
    private static volatile YSFOptions sOptions;
    private static volatile YSFUserInfo sUserInfo;
    private static int sUnreadCount;
    private static volatile ConsultSource sLastSource;
    private static volatile Context sSessionContext;

    /**
     * Fails without a context or app key. Missing options are replaced by defaults.
     */
    public static boolean init(Context context, String appKey, YSFOptions options,
                               UnicornImageLoader imageLoader) {
        if (context == null || TextUtils.isEmpty(appKey)) {
            return false;
        }
        // The image loader is not kept here, while the chat service loads the chat's images
        // through the loader it is given.
        sOptions = options != null ? options : new YSFOptions();
        sAppKey = appKey;
        return true;
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (listener == null) {
            return;
        }
        if (add) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        } else {
            sListeners.remove(listener);
        }
    }

    /**
     * Refused before init. A null user signs the current user out of the chat.
     */
    public static boolean setUserInfo(YSFUserInfo userInfo) {
        if (sAppKey == null) {
            return false;
        }
        sUserInfo = userInfo;
        return true;
    }

    /**
     * Opens a chat session (ignored before init or without a context) and, as entering the chat
     * asks for staff, runs the staff request for it.
     */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        if (sAppKey == null || context == null) {
            return;
        }
        // No screen is started here, unlike the chat service's own openServiceActivity, which
        // shows the chat page; only the source and the context are kept for getLastSource and
        // getSessionContext.
        sLastSource = source;
        sSessionContext = context;
        EventService.requestStaff(false);
    }

    public static synchronized int getUnreadCount() {
        return sUnreadCount;
    }

    /**
     * Signs the user out: user info, open session and unread count are dropped.
     */
    public static void logout() {
        sUserInfo = null;
        sSessionContext = null;
        setUnreadCount(0);
    }

    /**
     * Drops the locally cached messages, so nothing stays unread.
     */
    public static void clearCache() {
        setUnreadCount(0);
    }

    /**
     * Plays the arrival (or reading) of messages: listeners hear about every real change.
     */
    public static void setUnreadCount(int count) {
        synchronized (Unicorn.class) {
            if (sUnreadCount == count) {
                return;
            }
            sUnreadCount = count;
        }
        for (UnreadCountChangeListener listener : sListeners) {
            listener.onUnreadCountChange(count);
        }
    }

    public static YSFOptions getOptions() {
        return sOptions;
    }

    public static YSFUserInfo getUserInfo() {
        return sUserInfo;
    }

    public static ConsultSource getLastSource() {
        return sLastSource;
    }

    /**
     * The context of the open chat session, or null when none is open.
     */
    public static Context getSessionContext() {
        return sSessionContext;
    }
}
