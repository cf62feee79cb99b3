/**
 * Stand-in for the one-click phone sign-in service's network probe: reads the SIM carrier and the
 * active network from the system, through the context given at initialisation.
 */
package com.ixrenix.jiyansdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkInfo {

    /**
     * Carrier of the SIM by its MCC-MNC. NOSIM when no SIM is readable, UNKNOW for other
     * carriers or before initialisation.
     */
    public static OperatorType getOperatorType() {
        Context context = ApplicationContext.context;
        if (context == null) {
            return OperatorType.UNKNOW;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (TextUtils.isEmpty(operator)) {
            return OperatorType.NOSIM;
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return OperatorType.CMCC;
            case "46001":
            case "46006":
            case "46009":
                return OperatorType.CUCC;
            case "46003":
            case "46005":
            case "46011":
                return OperatorType.CTCC;
            default:
                return OperatorType.UNKNOW;
        }
    }

    /**
     * UNKNOW when no network is connected or before initialisation.
     */
    @SuppressWarnings("deprecation")
    public static ActiveNetworkType getActiveNetworkType() {
        Context context = ApplicationContext.context;
        if (context == null) {
            return ActiveNetworkType.UNKNOW;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ActiveNetworkType.UNKNOW;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ActiveNetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ActiveNetworkType.CELLULAR;
            default:
                return ActiveNetworkType.OTHER;
        }
    }
}
