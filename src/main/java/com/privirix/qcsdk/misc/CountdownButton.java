/*
 * Ticks once a second on the main thread through a Runnable that posts itself again. It reads
 * mButton anew on every tick, so a button replaced after setContentView is picked up.
 */
package com.privirix.qcsdk.misc;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.util.Locale;

/**
 * Disables a button for a number of seconds, showing the seconds left on it, then enables it again
 * with the given text. The activity sets mButton again after every setContentView.
 */
public class CountdownButton {
    public Button mButton = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mSecondsLeft = 0;

    public void disable(final String text, int seconds) {
        mSecondsLeft = seconds;
        // Clears any countdown already running, so a second disable restarts from the new count
        // instead of running two timers.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no button set, the chain stops for good; setting mButton later does not
                // restart it.
                if (mButton == null)
                    return;
                if (mSecondsLeft <= 0) {
                    mButton.setText(text);
                    mButton.setEnabled(true);
                    return;
                }
                mButton.setEnabled(false);
                // For example, the text Send with 3 seconds shows Send(3), Send(2) and Send(1),
                // then plain Send enabled about three seconds after the start.
                mButton.setText(String.format(Locale.getDefault(), "%s(%d)", text, mSecondsLeft));
                --mSecondsLeft;
                mHandler.postDelayed(this, 1000);
            }
        });
    }
}
