/*
 * Forwards events from the QCPlatform SDK to a Unity object. Init records the receiving object and
 * method names, builds one callback, and starts the SDK with Main.currentActivity. The callback
 * reads the stored names each time it fires, so calling Init again redirects later events.
 */
package com.PriviRix.Sdk;

import android.util.Log;

import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class QCSDK {
    static String TAG = "UnityQCSDK";
    static String mUnityObjectName;
    static String mCallbackMethonName;

    static QCSDKCallback mCallback;

    public static void Init(String unityObjectName, String callbackMethonName)
    {
        mUnityObjectName = unityObjectName;
        mCallbackMethonName = callbackMethonName;

        mCallback = new QCSDKCallback(){

            @Override
            public void callback(int request, int result, String extra) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("request", request);
                    json.put("result", result);
                    json.put("extra", extra);

                    // Unity receives one JSON string, e.g. {"request":1,"result":0,"extra":"x"};
                    // if building it throws, the event is only logged and nothing is sent.
                    UnityPlayer.UnitySendMessage(mUnityObjectName, mCallbackMethonName, json.toString());
                }
                catch (JSONException ex)
                {
                    Log.e(TAG, ex.toString());
                }
            }};

        QCPlatform.initSDK(Main.currentActivity, null, mCallback);
    }
}
