/*
 * Holds shared integer codes and string keys: result and function codes passed to
 * QCPlatformEx.callback, request codes for started activities, and JSON or intent keys.
 * RegisterActivity, for example, reports FuncBindAccount with ResultSuccess or ResultFailed and
 * puts kAccessToken and kAccessTokenExpire into the payload.
 */
package com.privirix.qcsdk.activity;

public class SDKPubConst {
    // 通知
    public static final int ResultSuccess = 0;
    /**
     * Success is zero while failure and cancel are negative, so a comparison against ResultSuccess
     * treats both of them as not done.
     */
    public static final int ResultFailed = -2;
    public static final int ResultCancelled = -1;

    // 功能
    public static final int FuncInit = 1;
    public static final int FuncLogin = 2;
    public static final int FuncLogout = 3;
    public static final int FuncPurchase = 4;
    public static final int FuncExit = 5;
    public static final int FuncRealName = 10;
    /**
     * Reported by RegisterActivity once a bind-mode registration has tried to bind.
     */
    public static final int FuncBindAccount = 11;
    public static final int FuncCustomerService = 22;

    // 需要处理的消息类型，如：消息数量的改变
    public static final int CategoryMsgCntChg = 1;

    // starActivityResult的请求代码
    public static final int RC_RealName = 444;
    /**
     * The request codes below are all distinct, so results can be told apart by code.
     */
    public static final int RC_BindSelect = 888;
    public static final int RC_RegisterClause = 222;
    public static final int RC_LoginPermission = 450;
    public static final int RC_Register = 451; // 注册账号
    public static final int RC_ReLogin = 45050;
    /**
     * Passed by UserCenterActivity when it shows the gift tip dialog.
     */
    public static final int RC_MsgDialog = 555;
    public static final int RC_Payment = 8848;

    // 请求key
    public static final String kRequest = "request";
    // 回调key
    public static final String kResult = "result";
    // 消息key
    public static final String kMessage = "message";
    // 数量key
    public static final String kCount = "count";
    // 分类key
    public static final String kCategory = "category";
    // game id
    public static final String kGameId = "game_id";
    // 渠道id
    public static final String kChannel = "channel";
    // access token
    public static final String kAccessToken = "access_token";
    // access token expire
    public static final String kAccessTokenExpire = "token_expire";
    // user info
    public static final String kUserId = "user_id";
    // login after init flag
    public static final String kLoginAfterInit = "login_after_init";
    // 游客模式的flag
    public static final String kGuestMode = "guest_mode";
    // age key
    public static final String kAge = "age";
    // extra data
    public static final String kExtra = "extra";
    // qq online switch
    public static final String kQQSwitch = "qq_switch";
    // product id key
    public static final String kProductId = "productId";
    // custom game order id
    public static final String kGameOrderId = "gameOrderId";
}
