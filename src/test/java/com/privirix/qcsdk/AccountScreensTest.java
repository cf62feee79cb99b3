/*
 * Drives the SDK's account screens against the in-process AccountServer: registration, password
 * change, binding a guest to a phone account, real-name checks, forced activation, and the
 * dispatcher's time clock. Each test walks the screens in the order the SDK opens them. It takes
 * each screen from the intent queue with started() and hands results back with returnResult().
 * Outcomes are read from the JSON reports sent to Unity, where request 2 is login, 3 logout, 10
 * real name and 11 binding. Tests of forced flows set a server config flag before the app starts,
 * so the flag is in force for the whole run.
 */
package com.privirix.qcsdk;

import static com.PriviRix.Sdk.Unity.loginScreen;
import static com.PriviRix.Sdk.Unity.loginScreenAgain;
import static com.PriviRix.Sdk.Unity.loginToken;
import static com.PriviRix.Sdk.Unity.pwdLogin;
import static com.PriviRix.Sdk.Unity.started;
import static com.PriviRix.Sdk.Unity.text;
import static com.PriviRix.Sdk.Unity.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.Unity;
import com.privirix.qcsdk.activity.ActivateActivity;
import com.privirix.qcsdk.activity.BindAccountActivity;
import com.privirix.qcsdk.activity.BindSelectActivity;
import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.DialogActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.activity.RegisterActivity;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.MsgDispatcher;
import com.unity3d.player.UnityPlayer;

