/**
 * Stand-in for the one-click phone sign-in service. The carrier check is real (SIM and active
 * network from the system); the login page is not drawn, it is only marked open, and the user's
 * taps on it are played by the public click methods, meant for tests and examples. A sign-in
 * yields a fresh random token for the SIM's phone number; phoneForToken plays the carrier's
 * gateway that the game's server asks for that number.
 */
package com.ixrenix.jiyansdk;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.ui.LoginActivityCallback;
import com.ixrenix.jiyansdk.utils.ActiveNetworkType;
import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthHelper {

    /** Not initialised. */
    static final String CODE_NOT_INIT = "10000";
    /** No active network. */
    static final String CODE_NO_NETWORK = "10002";
    /** No SIM, or a carrier without one-click sign-in. */
    static final String CODE_NO_SIM = "10006";

    private static LoginActivityCallback sCallback;
    private static boolean sLoginActivityShowing;
    private static final Map<String, String> sPhoneByToken = new HashMap<String, String>();

    /**
     * Answers handler(null, null) when the SIM belongs to a supported carrier, or an error.
     */
    public static void initJiYanSDK(Context context, CompletionCallback callback) {
        Context appContext = context.getApplicationContext();
        ApplicationContext.context = appContext != null ? appContext : context;
        JiYanException e = carrierError();
        if (callback != null) {
            callback.handler(null, e);
        }
    }

    /**
     * Opens the login page, or answers aExceptionOccurred when not initialised, without a usable
     * carrier or without a network. extra is accepted and unused; callers pass null.
     */
    public static void startLoginActivity(Activity activity, Object extra, LoginActivityCallback callback) {
        JiYanException e = ApplicationContext.context == null
                ? new JiYanException(CODE_NOT_INIT, "not initialised", "initJiYanSDK was not called")
                : environmentError();
        synchronized (AuthHelper.class) {
            sCallback = callback;
            sLoginActivityShowing = e == null;
        }
        if (e != null && callback != null) {
            callback.aExceptionOccurred(e);
        }
    }

    public static synchronized void closeLoginActivity() {
        sLoginActivityShowing = false;
    }

    public static synchronized boolean isLoginActivityShowing() {
        return sLoginActivityShowing;
    }

    /**
     * Plays the user's one-click confirm. Returns false when no login page is open. Answers
     * oneClickLoginCompletion with a new token, or aExceptionOccurred if the carrier or network
     * went away meanwhile; then closes the page unless CustomUIConfig.manualCloseVC is set.
     */
    public static boolean clickLoginButton() {
        LoginActivityCallback callback = showingCallback();
        if (callback == null) {
            return false;
        }
        JiYanException e = environmentError();
        if (e != null) {
            callback.aExceptionOccurred(e);
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            TelephonyManager tm = (TelephonyManager) ApplicationContext.context.getSystemService(Context.TELEPHONY_SERVICE);
            synchronized (AuthHelper.class) {
                sPhoneByToken.put(token, tm.getLine1Number());
            }
            callback.oneClickLoginCompletion(token);
        }
        if (!CustomUIConfig.manualCloseVC) {
            closeLoginActivity();
        }
        return true;
    }

    /**
     * Plays the user's tap on the page's close button. Returns false when no login page is open.
     * Answers clickedCloseButton; the page stays open under CustomUIConfig.manualCloseVC until
     * closeLoginActivity.
     */
    public static boolean clickCloseButton() {
        LoginActivityCallback callback = showingCallback();
        if (callback == null) {
            return false;
        }
        callback.clickedCloseButton();
        if (!CustomUIConfig.manualCloseVC) {
            closeLoginActivity();
        }
        return true;
    }

    /**
     * The phone number a token was issued for; each token answers once, unknown ones get null.
     */
    public static synchronized String phoneForToken(String token) {
        return sPhoneByToken.remove(token);
    }

    private static synchronized LoginActivityCallback showingCallback() {
        return sLoginActivityShowing ? sCallback : null;
    }

    private static JiYanException carrierError() {
        OperatorType type = NetworkInfo.getOperatorType();
        if (type == OperatorType.NOSIM) {
            return new JiYanException(CODE_NO_SIM, "no SIM card", "no SIM card found");
        }
        if (type == OperatorType.UNKNOW) {
            return new JiYanException(CODE_NO_SIM, "carrier not supported",
                    "the SIM's carrier offers no one-click sign-in");
        }
        return null;
    }

    private static JiYanException environmentError() {
        JiYanException e = carrierError();
        if (e == null && NetworkInfo.getActiveNetworkType() == ActiveNetworkType.UNKNOW) {
            e = new JiYanException(CODE_NO_NETWORK, "no network", "no active network connection");
        }
        return e;
    }
}
