package com.PriviRix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.QCSDK;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part and no more: starts Main under Robolectric, calls the bridges as the game's
 * C# does, and lets the Unity stand-in print every UnitySendMessage it receives. Not a test; run
 * it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(Main.class).setup();

        QCSDK.Init("QCSDK", "OnQCSDKCallback");
        // On a first start the SDK asks for the agreement: the player confirms it.
        Intent next = nextStartedActivity();
        if (next != null && WelcomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            welcome.findViewById(R.id.btn_confirm).performClick();
        }
        long end = System.currentTimeMillis() + 10000;
        while (UnityPlayer.messages.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static Intent nextStartedActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(10);
        }
        return intent;
    }
}
