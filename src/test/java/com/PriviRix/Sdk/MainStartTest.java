/*
 * Checks the first start: Main becomes the current activity, init is reported to Unity only after
 * the player confirms the agreement screen, and the home screen follows. A second process start
 * keeps files and preferences, so init is reported again without a welcome screen in between.
 */
package com.PriviRix.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void initAsksForTheAgreementOnceAndThenReportsInit() {
        Main main = Unity.start();
        assertSame(main, Main.currentActivity);

        WelcomeActivity welcome = Unity.started(WelcomeActivity.class);
        assertNotNull(welcome);
        // Nothing reaches Unity before the confirmation, so the init report waits on the player.
        assertEquals(0, UnityPlayer.messages.size());
        welcome.findViewById(R.id.btn_confirm).performClick();
        assertEquals("{\"request\":1,\"result\":0}", Unity.message("{\"request\":1,"));

        assertNotNull(Unity.started(HomeActivity.class));
        Unity.start();
        assertEquals("{\"request\":1,\"result\":0}", Unity.message("{\"request\":1,"));
        assertNotNull(Unity.started(HomeActivity.class));
    }
}
