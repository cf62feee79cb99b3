/*
 * Holds constants shared across the SDK: real-name states, permission result codes, local-storage
 * key names, guest login modes, input-validation patterns, registration purposes and server and
 * document addresses.
 */
package com.privirix.qcsdk;

public class SdkConst {

    // 未认证
    public static final int REAL_NAME_TYPE_UNAUTH = 0;
    // 未成年
    public static final int REAL_NAME_TYPE_NONAGE = 1;
    // 成年
    public static final int REAL_NAME_TYPE_ADULT = 2;

    // region ActivityResult Requset Code
    // 请求权限失败
    public static final int PERMISSION_DENIED = -1;
    // 请求权限成功
    public static final int PERMISSION_GRANTED = 0;
    // endregion

    // region local storage
    public static final String ENCRYPT_KEY = "YOUR_KEY";                    // 加密key
    /**
     * The values in this region are key names for stored entries, not the stored data.
     */
    public static final String CACHE_ACCOUNT_COUNT = "cache_account_count"; // 记录多少个不同的账号登录过
    public static final String LAST_ACCOUNT = "last_account";               // 本机最后一次登录的账号
    public static final String LAST_PASSWORD = "last_password";             // 本机最后一次登录的密码
    public static final String LAST_LOGIN_TYPE = "last_login_type";         // 本机最后一次登录的方式
    public static final String WELCOME_AGREE = "welcome_agree";             // 是否已经同意协议
    public static final String GUEST_ACCOUNT = "guest_account";             // 游客登录用户名
    public static final String GUEST_PASSWORD = "guest_password";           // 游客登录用户密码
    // endregion

    // region login
    public static int GUEST_LOGIN_MODE_DISABLE = 0;
    /**
     * Guest login modes are plain ints beside GUEST_LOGIN_MODE_DISABLE, with values 0 to 2.
     */
    public static int GUEST_LOGIN_MODE_NORMAL = 1;
    public static int GUEST_LOGIN_MODE_AUTO = 2;
    // endregion
    // region regex
    public static final String REGEX_ACCOUNT = "^[0-9A-Za-z@_.-]{6,32}$";
    /**
     * Passwords must be 6 to 20 characters of letters, digits and the listed symbols, so a space
     * or a non-ASCII letter fails the match.
     */
    public static final String REGEX_PASSWORD = "^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$";
    /**
     * Verification codes must be exactly six digits, so "12345" and "1234567" both fail.
     */
    public static final String REGEX_CODE = "^\\d{6}$";
    /**
     * An optional leading plus followed by digits only, with no length limit; "+8613800000000"
     * matches, "138-0000" and "" do not. The activities use this pattern for account input.
     */
    public static final String REGEX_PHONE = "^\\+{0,1}[0-9]+$";
    public static final int REQUEST_CODE_INTERVAL = 60;
    // endregion

    // region sdk method
    // /account/register
    public static final int REGISTER_FOR_LOGIN = 1;
    /**
     * Tells the register request whether the new account is for login or for binding.
     */
    public static final int REGISTER_FOR_BIND = 2;
    // endregion

    // region server urls constants
    public static final String URL_SDK_CONFIG = "https://sdk.gamesdk.example/v3/game/config";
    /**
     * Every server endpoint shares one base path, so a host or version change touches all of these
     * lines.
     */
    public static final String URL_SMS = "https://sdk.gamesdk.example/v3/send/sms";
    public static final String URL_LOGIN_PWD = "https://sdk.gamesdk.example/v3/login/account";
    public static final String URL_LOGIN_QUICK = "https://sdk.gamesdk.example/v3/login/phone";
    public static final String URL_LOGIN_CODE = "https://sdk.gamesdk.example/v3/login/sms";
    public static final String URL_REFRESH_TOKEN = "https://sdk.gamesdk.example/v3/login/refresh";
    public static final String URL_CHECK_ACCOUNT = "https://sdk.gamesdk.example/v3/account/exists";
    public static final String URL_USER_INFO = "https://sdk.gamesdk.example/v3/account/userinfo";
    public static final String URL_REGISTER_ACCOUNT = "https://sdk.gamesdk.example/v3/register";
    public static final String URL_CREATE_GUEST = "https://sdk.gamesdk.example/v3/guest";
    public static final String URL_QQ_GROUP = "https://sdk.gamesdk.example/v3/game/qq-group";
    /**
     * Same address as URL_REAL_NAME_AUTH.
     */
    public static final String URL_CHANGE_PASSWORD = "https://sdk.gamesdk.example/v3/account";
    public static final String URL_REAL_NAME_AUTH = "https://sdk.gamesdk.example/v3/account";
    public static final String URL_BIND = "https://sdk.gamesdk.example/v3/account/bind";
    public static final String WXPAY_ORDER_URL = "https://sdk.gamesdk.example/v3/pay/precharge/wechat";
    public static final String ALIPAY_ORDER_URL = "https://sdk.gamesdk.example/v3/pay/precharge/alipay";
    public static final String URL_SERVICE = "https://sdk.gamesdk.example/customer";
    // endregion

    // region document url
    public static final String URL_PRIVACY_PROTOCOL = "https://www.gamesite.example/agreement/privacy";
    /**
     * Document pages are on a separate site from the API endpoints.
     */
    public static final String URL_SERVICE_PROTOCOL = "https://www.gamesite.example/agreement/service";
    // endregion
}
