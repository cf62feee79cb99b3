/*
 * The single receiver for all SDK results, each one identified by a function id and a result code.
 */
package com.privirix.qcsdk.misc;

/**
 * Receives every SDK result: the function id, the result code and an optional JSON extra (see
 * SDKPubConst).
 */
public interface QCSDKCallback {
    void callback(int request, int result, String extra);
}
