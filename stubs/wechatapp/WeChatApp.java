/**
 * Stand-in for the WeChat app, a host program this machine lacks. Under Robolectric (the Android
 * host here) it shows WeChat installed as the WeChat SDK checks it, takes the requests the SDK
 * starts at it, and answers as WeChat does: by starting the app's wxapi entry activity with a
 * reply the SDK's handleIntent accepts. A payment is answered unpaid (cancelled) unless a test's
 * own call says otherwise.
 */
package wechatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final int SDK_VERSION = 638058496;

    private static boolean sNextPayPaid = false;
    private static Bundle sLastRequest;

    private WeChatApp() {
    }

    /** Installs WeChat: its package with the signature and pay entry the SDK looks for. */
    public static void install() throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                PACKAGE + ".pay.PayEntryUI");
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", SDK_VERSION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Makes the next payment end paid; only a test's own call does this. */
    public static synchronized void payNextOrder() {
        sNextPayPaid = true;
    }

    /** The extras of the last request answered: the SDK's request as WeChat receives it. */
    public static Bundle lastRequest() {
        return sLastRequest;
    }

    private static synchronized boolean takePaid() {
        boolean paid = sNextPayPaid;
        sNextPayPaid = false;
        return paid;
    }

    /**
     * Takes the next request the app started at WeChat, answers it (auth with a fresh code, share
     * with success, pay unpaid unless payNextOrder was called) and returns the app's entry
     * activity that receives the reply; null when no request came.
     */
    public static Activity answerNextRequest() throws ClassNotFoundException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = shadowOf(app).getNextStartedActivity();
        if (request == null || request.getComponent() == null || !PACKAGE.equals(request.getComponent().getPackageName()))
            return null;
        Bundle extras = request.getExtras();
        sLastRequest = extras;
        int command = extras.getInt("_wxapi_command_type");

        BaseResp resp;
        String entry = ".wxapi.WXEntryActivity";
        if (command == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayReq req = new PayReq();
            req.fromBundle(extras);
            PayResp pay = new PayResp();
            pay.prepayId = req.prepayId;
            pay.extData = req.extData;
            pay.errCode = takePaid() ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            resp = pay;
            entry = ".wxapi.WXPayEntryActivity";
        } else if (command == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req req = new SendAuth.Req(extras);
            // WeChat only returns a code once the user agrees, and it can answer a denied or
            // cancelled login instead. This stub always grants the login.
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = UUID.randomUUID().toString().replace("-", "");
            auth.state = req.state;
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.transaction = extras.getString("_wxapi_basereq_transaction");

        Bundle reply = new Bundle();
        resp.toBundle(reply);
        reply.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.content = "weixin://sendresp?appid=" + extras.getString("_mmessage_appPackage");
        args.bundle = reply;
        args.launchMode = ConstantsAPI.LaunchApplication.LAUNCH_MODE_USING_START_ACTIVITY;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);

        Intent answer = shadowOf(app).getNextStartedActivity();
        ActivityInfo alias = app.getPackageManager().getActivityInfo(answer.getComponent(), 0);
        String target = alias.targetActivity != null ? alias.targetActivity : alias.name;
        return Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), answer).setup().get();
    }
}
