/*
 * Tests use start() to reset the SDK's static state and launch Main. They then read what the SDK
 * did through message(), nextIntent() and started(), which all poll through waitFor(); waitFor()
 * pumps the main looper so that posted work can finish. A screen exists only once started() builds
 * it from an intent the app queued, so a test must take screens in the order the app opened them.
 * returnResult() carries a finished screen's result back to the screen that asked for it. The
 * login helpers chain these calls into the paths a player takes.
 */
package com.PriviRix.Sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.plugin.alipay.AlipayDelegate;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.SQLiteHelper;
import com.qiyukf.unicorn.api.Unicorn;
import com.unity3d.player.UnityPlayer;

import accountserver.AccountServer;
import wechatapp.WeChatApp;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers that play Unity's and the Android system's part: start Main, wait for the SDK's
 * background work, and build the activities it starts.
 */
public final class Unity {
    /**
     * message() expects each recorded entry to read object, a dot, method and a space, followed by
     * the JSON.
     */
    public static final String OBJECT = "QCSDK";
    public static final String METHOD = "OnQCSDKCallback";

    private Unity() {
    }

    /**
     * A fresh start of the game's process: the SDKs' in-memory state is dropped (files and
     * preferences stay), the account server runs, Main is launched and QCSDK.Init called as C#
     * does. Earlier messages are cleared.
     */
    public static Main start() {
        AccountServer.start();
        QCAccountDesc.getCurrAcct().reset();
        // Each field is reset by name through reflection. A renamed field fails here with
        // IllegalStateException rather than letting state from the previous start carry over.
        setStatic(SQLiteHelper.class, "sInstance", null);
        setStatic(QCLoginDelegate.class, "isProcess", false);
        setStatic(AlipayDelegate.class, "_instance", null);
        setStatic(WechatDelegate.class, "_instance", null);
        setStatic(ReflectionHelpers.loadClass(Unity.class.getClassLoader(),
                "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10"), "wxappPayEntryClassname", null);
        ((List<?>) getStatic(ActivityUtil.class, "sActivityList")).clear();
        Unicorn.logout();
        // Cleared before the launch, so message() can only find reports from this start.
        UnityPlayer.messages.clear();
        // setup() carries Main through create, start and resume before Init runs.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        QCSDK.Init(OBJECT, METHOD);
        return main;
    }

    /** start(), then the player agrees on the welcome screen; returns the screen login opened. */
    public static Activity startAgreed() {
        start();
        WelcomeActivity welcome = started(WelcomeActivity.class);
        welcome.findViewById(R.id.btn_confirm).performClick();
        // Activity.class accepts whichever screen comes next; callers cast it, for example to
        // HomeActivity.
        return started(Activity.class);
    }

    /**
     * Looks up the field only among those declared on cls itself, not its superclasses, whatever
     * its access. Any reflective failure becomes IllegalStateException, so callers need no checked
     * handling.
     */
    private static Object getStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the same lookup as getStatic. For a primitive field the value is given in boxed form
     * and unboxed by Field.set, as with the false passed for isProcess.
     */
    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that never holds costs ten full seconds.
        // The condition is tested before the deadline, so one that is already true returns at once
        // without pumping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            // Runs the tasks posted to the main looper so far, then sleeps 10 ms so that
            // background threads can post more. Without this, callbacks posted to the main thread
            // would never run.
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
        // A one-element array lets the lambda hand back what it finds, since a lambda cannot
        // assign a local variable.
        String[] found = new String[1];
        waitFor(() -> {
            // The list is iterated under its own lock, guarding against additions from other
            // threads during the loop.
            synchronized (UnityPlayer.messages) {
                // Every match overwrites the last one, so when several messages share the prefix
                // the latest one wins.
                for (String m : UnityPlayer.messages)
                    if (m.startsWith(prefix))
                        found[0] = m.substring(prefix.length() - jsonPrefix.length());
            }
            return found[0] != null;
        });
        // This is null when no match came within ten seconds.
        return found[0];
    }

    /** The next intent the app started an activity with; null when none came. */
    public static Intent nextIntent() {
        Intent[] next = new Intent[1];
        // Robolectric's getNextStartedActivity removes the intent it returns. Repeated calls
        // therefore take intents one at a time, in the order the app started them.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    public static void returnResult(Activity child, Activity parent) {
        // The child's starting intent lets the parent's shadow find the request code it was
        // started with. The parent then gets the code and data the child set, as onActivityResult
        // would.
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /**
     * The next activity the app started, built and resumed; null when none came or it is not a
     * cls. Activity.class takes any.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(Class<T> cls) {
        // The intent is consumed even when the class check below fails, so a null return also
        // drops that screen from the queue.
        Intent next = nextIntent();
        // An intent that names no explicit component is not resolved; it gives null.
        if (next == null || next.getComponent() == null)
            return null;
        try {
            Class<?> started = Class.forName(next.getComponent().getClassName());
            if (!cls.isAssignableFrom(started))
                return null;
            // The activity is built with the app's own intent, so its extras reach it, and it is
            // set up through resume.
            return (T) Robolectric.buildActivity(started.asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean toastShown(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The extra field holds JSON as a string, so it is parsed a second time to reach access_token.
     * The last successful login report is the one used.
     */
    public static String loginToken() throws Exception {
        String login = message("{\"request\":2,\"result\":0,");
        // An AssertionError makes a missing report a test failure instead of a null pointer in the
        // parsing below.
        if (login == null)
            throw new AssertionError("no login reported");
        return new JSONObject(new JSONObject(login).getString("extra")).getString("access_token");
    }

    /** The login screen, reached as the player does from the home screen login shows. */
    public static NormalLoginActivity loginScreen(HomeActivity home) {
        home.onClickPwdLoginButton(null);
        return started(NormalLoginActivity.class);
    }

    public static NormalLoginActivity loginScreenAgain() {
        // Asks the SDK to log in again, as a game would after a logout. The home screen it opens
        // is then taken from the intent queue.
        QCPlatform.getInstance().login(null);
        return loginScreen(started(HomeActivity.class));
    }

    /**
     * Both fields are filled before the click, so the handler reads them. Nothing is awaited here;
     * callers read the outcome through message(), loginToken() or toastShown().
     */
    public static void pwdLogin(NormalLoginActivity screen, String account, String password) {
        type(screen, R.id.input_account, account);
        type(screen, R.id.input_secure, password);
        screen.onClickLoginButton(null);
    }

    /** The app's entry activity that WeChat's answer to the app's next request started. */
    public static Activity answeredByWechat() {
        Activity[] entry = new Activity[1];
        // Any exception from answerNextRequest ends the wait as IllegalStateException instead of
        // being retried.
        waitFor(() -> {
            try {
                return (entry[0] = WeChatApp.answerNextRequest()) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Null here means the ten-second wait ran out.
        if (entry[0] == null)
            throw new AssertionError("no request reached WeChat");
        return entry[0];
    }
}
