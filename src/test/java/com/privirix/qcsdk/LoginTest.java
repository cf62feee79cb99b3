/*
 * Exercises the login paths end to end against the in-process AccountServer: the server-steered
 * guest button, password and SMS-code login, guest login, one-click carrier login through
 * AuthHelper, silent login after a restart, guest mode at init, logout and token expiry, the
 * cached-account picker, and the order of form checks. Each test starts from a server holding
 * PHONE with PASSWORD and drives screens taken from the intent queue. Results are read from the
 * JSON the SDK sends to Unity, where request 2 is login and 3 is logout.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.PriviRix.Sdk.Main;
import com.PriviRix.Sdk.Unity;
import com.ixrenix.jiyansdk.AuthHelper;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.unity3d.player.UnityPlayer;

import accountserver.AccountServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "secret123";

    @Before
    public void setUp() {
        AccountServer.reset();
        AccountServer.addAccount(PHONE, PASSWORD, 30);
    }

    @Test
    public void serverConfigSteersTheGuestButton() {
        AccountServer.setConfig("allow_guest", false);
        Activity home = Unity.startAgreed();
        assertEquals(View.GONE, home.findViewById(R.id.btnGuestLogin).getVisibility());

        AccountServer.setConfig("allow_guest", true);
        // The second start keeps the agreement from the first run, so the home screen follows
        // directly and shows the flag's new value.
        Unity.start();
        home = Unity.started(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnGuestLogin).getVisibility());
    }

    @Test
    public void passwordLoginReportsTheTokenAndCachesTheAccount() throws Exception {
        NormalLoginActivity screen = Unity.loginScreen((HomeActivity) Unity.startAgreed());
        Unity.pwdLogin(screen, PHONE, "wrong-pass");
        // A wrong password toasts the server's error and reports login result -2. The screen stays
        // open for the retry below.
        assertTrue(Unity.toastShown("账号或密码错误"));
        assertNotNull(Unity.message("{\"request\":2,\"result\":-2,"));

        Unity.pwdLogin(screen, PHONE, PASSWORD);
        // The cache size is awaited because the account may be written after the login report
        // arrives.
        assertEquals(32, Unity.loginToken().length());
        assertTrue(Unity.waitFor(screen::isFinishing));
        assertTrue(Unity.waitFor(() -> QCAccountManager.getInstance().getCacheAccountListSize() == 1));

        // A fresh login screen prefills the cached account and its password.
        NormalLoginActivity next = Robolectric.buildActivity(NormalLoginActivity.class).setup().get();
        assertEquals(PHONE, Unity.text(next, R.id.input_account));
        assertEquals(PASSWORD, Unity.text(next, R.id.input_secure));

        Intent codeMode = new Intent(RuntimeEnvironment.getApplication(), NormalLoginActivity.class)
                .putExtra("mode", NormalLoginActivity.ModeCode);
        // In code mode the account is still prefilled, but the secret field stays empty rather
        // than holding the cached password.
        NormalLoginActivity code = Robolectric.buildActivity(NormalLoginActivity.class, codeMode).setup().get();
        assertEquals(PHONE, Unity.text(code, R.id.input_account));
        assertEquals("", Unity.text(code, R.id.input_secure));
    }

    @Test
    public void smsCodeLogin() throws Exception {
        NormalLoginActivity screen = Unity.loginScreen((HomeActivity) Unity.startAgreed());
        screen.findViewById(R.id.btn_switch_code_login).performClick();
        // onConfigurationChanged is called directly with a landscape copy of the current
        // configuration. This checks that the code-login hint survives the change.
        Configuration rotated = new Configuration(screen.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(rotated);
        assertEquals(screen.getString(R.string.qc_hint_input_security_code),
                ((EditText) screen.findViewById(R.id.input_secure)).getHint().toString());
        Unity.type(screen, R.id.input_account, PHONE);
        View request = screen.findViewById(R.id.btn_request_security_code);
        request.performClick();
        // The disabled button shows the request went through. Only the label's ending is checked,
        // so the text before it may change.
        assertTrue(Unity.waitFor(() -> !request.isEnabled()));
        assertTrue(Unity.text(screen, R.id.btn_request_security_code).endsWith("(60)"));

        Unity.type(screen, R.id.input_secure, AccountServer.smsCode(PHONE, "login"));
        screen.onClickLoginButton(null);
        assertNotNull(Unity.loginToken());
    }

    @Test
    public void guestLoginCreatesOneGuestAndReusesIt() throws Exception {
        // Logging in as a guest again gives a different token, yet the server still counts one
        // guest, so the guest is reused while a new token is issued.
        Unity.startAgreed().findViewById(R.id.btnGuestLogin).performClick();
        String first = Unity.loginToken();
        QCPlatform.getInstance().logout();
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));

        UnityPlayer.messages.clear();
        QCPlatform.getInstance().login(null);
        Unity.started(HomeActivity.class).findViewById(R.id.btnGuestLogin).performClick();
        assertFalse(first.equals(Unity.loginToken()));
        assertEquals(1, AccountServer.guestCount());
    }

    @Test
    public void oneClickLoginThroughTheCarrier() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The permissions, SIM operator and line number give the one-click login a carrier and a
        // number on the shadowed telephony service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number(PHONE);

        Activity home = Unity.startAgreed();
        home.findViewById(R.id.btn_quick_login).performClick();
        assertTrue(Unity.waitFor(AuthHelper::isLoginActivityShowing));
        // The first attempt is closed without logging in, and the carrier screen must be gone
        // afterwards.
        assertTrue(AuthHelper.clickCloseButton());
        assertFalse(AuthHelper.isLoginActivityShowing());

        home.findViewById(R.id.btn_quick_login).performClick();
        assertTrue(Unity.waitFor(AuthHelper::isLoginActivityShowing));
        // The second attempt confirms, and a login is reported.
        assertTrue(AuthHelper.clickLoginButton());
        assertNotNull(Unity.loginToken());
    }

    @Test
    public void silentLoginAfterARestart() throws Exception {
        Unity.pwdLogin(Unity.loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        Unity.loginToken();

        // start() clears messages, so the token read next comes from the silent login. No activity
        // is left in the intent queue, meaning no screen opened.
        Unity.start();
        assertNotNull(Unity.loginToken());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void guestModeTwoLogsInAsGuestAtInit() throws Exception {
        Unity.startAgreed();
        UnityPlayer.messages.clear();
        // The callback forwards reports in the shape message() parses, quoting extra as a JSON
        // string as loginToken expects. A guest is then logged in at init without any click.
        QCPlatform.initSDK(Main.currentActivity, "{\"guest_mode\":2,\"login_after_init\":true}",
                (request, result, extra) -> UnityPlayer.UnitySendMessage(Unity.OBJECT, Unity.METHOD,
                        "{\"request\":" + request + ",\"result\":" + result + ",\"extra\":" + JSONObject.quote(extra) + "}"));
        assertNotNull(Unity.loginToken());
        assertEquals(1, AccountServer.guestCount());
    }

    @Test
    public void logoutAndAnExpiredTokenLogOut() throws Exception {
        Unity.pwdLogin(Unity.loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        Unity.loginToken();
        QCPlatform.getInstance().logout();
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));
        // After a logout a new login request still opens the home screen and the login screen.
        assertNotNull(Unity.loginScreenAgain());

        // A new account is not real-named: login leads to the real-name form, where the token expires.
        AccountServer.addAccount("13800000002", PASSWORD, 0);
        UnityPlayer.messages.clear();
        Unity.pwdLogin(Unity.loginScreenAgain(), "13800000002", PASSWORD);
        RealNameActivity realName = Unity.started(RealNameActivity.class);
        // Expiring tokens after the form opens makes the submit the first call to meet the stale
        // token, and the SDK answers with a logout report.
        AccountServer.expireTokens();
        Unity.type(realName, R.id.input_name, "张三");
        Unity.type(realName, R.id.input_id_card, "110101199001011234");
        realName.onClickSubmitButton(null);
        assertNotNull(Unity.message("{\"request\":3,\"result\":0"));
    }

    @Test
    public void cachedAccountsCanBePickedAndDeleted() throws Exception {
        // Two accounts log in one after the other so that the cache holds both.
        AccountServer.addAccount("13800000002", "other-pass", 30);
        Unity.pwdLogin(Unity.loginScreen((HomeActivity) Unity.startAgreed()), PHONE, PASSWORD);
        Unity.loginToken();
        QCPlatform.getInstance().logout();
        Unity.pwdLogin(Unity.loginScreenAgain(), "13800000002", "other-pass");
        Unity.loginToken();
        assertTrue(Unity.waitFor(() -> QCAccountManager.getInstance().getCacheAccountListSize() == 2));

        NormalLoginActivity screen = Robolectric.buildActivity(NormalLoginActivity.class).setup().get();
        // A new login screen prefills the account that logged in most recently.
        assertEquals("13800000002", Unity.text(screen, R.id.input_account));
        screen.findViewById(R.id.account_spinner).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 holds PHONE, the older account. Picking it fills both fields and closes the popup.
        list.getAdapter().getView(1, null, list).findViewById(R.id.itemAccount).performClick();
        assertEquals(PHONE, Unity.text(screen, R.id.input_account));
        assertEquals(PASSWORD, Unity.text(screen, R.id.input_secure));

        assertFalse(popup.isShowing());
        screen.findViewById(R.id.account_spinner).performClick();
        // Deleting row 0 removes the newer account from the list at once. After a restart the
        // login screen falls back to PHONE.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteItem).performClick();
        assertEquals(1, list.getAdapter().getCount());
        Unity.start();
        Unity.loginToken();
        assertEquals(PHONE, Unity.text(Robolectric.buildActivity(NormalLoginActivity.class).setup().get(), R.id.input_account));
    }

    @Test
    public void loginFormChecksComeFirst() {
        NormalLoginActivity screen = Unity.loginScreen((HomeActivity) Unity.startAgreed());
        // The toasts show the order of checks: empty account, empty password, illegal account
        // format. Then, in code mode, a five-character code is refused.
        Unity.pwdLogin(screen, "", PASSWORD);
        assertEquals(screen.getString(R.string.qc_err_hint_input_acct), ShadowToast.getTextOfLatestToast());
        Unity.pwdLogin(screen, PHONE, "");
        assertEquals(screen.getString(R.string.qc_err_hint_input_pwd), ShadowToast.getTextOfLatestToast());
        Unity.pwdLogin(screen, "user@mail", PASSWORD);
        assertEquals(screen.getString(R.string.qc_err_hint_acct_format_illegal), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_switch_code_login).performClick();
        Unity.pwdLogin(screen, PHONE, "12345");
        assertEquals(screen.getString(R.string.qc_err_hint_input_code), ShadowToast.getTextOfLatestToast());
    }
}
