/**
 * Stand-in for the payment service's pay task. No payment UI exists and no money moves: every
 * payment ends as if the user cancelled it ("6001"), unless a test has set the outcome of the
 * next payment with setNextResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String STATUS_CANCELLED = "6001";
    private static final String STATUS_FAILED = "4000";

    private static String sNextResultStatus;

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * Makes exactly the next payV2 call (on any PayTask) answer with this resultStatus.
     */
    public static synchronized void setNextResultStatus(String status) {
        sNextResultStatus = status;
    }

    private static synchronized String takeNextResultStatus() {
        String status = sNextResultStatus;
        sNextResultStatus = null;
        return status;
    }

    /**
     * An empty order or a missing activity cannot be paid and fails with "4000".
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Returns at once without drawing anything, whereas the payment service's own payV2 blocks
        // the calling thread until its payment page closes and so is kept off the main thread
        // there.
        String status = takeNextResultStatus();
        if (TextUtils.isEmpty(orderInfo) || mActivity == null) {
            status = STATUS_FAILED;
        } else if (status == null) {
            status = STATUS_CANCELLED;
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("memo", memoOf(status));
        result.put("result", "");
        return result;
    }

    private static String memoOf(String status) {
        if ("9000".equals(status)) {
            return "payment succeeded";
        } else if ("8000".equals(status)) {
            return "payment is being processed";
        } else if (STATUS_FAILED.equals(status)) {
            return "payment failed";
        } else if (STATUS_CANCELLED.equals(status)) {
            return "payment cancelled by user";
        } else if ("6002".equals(status)) {
            return "network error";
        }
        return "";
    }
}
