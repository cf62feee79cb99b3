/*
 * Stores itself and a main-looper Handler in static fields when it is created, so the bridge
 * classes can reach the running activity and post work to the UI thread. It also forwards every
 * activity result to both Google bridges.
 */
package com.PriviRix.Sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: the Unity player, which the bridges of this package reach through
 * currentActivity and mHandler.
 */
public class Main extends UnityPlayerActivity {
    public static Activity currentActivity;
    public static Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both bridges in this order, whatever its request code.
        GoogleAuth.onActivityResult(requestCode, resultCode, data);
        GoogleIAB.onActivityResult(requestCode, resultCode, data);
    }
}
