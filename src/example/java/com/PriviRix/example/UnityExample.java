/*
 * Drives the SDK as the game would, in one Robolectric run: it starts AccountServer and the Main
 * activity, calls the QCSDK and TTADSDK bridges, and plays the two taps the player would make.
 * Each step waits by idling the main looper and polling, either for the next activity the
 * application started or for UnityPlayer.messages to reach a given size. Both waits give up
 * silently after ten seconds, so a stalled step shows up as missing output rather than as an
 * exception.
 */
package com.PriviRix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.QCSDK;
import com.PriviRix.Sdk.TTADSDK;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.unity3d.player.UnityPlayer;

import accountserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part and no more: starts Main under Robolectric, calls the bridges as the game's
 * C# does, and lets the Unity stand-in print every UnitySendMessage it receives. The player's
 * taps (agreement, guest login) are played too; the account server stand-in answers. Not a test;
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        AccountServer.start();
        // Main has to exist before any bridge call, because its onCreate fills the currentActivity
        // and mHandler fields that the bridges use.
        Robolectric.buildActivity(Main.class).setup();

        QCSDK.Init("QCSDK", "OnQCSDKCallback");
        // On a first start the SDK asks for the agreement: the player confirms it.
        Intent welcome = nextStartedActivity();
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get()
                .findViewById(R.id.btn_confirm).performClick();
        // The game settings ask for login after init: the player logs in as a guest.
        Intent home = nextStartedActivity();
        Robolectric.buildActivity(HomeActivity.class, home).setup().get()
                .findViewById(R.id.btnGuestLogin).performClick();
        // The counts are running totals of messages since the start, not counts per step: two
        // after login, four after the preload, eight after the video.
        waitForMessages(2);

        // A reward video, as the game loads and shows one.
        TTADSDK.Init("TTAD", "BulletLegion", "5001234");
        TTADSDK.Preload("945000001", 1, "金币", 100);
        waitForMessages(4);
        TTADSDK.ShowRewardVideoAd("945000001");
        waitForMessages(8);
    }

    private static void waitForMessages(int count) throws InterruptedException {
        // When the deadline passes, this returns without any error, so the caller gets no sign of
        // how many messages actually arrived.
        long end = System.currentTimeMillis() + 10000;
        while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, so that callbacks posted there can deliver
            // their messages while this thread polls.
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
        // This is null when no activity was started within the ten seconds.
        return intent;
    }
}
