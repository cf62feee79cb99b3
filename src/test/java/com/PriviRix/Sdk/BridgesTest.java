/*
 * Checks the Unity bridge classes under Robolectric. Each test starts from an empty
 * UnityPlayer.messages list and a freshly created Main, so the bridges have an activity and a
 * handler. Messages are read back by prefix through sent, which polls until a match arrives. The
 * ad tests check both the content and the order of messages, and the Util tests first set system
 * state through shadows. The WeChat tests install WeChatApp and read what it received, and the
 * last test runs a real local HTTP server to see how HttpUtil handles an empty answer.
 */
package com.PriviRix.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.PriviRix.Sdk.wxapi.WXEntryActivity;
import com.privirix.android.channel.util.HttpUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import wechatapp.WeChatApp;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private Main main;

    @Before
    public void setUp() {
        // The message list is static, so it is cleared before each test; otherwise the count and
        // order checks would also see messages from earlier tests.
        UnityPlayer.messages.clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private static String sent(String method) {
        // A message reads as object, dot, method, space, argument, so for Ads.OnError this returns
        // just the JSON argument.
        String prefix = "Ads." + method + " ";
        String[] found = new String[1];
        Unity.waitFor(() -> {
            synchronized (UnityPlayer.messages) {
                // When several messages match, the last one wins, because the loop keeps
                // overwriting found[0].
                for (String m : UnityPlayer.messages)
                    if (m.startsWith(prefix))
                        found[0] = m.substring(prefix.length());
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void rewardVideoLoadsAndPlaysFromAnyThread() throws Exception {
        TTADSDK.Init("Ads", "子弹军团", "5001234");
        TTADSDK.Preload("945000001", 1, "金币", 100);
        assertEquals("945000001", sent("OnRewardVideoAdLoad"));
        assertEquals("945000001", sent("OnRewardVideoCached"));

        // Showing the ad from a non-UI thread and joining that thread checks that the call works
        // off the main thread; the results are still waited for through sent.
        Thread background = new Thread(() -> TTADSDK.ShowRewardVideoAd("945000001"));
        background.start();
        background.join();
        assertEquals("945000001", sent("OnAdClose"));
        JSONObject reward = new JSONObject(sent("OnRewardVerify"));
        assertEquals("true", reward.getString("rewardVerify"));
        assertEquals(100, reward.getInt("rewardAmount"));
        assertEquals("金币", reward.getString("rewardName"));
        // substring(4, ...) drops the four-character Ads. prefix and keeps the method name up to
        // the first space. For example, "Ads.OnAdShow 945000001" gives OnAdShow.
        assertEquals("[OnRewardVideoAdLoad, OnRewardVideoCached, OnAdShow, OnVideoComplete, OnRewardVerify, OnAdClose]",
                UnityPlayer.messages.stream().map(m -> m.substring(4, m.indexOf(' '))).toList().toString());
    }

    @Test
    public void rewardVideoErrorsAndUnloadedIds() throws Exception {
        TTADSDK.Init("Ads", "子弹军团", "5001234");
        // Showing an id that was never loaded and preloading an empty id must together produce
        // exactly one message, the OnError for the empty id; the show sends nothing.
        TTADSDK.ShowRewardVideoAd("never-loaded");
        TTADSDK.Preload("", 1, "金币", 100);
        JSONObject error = new JSONObject(sent("OnError"));
        assertEquals("", error.getString("codeId"));
        assertTrue(error.getInt("code") != 0);
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void deviceIdStaysAcrossCallsAndRestarts() {
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String id = Util.GetDeviceUUID();
        // The expected value is the name-based UUID of the ANDROID_ID bytes.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes(StandardCharsets.UTF_8)).toString(), id);
        assertEquals(id, Util.GetDeviceUUID());

        // Clearing Util.uuid drops the copy in memory. Getting the same id back under a different
        // ANDROID_ID shows the id was kept elsewhere across the restart.
        Util.uuid = null;
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        assertEquals(id, Util.GetDeviceUUID());
        Util.uuid = null;
    }

    @Test
    public void serialAndManifestValues() {
        // Build.SERIAL is final, so it is set by reflection. The value unknown must come back as
        // an empty string.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        assertEquals("", Util.GetUUid());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M123");
        assertEquals("R58M123", Util.GetUUid());

        // An absent meta-data key gives null, not an empty string.
        assertEquals("wx0000000000000000", Util.GetApplicationMetaData("wxappid"));
        assertNull(Util.GetApplicationMetaData("absent"));
        assertEquals("wx0000000000000000", Util.GetWxAppId());
    }

    @Test
    public void networkStateNamesTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo noWifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", Util.GetNetworkState());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals("WIFI", Util.GetNetworkState());
        // LTE is the active network while Wi-Fi is set as disconnected, so Wi-Fi must not win just
        // by being listed, and the LTE subtype must map to 4G.
        shadowOf(cm).setActiveNetworkInfo(lte);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, noWifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        assertEquals("4G", Util.GetNetworkState());
    }

    @Test
    public void vibrateAndInstallNewVersion() {
        // Only the duration is checked; the second argument is not read back.
        Util.Vibrate(200, 128);
        assertEquals(200, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        File apk = new File(main.getFilesDir(), "update.apk");
        // The APK file is never created. The test checks only the install intent: a content URI
        // from the app's file provider, the APK MIME type, and read permission granted on that
        // URI.
        assertTrue(Util.InstallNewVersion(apk));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(install.getData().toString().startsWith("content://com.PriviRix.BulletLegion.fileProvider/"));
        assertTrue(install.getData().toString().endsWith("/update.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void wechatEntryRegistersAndFinishesOnTheAuthReply() throws Exception {
        // Installs WeChatApp first; lastRequest later returns what the entry activity sent to it.
        WeChatApp.install();
        WXEntryActivity first = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Built with no reply, the entry activity stays open; it finishes only after WeChat
        // answers.
        assertFalse(first.isFinishing());
        WXEntryActivity.mContext.sendAuthRequest("snsapi_userinfo", "state-7");
        Activity reply = Unity.answeredByWechat();
        assertTrue(reply instanceof WXEntryActivity);
        assertTrue(reply.isFinishing());
        // The state sent with the request comes back in the stored request bundle under the SDK's
        // own key.
        assertEquals("state-7", WeChatApp.lastRequest().getString("_wxapi_sendauth_req_state"));
    }

    /**
     * Native graphics mode gives real bitmap encoding and decoding, so the thumbnail's pixel size
     * can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareToWechatSendsTheSquareThumbnail() throws Exception {
        WeChatApp.install();
        // The last argument is the thumbnail size, so the qc_logo drawable must arrive as a 48 by
        // 48 image.
        WXEntryActivity.ShareToWX(0, "https://www.gamesite.example/", "子弹军团", "一起来玩", "qc_logo", "drawable", 48);
        assertTrue(Unity.answeredByWechat() instanceof WXEntryActivity);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChatApp.lastRequest());
        assertEquals("子弹军团", req.message.title);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(48, thumb.getWidth());
        assertEquals(48, thumb.getHeight());

        // With crop on, a 200 by 120 bitmap must come out 120 by 120, the length of its shorter
        // side.
        byte[] cropped = WXEntryActivity.bmpToByteArray(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888), true);
        Bitmap square = BitmapFactory.decodeByteArray(cropped, 0, cropped.length);
        assertEquals(120, square.getWidth());
        assertEquals(120, square.getHeight());
    }

    @Test
    public void activityResultsReachTheGoogleBridges() {
        Intent request = new Intent(main, Main.class);
        // One result is expected to produce two onActivityResult log lines under the unity tag.
        main.startActivityForResult(request, 9001);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(2, ShadowLog.getLogsForTag("unity").stream()
                .filter(l -> l.msg.contains("onActivityResult")).count());
    }

    @Test
    public void httpAnswerWithoutABodyReportsItsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 makes the server send status 204 with no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        int[] status = {-1};
        try {
            HttpUtil.sendHttpRequest("http://localhost:" + server.getAddress().getPort() + "/", null, null,
                    HttpUtil.Method.GET, null, null, new HttpUtil.Callback() {
                        @Override
                        public void onSuccess(String s) {
                        }

                        @Override
                        public void onError(int errCode, String msg, Exception e) {
                            status[0] = errCode;
                        }
                    });
            // Only onError ends the wait, so if onSuccess were called instead, the wait would run
            // to its timeout and this assertion would fail.
            assertTrue(Unity.waitFor(() -> status[0] != -1));
        } finally {
            server.stop(0);
        }
        // A 204 with no body must be reported as an error that carries the status code, not as an
        // empty success.
        assertEquals(204, status[0]);
    }
}
