/*
 * Asks the system for a cellular network with internet access and passes it to the caller's
 * Available callback, or passes a timeout JiYanException if none arrives within 5 seconds. The
 * network callback and the timer task race under lockTag: whichever takes the lock first cancels
 * and clears the static timer. The timer also clears isAvailable, so a late onAvailable only
 * unregisters. Either path ends by unregistering the network callback. These fields are static, so
 * overlapping calls share them.
 */
package com.ixrenix.jiyansdk.unicom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.JiYanException;

import java.util.Timer;
import java.util.TimerTask;

public class CellularTransport {
    private static Timer timer;
    private static volatile Boolean isAvailable = true;
    private static final Object lockTag = new Object();

    public static void transport(final Available av) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Resets the flag that a previous timeout left false, which would otherwise make this
            // call drop its network.
            isAvailable = true;
            final ConnectivityManager connectivityManager = (ConnectivityManager)
                    ApplicationContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            NetworkRequest request = builder.build();
            final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    synchronized (lockTag) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // The timer has already reported the timeout, so the network is released
                        // without calling the caller.
                        if (!isAvailable) {
                            connectivityManager.unregisterNetworkCallback(this);
                            return;
                        }
                    }
                    // Called outside the lock, so the caller's code never runs while lockTag is
                    // held.
                    av.go(network, null);

                    connectivityManager.unregisterNetworkCallback(this);
                }
            };

            // The timer is set before the request, so a network that is already up and answers at
            // once finds it and cancels it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lockTag) {
                        // A null timer means onAvailable already took the network, so no timeout
                        // is reported.
                        if (timer == null) {
                            return;
                        }
                        isAvailable = false;
                        timer.cancel();
                        timer = null;

                        connectivityManager.unregisterNetworkCallback(callback);
                    }
                    JiYanException exception = new JiYanException("99999", "指定网络切换超时", "指定网络切换超时");
                    av.go(null, exception);
                }
            }, 5000);
            connectivityManager.requestNetwork(request, callback);
        } else {
            // Before API 21 there is no network request; the caller gets neither a network nor an
            // error.
            av.go(null, null);
        }
    }

    public interface Available {
        void go(Network network, JiYanException e);
    }
}