import accountserver.AccountServer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * PHONE exists on the server from setUp. NEW_PHONE is free until a test registers it or adds
     * it.
     */
    private static final String PHONE = "13800000001";
    private static final String NEW_PHONE = "13800000009";
    private static final String PASSWORD = "secret123";

    @Before
    public void setUp() {
        // Resetting before re-adding PHONE gives each test the same server state.
        AccountServer.reset();
        AccountServer.addAccount(PHONE, PASSWORD, 30);
    }

    /**
     * Clearing the messages after the login report means later message() calls cannot match this
     * login's reports.
     */
    private static void guestLogin() throws Exception {
        Unity.startAgreed().findViewById(R.id.btnGuestLogin).performClick();
        loginToken();
        UnityPlayer.messages.clear();
    }

    /** Fills the register form for NEW_PHONE, whose code the server has sent, and submits it. */
    private static void register(RegisterActivity screen) {
        // Waits until the server has issued a register code for NEW_PHONE. The lookup is repeated
        // below because the supplier's value is not kept.
        assertTrue(Unity.waitFor(() -> AccountServer.smsCode(NEW_PHONE, "register") != null));
        type(screen, R.id.input_password, PASSWORD);
        type(screen, R.id.input_password_verify, PASSWORD);
        type(screen, R.id.input_security_code, AccountServer.smsCode(NEW_PHONE, "register"));
        // Clicking the protocol row is what gets submit past the agreement check, which the first
        // test shows failing with qc_accept_protocol.
        screen.findViewById(R.id.layout_protocol).performClick();
        screen.onClickSubmitButton(null);
    }

    /**
     * Fails the test when no report with the prefix arrives within waitFor's limit.
     */
    private static JSONObject reply(String prefix) throws Exception {
        String message = Unity.message(prefix);
        assertNotNull(message);
        return new JSONObject(message);
    }

    @Test
    public void registerFromTheLoginScreenFillsTheNewAccountIn() {
        NormalLoginActivity login = loginScreen((HomeActivity) Unity.startAgreed());
        login.onClickRegisterButton(null);
        RegisterActivity screen = started(RegisterActivity.class);
        type(screen, R.id.input_account, NEW_PHONE);

        // Submitting before the protocol is accepted only toasts the demand; the code is requested
        // after that.
        screen.onClickSubmitButton(null);
        assertEquals(screen.getString(R.string.qc_accept_protocol), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_request_security_code).performClick();
        register(screen);
        // The login screen started registration for a result. Handing that result back puts the
        // new number into the login screen's account field.
        Unity.returnResult(screen, login);
        assertEquals(NEW_PHONE, text(login, R.id.input_account));
    }

    @Test
    public void registerChecksTheForm() {
        Unity.start();
        // The screen is built directly, not reached through login, so its form checks run alone.
        // Setting the checkbox stands in for the protocol row click.
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.check_box_protocol)).setChecked(true);
        // Each submit fixes the field the previous one rejected, so the toasts show the order of
        // checks: account format, password format, matching passwords, then the code.
        type(screen, R.id.input_account, "abc");
        screen.onClickSubmitButton(null);
        assertEquals(screen.getString(R.string.qc_err_hint_acct_format_illegal), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_account, NEW_PHONE);
        type(screen, R.id.input_password, "abc 12");
        screen.onClickSubmitButton(null);
        assertEquals(screen.getString(R.string.qc_err_hint_pwd_format_illegal), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_password, PASSWORD);
        type(screen, R.id.input_password_verify, PASSWORD + "x");
        screen.onClickSubmitButton(null);
        assertEquals(screen.getString(R.string.qc_password_not_equal), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_password_verify, PASSWORD);
        // A five-character code is still refused with qc_err_hint_input_code.
        type(screen, R.id.input_security_code, "12345");
        screen.onClickSubmitButton(null);
        assertEquals(screen.getString(R.string.qc_err_hint_input_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordLogsOutWhenTheDialogCloses() throws Exception {
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        loginToken();
        QCPlatformEx.getInstance().changePassword(Main.currentActivity);
        ChangePasswordActivity screen = started(ChangePasswordActivity.class);
        type(screen, R.id.input_account, PHONE);
        screen.findViewById(R.id.btn_request_security_code).performClick();
        // The code is looked up by purpose, here password rather than register.
        assertTrue(Unity.waitFor(() -> AccountServer.smsCode(PHONE, "password") != null));
        type(screen, R.id.input_security_code, AccountServer.smsCode(PHONE, "password"));
        type(screen, R.id.input_password, "changed456");
        type(screen, R.id.input_password_verify, "changed456");
        screen.onClickSubmitButton(null);

        // A successful change opens a dialog. Once the dialog is confirmed and its result reaches
        // the change screen, the SDK reports a logout as request 3.
        DialogActivity dialog = started(DialogActivity.class);
        dialog.findViewById(R.id.btn_confirm).performClick();
        Unity.returnResult(dialog, screen);
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));

        // Messages are cleared, so loginToken can only read a login made with the new password.
        UnityPlayer.messages.clear();
        pwdLogin(loginScreenAgain(), PHONE, "changed456");
        loginToken();
    }

    @Test
    public void guestBindsAnExistingAccount() throws Exception {
        guestLogin();
        // Binding starts from the game's current activity, Main, not from an SDK screen.
        QCPlatformEx.getInstance().bindAccount(Main.currentActivity);
        BindSelectActivity select = started(BindSelectActivity.class);
        type(select, R.id.input_account, PHONE);
        select.onClickNextButton(null);
        BindAccountActivity bind = started(BindAccountActivity.class);
        assertEquals(PHONE, text(bind, R.id.input_account));
        type(bind, R.id.input_password, PASSWORD);
        bind.onClickSubmitButton(null);

        // The token reported with bind success must equal the JWT now held for the current
        // account, and the account type must now be normal.
        JSONObject result = reply("{\"request\":11,\"result\":0,");
        assertEquals(account().getJwt(), new JSONObject(result.getString("extra")).getString("access_token"));
        assertEquals(QCAccountManager.ACCT_TYPE_NORMAL, account().getAcctType());
    }

    @Test
    public void guestBindsANewAccountThroughRegistration() throws Exception {
        guestLogin();
        QCPlatformEx.getInstance().bindAccount(Main.currentActivity);
        BindSelectActivity select = started(BindSelectActivity.class);
        type(select, R.id.input_account, NEW_PHONE);
        select.onClickNextButton(null);
        RegisterActivity screen = started(RegisterActivity.class);
        // An unknown number leads to registration, where the submit button is relabelled for
        // binding. Registering there completes the bind and makes NEW_PHONE the current account's
        // name.
        assertEquals(screen.getString(R.string.qc_btn_bind_acct), text(screen, R.id.btn_submit));
        register(screen);

        assertNotNull(reply("{\"request\":11,\"result\":0,"));
        assertEquals(NEW_PHONE, account().getAcctName());
    }

    @Test
    public void forcedBindingLeadsGuestsThereAndBackingOutLogsOut() {
        AccountServer.setConfig("force_bind_phone", true);
        Unity.startAgreed().findViewById(R.id.btnGuestLogin).performClick();
        // With binding forced, a guest login opens the bind selection instead of reporting a
        // login.
        BindSelectActivity select = started(BindSelectActivity.class);
        assertNotNull(select);
        select.onClickBackButton(null);
        DialogActivity warning = started(DialogActivity.class);
        assertEquals(select.getString(R.string.qc_phone_bind_warning), text(warning, R.id.msg_detail));
        warning.onClickCloseButton(null);
        Unity.returnResult(warning, select);

        // Backing out and closing the warning reports a bind failure of -1 and then a logout, and
        // no login report ever goes out.
        assertNotNull(Unity.message("{\"request\":11,\"result\":-1,"));
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));
        assertFalse(UnityPlayer.messages.toString().contains("\"request\":2,"));
    }

    @Test
    public void realNameAfterLoginOfAnAccountWithout() throws Exception {
        AccountServer.addAccount(NEW_PHONE, PASSWORD, 0);
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), NEW_PHONE, PASSWORD);
        // Because NEW_PHONE was added with 0 as its last argument, login stops at the real-name
        // form. A name and ID the server accepts there report request 10 success and mark the
        // account real-named.
        RealNameActivity screen = started(RealNameActivity.class);
        type(screen, R.id.input_name, "张三");
        type(screen, R.id.input_id_card, "110101199001011234");
        screen.onClickSubmitButton(null);

        assertNotNull(Unity.message("{\"request\":10,\"result\":0,"));
        assertTrue(account().isRealName());
        assertTrue(account().getAge() >= 35);
    }

    @Test
    public void forcedRealNameWarnsAndBackingOutLogsOut() {
        AccountServer.setConfig("force_real_name", true);
        AccountServer.addAccount(NEW_PHONE, PASSWORD, 0);
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), NEW_PHONE, PASSWORD);
        RealNameActivity screen = started(RealNameActivity.class);
        type(screen, R.id.input_name, "张三");
        // This ID number differs from the one accepted above and is expected to be refused with a
        // toast, which leaves the form open so back can be pressed.
        type(screen, R.id.input_id_card, "110101199013011234");
        screen.onClickSubmitButton(null);
        assertTrue(Unity.toastShown("姓名或身份证号码不正确"));

        screen.onClickBackButton(null);
        DialogActivity warning = started(DialogActivity.class);
        warning.onClickCloseButton(null);
        Unity.returnResult(warning, screen);
        // With real name forced, giving up reports request 10 failure and then a logout.
        assertNotNull(Unity.message("{\"request\":10,\"result\":-1,"));
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));
    }

    @Test
    public void forcedActivationOpensItsScreenWhoseBackLogsOut() {
        AccountServer.setConfig("force_activation", true);
        pwdLogin(loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        ActivateActivity screen = started(ActivateActivity.class);
        // A token is already held when the activation screen opens. Backing out logs out and
        // empties the current account's JWT.
        assertFalse(account().getJwt().isEmpty());
        screen.onClickBackButton(null);
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));
        assertTrue(account().getJwt().isEmpty());
    }

    @Test
    public void timeClockRegisteredAgainTicksOncePerInterval() {
        // A one-element array lets the callback lambda count the ticks.
        int[] ticks = {0};
        AsyncCallback<Object> tick = name -> ticks[0]++;
        MsgDispatcher.getInstance().registerTimeClock("tick", 5, tick);
        MsgDispatcher.getInstance().registerTimeClock("tick", 5, tick);
        // With a duration, idleMainLooper advances the looper's fake clock and runs the delayed
        // tasks that fall due, so no real time passes. The same name is registered twice with the
        // same callback, and 2 ticks are expected over 5 seconds. After unregistering, another 5
        // seconds leave the count unchanged.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, ticks[0]);
        MsgDispatcher.getInstance().unregisterTimeClock("tick");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, ticks[0]);
    }

    private static QCAccountDesc account() {
        return QCAccountDesc.getCurrAcct();
    }
}
