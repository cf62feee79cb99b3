/*
 * Drives the pay screen end to end under Robolectric. Each test logs in with a phone account,
 * opens PayActivity through QCPlatform.pay, presses one button, and then checks two things: the
 * request-4 message sent to Unity and the orders AccountServer recorded. A result of 0 means paid,
 * -1 means unpaid or cancelled with status "2", and -2 means failed with status "0". PayTask and
 * WeChatApp are told in advance how the payment ends. AccountServer is stopped, or its tokens are
 * expired, to reach the failure paths.
 */
package com.privirix.qcsdk;

import static com.PriviRix.Sdk.Unity.loginScreen;
import static com.PriviRix.Sdk.Unity.loginToken;
import static com.PriviRix.Sdk.Unity.pwdLogin;
import static com.PriviRix.Sdk.Unity.started;
import static com.PriviRix.Sdk.Unity.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.Unity;
import com.alipay.sdk.app.PayTask;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.plugin.wechat.wxapi.WXPayEntryActivity;
import com.unity3d.player.UnityPlayer;

import accountserver.AccountServer;
import wechatapp.WeChatApp;

import java.util.Currency;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "secret123";
    private static final String PARAMS = "{\"account\":\"" + PHONE + "\",\"roleId\":\"r1\",\"productId\":\"gem60\","
            + "\"productDesc\":\"60颗宝石\",\"gameOrderId\":\"g-1001\",\"notifyUrl\":\"https://game.example/notify\","
            + "\"price\":\"6.00\",\"extra\":\"server-3\"}";

    @Before
    public void setUp() throws Exception {
        AccountServer.reset();
        // Age 30 marks the account as real-named and adult, so the password login completes
        // without a real-name step.
        AccountServer.addAccount(PHONE, PASSWORD, 30);
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        loginToken();
        // Login leaves its own messages with Unity; clearing them means payResult can only match a
        // message sent by the pay flow under test.
        UnityPlayer.messages.clear();
    }

    /**
     * Opens the pay screen from Main.currentActivity and returns the PayActivity that call
     * started.
     */
    private static PayActivity payScreen(String params) {
        QCPlatform.getInstance().pay(Main.currentActivity, params);
        return started(PayActivity.class);
    }

    /**
     * The message is picked by its leading text: request 4 followed by a result such as "0," or
     * "-1,". Its extra field holds the pay details as a JSON string, so it is parsed a second
     * time.
     */
    private static JSONObject payResult(String prefix) throws Exception {
        String message = Unity.message("{\"request\":4,\"result\":" + prefix);
        assertNotNull(message);
        return new JSONObject(new JSONObject(message).getString("extra"));
    }

    @Test
    public void payScreenShowsTheGoodsAndRefusesIncompleteParams() {
        PayActivity screen = payScreen(PARAMS);
        assertEquals("6.00", text(screen, R.id.price));
        // The expected symbol comes from the JDK rather than a literal, since Currency.getSymbol
        // depends on the default locale.
        assertEquals(Currency.getInstance("CNY").getSymbol(), text(screen, R.id.currency_symbol));
        assertEquals("60颗宝石", text(screen, R.id.goods_name));

        PayActivity incomplete = payScreen(PARAMS.replace("\"price\"", "\"cost\""));
        incomplete.onClickAliayButton(null);
        assertTrue(Unity.toastShown(incomplete.getString(R.string.qc_pay_param_error)));
        // AccountServer stores an order only for a precharge that carries all five required
        // fields, so an empty list shows no complete precharge was made.
        assertTrue(AccountServer.orders().isEmpty());
    }

    @Test
    public void alipayIsUnpaidUnlessTheTestPays() throws Exception {
        payScreen(PARAMS).onClickAliayButton(null);
        // With no PayTask result preset, Alipay ends unpaid: result -1 and status "2". The order
        // made at precharge is still kept, with the game order id stored as trade_no.
        assertEquals("2", payResult("-1,").getString("status"));
        assertEquals("g-1001", AccountServer.orders().get(0).getString("trade_no"));

        // Setting the next result status to "9000" turns the same flow into result 0. The paid
        // extra then echoes channel, productId, gameOrderId and extra from PARAMS.
        PayTask.setNextResultStatus("9000");
        payScreen(PARAMS).onClickAliayButton(null);
        JSONObject paid = payResult("0,");
        assertEquals("alipay", paid.getString("channel"));
        assertEquals("gem60", paid.getString("productId"));
        assertEquals("g-1001", paid.getString("gameOrderId"));
        assertEquals("server-3", paid.getString("extra"));
    }

    /** WeChat Pay from the pay screen, answered by the WeChat app stand-in. */
    private static Activity payByWechat() throws Exception {
        WeChatApp.install();
        payScreen(PARAMS).onClickWxpayButton(null);
        return Unity.answeredByWechat();
    }

    @Test
    public void wechatPayIsUnpaidByDefault() throws Exception {
        // WeChat answers through WXPayEntryActivity, and when left at its default it reports
        // result -1 on channel wxpay.
        assertTrue(payByWechat() instanceof WXPayEntryActivity);
        assertEquals("wxpay", payResult("-1,").getString("channel"));
    }

    @Test
    public void wechatPayPaid() throws Exception {
        // payNextOrder must come first, because payByWechat runs the whole round trip in one call.
        WeChatApp.payNextOrder();
        payByWechat();
        JSONObject paid = payResult("0,");
        assertEquals("wxpay", paid.getString("channel"));
        assertEquals("g-1001", paid.getString("gameOrderId"));
    }

    @Test
    public void wechatPayWithoutWechatShowsTheToastAndFails() throws Exception {
        PayActivity screen = payScreen(PARAMS);
        screen.onClickWxpayButton(null);
        assertTrue(Unity.toastShown(screen.getString(R.string.qc_wechat_not_install)));
        // With WeChat not installed, the screen shows the not-installed toast and reports result
        // -2 with status "0", and no order is stored.
        assertEquals("0", payResult("-2,").getString("status"));
        assertTrue(AccountServer.orders().isEmpty());

        // A WeChat without the pay entry refuses the request.
        UnityPlayer.messages.clear();
        WeChatApp.install();
        // Removing the pay entry class name from WeChat's package metadata leaves WeChat installed
        // but refusing the request. This time the precharge has already run, hence exactly one
        // order alongside the failure.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(WeChatApp.PACKAGE)
                .applicationInfo.metaData.remove("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME");
        payScreen(PARAMS).onClickWxpayButton(null);
        assertEquals("0", payResult("-2,").getString("status"));
        assertEquals(1, AccountServer.orders().size());
    }

    @Test
    public void backingOutReportsCancelled() throws Exception {
        payScreen(PARAMS).onClickBackButton(null);
        JSONObject cancelled = payResult("-1,");
        assertEquals("2", cancelled.getString("status"));
        assertEquals("gem60", cancelled.getString("productId"));
    }

    @Test
    public void failedPrechargesReportFailure() throws Exception {
        // Expired tokens make AccountServer answer the precharge with 401 and the message
        // 登录已失效，请重新登录, which is the toast asserted below.
        AccountServer.expireTokens();
        payScreen(PARAMS).onClickAliayButton(null);
        assertEquals("0", payResult("-2,").getString("status"));
        assertTrue(Unity.toastShown("登录已失效，请重新登录"));

        UnityPlayer.messages.clear();
        // With the server stopped, the precharge gets no answer, and the screen reports it with
        // its own pre-order failure string.
        AccountServer.stop();
        try {
            PayActivity screen = payScreen(PARAMS);
            screen.onClickAliayButton(null);
            assertEquals("0", payResult("-2,").getString("status"));
            assertTrue(Unity.toastShown(screen.getString(R.string.qc_errcode_preorder_fail)));
        } finally {
            // start() runs in finally so later tests in the same JVM find the server answering
            // even when an assertion here fails. start() builds a new server because stop()
            // cleared the old one.
            AccountServer.start();
        }
    }
}
