/*
 * Exercises the user center and the screens around it under Robolectric. Each test logs in itself,
 * as a guest or a phone account, and opens UserCenterActivity through QCPlatform. Grid cells are
 * reached by resource names built from row and column, such as icon_r0c1 or text_r1c0, which click
 * and label resolve at run time. Other tests cover the customer-service chat through Unicorn and
 * EventService, the results of the message and loading dialogs, and QCAccountManager's cache
 * clearing, checked against AccountServer's guest count. setUp resets AccountServer and the
 * recorded EventService outcomes, so no test sees another's state.
 */
package com.privirix.qcsdk;

import static com.PriviRix.Sdk.Unity.loginScreen;
import static com.PriviRix.Sdk.Unity.loginToken;
import static com.PriviRix.Sdk.Unity.pwdLogin;
import static com.PriviRix.Sdk.Unity.started;
import static com.PriviRix.Sdk.Unity.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.Unity;
import com.privirix.qcsdk.activity.BindSelectActivity;
import com.privirix.qcsdk.activity.DialogActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.privirix.qcsdk.util.ActivityUtil;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.event.EventService;
import com.unity3d.player.UnityPlayer;

import accountserver.AccountServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "secret123";

    @Before
    public void setUp() {
        AccountServer.reset();
        // Age 30 is what the chat later reports as 已满18岁. Unlike the age-0 account, it needs no
        // real-name screen after login.
        AccountServer.addAccount(PHONE, PASSWORD, 30);
        // The chat tests compare the whole outcome list, so outcomes recorded earlier are cleared
        // first.
        EventService.clearOutcomes();
    }

    private static void pwdLoginFromStart() throws Exception {
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        loginToken();
    }

    private static UserCenterActivity userCenter() {
        QCPlatform.getInstance().openUserCenter(Main.currentActivity);
        return started(UserCenterActivity.class);
    }

    private static void click(Activity screen, String icon) {
        // The id is looked up by name so a cell like icon_r1c0 can be built from a string.
        // performClick runs the cell's listener at once.
        screen.findViewById(screen.getResources().getIdentifier(icon, "id", screen.getPackageName())).performClick();
    }

    private static String label(Activity screen, String cell) {
        // A cell's label view has the id text_ followed by the cell name, as in text_r0c2.
        return text(screen, screen.getResources().getIdentifier("text_" + cell, "id", screen.getPackageName()));
    }

    private static boolean shows(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, and
        // starting at the decor view covers the whole window.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The value customer service was given under key for the current account. */
    private static String serviceInfo(String key) throws Exception {
        // The data is an array of key/value objects. The first matching key wins, and null means
        // the key was never sent.
        JSONArray data = new JSONArray(Unicorn.getUserInfo().data);
        for (int i = 0; i < data.length(); i++) {
            if (key.equals(data.getJSONObject(i).getString("key")))
                return data.getJSONObject(i).getString("value");
        }
        return null;
    }

    @Test
    public void guestGridOpensEachJob() throws Exception {
        // Set before start, since the configs are served at init. The gift cell later shows this
        // text in a DialogActivity.
        AccountServer.setConfig("wx_follow_tip", "关注公众号领取礼包");
        Unity.startAgreed().findViewById(R.id.btnGuestLogin).performClick();
        loginToken();
        UserCenterActivity screen = userCenter();
        assertEquals(Arrays.asList("绑定账号", "联系客服", "玩家群", "游戏礼包", "退出登录"), Arrays.asList(
                label(screen, "r0c0"), label(screen, "r0c1"), label(screen, "r0c2"), label(screen, "r1c0"), label(screen, "r1c1")));
        // A guest has five cells: three in row 0 and two in row 1. The unused last slot of row 1
        // is INVISIBLE and keeps its space, while row 0's fourth column is GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.item_r1c2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.item_r0c3).getVisibility());
        assertFalse(shows(screen, "修改密码"));

        click(screen, "icon_r0c0");
        assertNotNull(started(BindSelectActivity.class));
        click(screen, "icon_r0c1");
        // The service cell opens the chat with this screen as its context and reports the account
        // as a guest.
        assertEquals(screen, Unicorn.getSessionContext());
        assertEquals("YES", serviceInfo("isGuest"));
        click(screen, "icon_r0c2");
        Intent qq = Unity.nextIntent();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        // AccountServer builds the group URL from the game_id parameter, so game id 1001 gives
        // join?game_id=1001.
        assertEquals("https://qun.gamesite.example/join?game_id=1001", qq.getDataString());
        click(screen, "icon_r1c0");
        assertEquals("关注公众号领取礼包", text(started(DialogActivity.class), R.id.msg_detail));
        click(screen, "icon_r1c1");
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));
    }

    @Test
    public void secondRowShowsAgainWhenTheGridGrows() throws Exception {
        Unity.startAgreed().findViewById(R.id.btnGuestLogin).performClick();
        loginToken();
        // qq_switch "0" drops the player-group cell, leaving a guest four cells, and row 1 is
        // GONE.
        QCConfigManager.getGameSettingsInst().load("{\"qq_switch\":\"0\"}");
        ActivityController<UserCenterActivity> center = Robolectric.buildActivity(UserCenterActivity.class).setup();
        assertEquals(View.GONE, center.get().findViewById(R.id.row1).getVisibility());

        QCConfigManager.getGameSettingsInst().load("{\"qq_switch\":\"1\"}");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(center.get(), UserCenterActivity.class);
        // The ActivityManager shadow is given one task topped by this screen before
        // pause().resume(). With qq_switch now "1", the fifth cell, logout, returns at row 1
        // column 0.
        shadowOf((ActivityManager) center.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        center.pause().resume();
        assertEquals(View.VISIBLE, center.get().findViewById(R.id.row1).getVisibility());
        assertEquals("退出登录", label(center.get(), "r1c0"));
    }

    @Test
    public void normalAccountWithoutRealNameGetsPasswordAndRealNameButtons() throws Exception {
        AccountServer.addAccount("13800000002", PASSWORD, 0);
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), "13800000002", PASSWORD);
        // Age 0 means not real-named, so the password login opens RealNameActivity; loginToken is
        // not called here.
        assertNotNull(started(RealNameActivity.class));
        QCConfigManager.getGameSettingsInst().load("{\"qq_switch\":\"0\"}");
        UserCenterActivity screen = userCenter();
        assertFalse(shows(screen, "玩家群"));
        assertEquals("13800000002", text(screen, R.id.curr_acct));
        // A phone account gets change-password and real-name as its first two cells.
        assertEquals("修改密码", label(screen, "r0c0"));
        assertEquals("实名认证", label(screen, "r0c1"));
        click(screen, "icon_r0c1");
        assertNotNull(started(RealNameActivity.class));
    }

    @Test
    public void serviceChatCarriesTheAccountAndReportsUnreadMessages() throws Exception {
        pwdLoginFromStart();
        QCPlatformEx.getInstance().openServiceChat(Main.currentActivity);
        // The chat source carries game id 1001 as GameID_1001.
        assertEquals("GameID_1001", Unicorn.getLastSource().custom);
        assertEquals("已满18岁", serviceInfo("isAdult"));
        assertEquals("NO", serviceInfo("isGuest"));
        // Two outcomes, INTERCEPTED then NOT_PROCESSED, and a human-only entry follow from
        // qiyu_robot_first being false in AccountServer's default configs.
        assertEquals(Arrays.asList(EventService.INTERCEPTED, EventService.NOT_PROCESSED), EventService.getOutcomes());
        assertTrue(EventService.getLastEntry().isHumanOnly());

        Unicorn.setUnreadCount(3);
        // The unread count reaches Unity as request 22, whose extra is an escaped JSON string
        // holding category 1 and count 3.
        assertEquals("{\"request\":22,\"result\":0,\"extra\":\"{\\\"category\\\":1,\\\"count\\\":3}\"}",
                Unity.message("{\"request\":22,"));
    }

    @Test
    public void robotFirstServerSettingGoesToTheRobot() throws Exception {
        // Both settings must precede login because the configs are fetched at init. Robot id 7
        // then reaches the chat source, and only one NOT_PROCESSED outcome is recorded.
        AccountServer.setConfig("qiyu_robot_first", true);
        AccountServer.setConfig("qiyu_robot_id", 7);
        pwdLoginFromStart();
        QCPlatformEx.getInstance().openServiceChat(Main.currentActivity);
        assertEquals(7, Unicorn.getLastSource().robotId);
        assertEquals(Arrays.asList(EventService.NOT_PROCESSED), EventService.getOutcomes());
        assertTrue(EventService.getLastEntry().isRobotFirst());
    }

    @Test
    public void dialogsReturnTheirResults() {
        Main main = Unity.start();
        ActivityUtil.showDialog(main, "标题", "内容", "好的", 100);
        DialogActivity message = started(DialogActivity.class);
        assertEquals("内容", text(message, R.id.msg_detail));
        assertEquals("好的", text(message, R.id.btn_confirm));
        // Confirming finishes with RESULT_OK and mode ModeMsg in the result intent.
        message.onClickConfirmButton(null);
        assertEquals(Activity.RESULT_OK, shadowOf(message).getResultCode());
        assertEquals(DialogActivity.ModeMsg, shadowOf(message).getResultIntent().getIntExtra("mode", -1));

        ActivityUtil.showLoadingDialog(main, "加载中", null);
        DialogActivity loading = started(DialogActivity.class);
        // The loading variant hides the message area and labels its button with the close string.
        assertEquals(View.GONE, loading.findViewById(R.id.msg_layout).getVisibility());
        assertEquals(loading.getString(R.string.qc_btn_close), text(loading, R.id.btn_confirm));
        ImageView gif = loading.findViewById(R.id.loading_gif);
        // The drawable may not be set right after start, so waitFor polls for it.
        assertTrue(Unity.waitFor(() -> gif.getDrawable() != null));
        loading.onClickCloseButton(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loading).getResultCode());
        assertEquals(DialogActivity.ModeLoading, shadowOf(loading).getResultIntent().getIntExtra("mode", -1));
    }

    @Test
    public void managerCallsOpenTheServicePageAndClearCachedAccounts() throws Exception {
        pwdLoginFromStart();
        QCAccountManager.getInstance().manualService();
        assertEquals(SdkConst.URL_SERVICE, Unity.nextIntent().getDataString());

        QCAccountManager.getInstance().clearCachedLoginAccountList();
        // The cached list stays empty even after the normal account is cleared and Main restarts
        // at the home screen.
        assertEquals(0, QCAccountManager.getInstance().getCacheAccountListSize());
        QCAccountManager.getInstance().clearCachedNormalAccount();
        Unity.start();
        assertNotNull(started(HomeActivity.class));
        assertEquals(0, QCAccountManager.getInstance().getCacheAccountListSize());

        UnityPlayer.messages.clear();
        QCPlatform.getInstance().login(null);
        started(HomeActivity.class).findViewById(R.id.btnGuestLogin).performClick();
        loginToken();
        QCPlatform.getInstance().logout();
        // Clearing the cached guest makes the next guest login create a new one. createGuest
        // counts each guest, so a count of 2 shows the first was not reused.
        QCAccountManager.getInstance().clearCachedGuestAccount();
        UnityPlayer.messages.clear();
        QCPlatform.getInstance().login(null);
        started(HomeActivity.class).findViewById(R.id.btnGuestLogin).performClick();
        loginToken();
        assertEquals(2, AccountServer.guestCount());
    }
}
