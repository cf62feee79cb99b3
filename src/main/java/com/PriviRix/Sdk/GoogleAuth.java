/*
 * Stub activity-result handler that only writes a debug line under the "unity" log tag and ignores
 * its arguments.
 */
package com.PriviRix.Sdk;

import android.content.Intent;
import android.util.Log;

public class GoogleAuth {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("unity", "GoogleAuth onActivityResult??");
    }
}
