package com.PriviRix.Sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers that play Unity's and the Android system's part: start Main, wait for the SDK's
 * background work, and build the activities it starts.
 */
public final class Unity {
    public static final String OBJECT = "QCSDK";
    public static final String METHOD = "OnQCSDKCallback";

    private Unity() {
    }

    /** Launches Main and calls QCSDK.Init as C# does; clears earlier messages. */
    public static Main start() {
        UnityPlayer.messages.clear();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        QCSDK.Init(OBJECT, METHOD);
        return main;
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** The message the SDK's callback sent to Unity that starts with the given JSON prefix. */
    public static String message(String jsonPrefix) {
        String prefix = OBJECT + "." + METHOD + " " + jsonPrefix;
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages)
                    if (m.startsWith(prefix))
                        found[0] = m.substring(prefix.length() - jsonPrefix.length());
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next activity the app started, built and resumed; null when none of that class came. */
    public static <T extends Activity> T started(Class<T> cls) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (next[0] == null || !cls.getName().equals(next[0].getComponent().getClassName()))
            return null;
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }
}
