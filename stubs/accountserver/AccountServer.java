/**
 * Stand-in for the SDK's account server (https://sdk.…/v3/…), which cannot be had here. It runs in
 * the same JVM on 127.0.0.1:443 (the hosts file in stubs/ points the code's host names here; the
 * build makes its certificate) and keeps accounts, passwords, SMS codes, guests, tokens with expiry,
 * real-name ages and orders in memory. Requests and replies are wrapped and encrypted as the app's
 * QCSdkToolkit.HttpEncFunc does; every reply is the envelope {"code":200,"message":…,"data":{…}}
 * computed from the request and the stored state (401 for a missing, unknown or expired token).
 * The public static methods after start() are for tests and the example.
 */
package accountserver;

import com.ixrenix.jiyansdk.AuthHelper;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    public static final long TOKEN_TTL_SECONDS = 7200;
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]+$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[0-9Xx]$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Account {
        String name;
        String password;
        boolean guest;
        int age;
        int level = 1;
        String pubToken = UUID.randomUUID().toString();
        Account boundTo;

        Account(String name, String password, boolean guest) {
            this.name = name;
            this.password = password;
            this.guest = guest;
        }
    }

    private static class Token {
        final Account account;
        long expireAt;

        Token(Account account, long expireAt) {
            this.account = account;
            this.expireAt = expireAt;
        }
    }

    private static HttpsServer sServer;
    private static final Map<String, Account> sAccounts = new HashMap<>();
    private static final Map<String, String> sCodes = new HashMap<>();
    private static final Map<String, Token> sTokens = new HashMap<>();
    private static final List<JSONObject> sOrders = new ArrayList<>();
    private static JSONObject sConfig = defaultConfig();
    private static int sGuestCount;

    private AccountServer() {
    }

    /**
     * Starts the server once per JVM; the keystore comes from -Daccountserver.keystore.
     */
    public static synchronized void start() {
        if (sServer != null)
            return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("accountserver.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", AccountServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            sServer = server;
        } catch (Exception e) {
            throw new IllegalStateException("account server did not start", e);
        }
    }

    /** Stops answering, as if the network were gone; start() brings it back with its state. */
    public static synchronized void stop() {
        if (sServer != null)
            sServer.stop(0);
        sServer = null;
    }

    /** Forgets every account, code, token and order, and restores the default configs. */
    public static synchronized void reset() {
        sAccounts.clear();
        sCodes.clear();
        sTokens.clear();
        sOrders.clear();
        sConfig = defaultConfig();
        sGuestCount = 0;
    }

    /** Sets one of the configs the server sends at init (e.g. "allow_guest"). */
    public static synchronized void setConfig(String key, Object value) {
        try {
            sConfig.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Registers a phone account as the register request would; age 0 means not real-named. */
    public static synchronized void addAccount(String account, String password, int age) {
        Account a = new Account(account, password, false);
        a.age = age;
        sAccounts.put(account, a);
    }

    /** The code last "sent" by SMS to that phone for that purpose (login, register, password). */
    public static synchronized String smsCode(String phone, String purpose) {
        return sCodes.get(phone + "/" + purpose);
    }

    /** Makes every token handed out so far expired. */
    public static synchronized void expireTokens() {
        for (Token t : sTokens.values())
            t.expireAt = now() - 1;
    }

    public static synchronized int guestCount() {
        return sGuestCount;
    }

    /** The orders the precharge requests made, oldest first. */
    public static synchronized List<JSONObject> orders() {
        return new ArrayList<>(sOrders);
    }

    private static JSONObject defaultConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("allow_guest", true);
            config.put("force_activation", false);
            config.put("force_bind_phone", false);
            config.put("force_real_name", false);
            config.put("qiyu_robot_first", false);
            config.put("qiyu_robot_id", -1);
            config.put("wx_follow_tip", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return config;
    }

    private static void handle(HttpExchange exchange) {
        JSONObject reply;
        try {
            JSONObject request = readRequest(exchange);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (AccountServer.class) {
                reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), request, auth);
            }
        } catch (Exception e) {
            reply = error(400, "请求无效");
        }
        try {
            byte[] out = QCSdkToolkit.HttpEncFunc.encode(reply.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The decrypted body (empty when none) with the query parameters added. */
    private static JSONObject readRequest(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buf.write(chunk, 0, n);
        String body = buf.toString("UTF-8");
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(QCSdkToolkit.HttpEncFunc.decode(body));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // The app does not escape values, so a '+' (as in "+86…") stays a plus.
                String value = kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), "UTF-8") : "";
                request.put(URLDecoder.decode(kv[0], "UTF-8"), value);
            }
        }
        return request;
    }

    private static JSONObject route(String call, JSONObject req, String auth) throws JSONException {
        switch (call) {
            case "GET /v3/game/config":
                return ok(new JSONObject(sConfig.toString()));
            case "POST /v3/send/sms":
                return sendSms(req.optString("mobile"), req.optString("channel"));
            case "POST /v3/login/account":
                return loginAccount(req.optString("account"), req.optString("password"));
            case "POST /v3/login/sms":
                return loginSms(req.optString("account"), req.opt("code"));
            case "POST /v3/login/phone":
                return loginPhone(req.optString("token"));
            case "POST /v3/register":
                return register(req.optString("account"), req.optString("password"), req.opt("code"));
            case "POST /v3/guest":
                return createGuest();
            case "GET /v3/game/qq-group":
                return ok(new JSONObject().put("url", "https://qun.gamesite.example/join?game_id=" + req.optString("game_id")));
        }
        if ("PUT /v3/account".equals(call) && auth == null)
            return changePassword(req.optString("account"), req.optString("password"), req.opt("code"));

        Token token = auth == null ? null : sTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (token == null || token.expireAt < now())
            return error(401, "登录已失效，请重新登录");
        switch (call) {
            case "POST /v3/login/refresh":
                sTokens.remove(auth.replaceFirst("^Bearer ", ""));
                return issueToken(token.account);
            case "GET /v3/account/exists":
                Account a = sAccounts.get(req.optString("account"));
                return ok(new JSONObject().put("exists", a != null && !a.guest));
            case "GET /v3/account/userinfo":
                return ok(new JSONObject().put("name", token.account.name)
                        .put("type", token.account.guest ? "guest" : "account")
                        .put("age", token.account.age).put("level", token.account.level)
                        .put("token", token.account.pubToken));
            case "PUT /v3/account":
                return realName(token.account, req.optString("real_name"), req.optString("card_no"));
            case "POST /v3/account/bind":
                return bind(token.account, req.optString("account"), req.optString("password"));
            case "POST /v3/pay/precharge/alipay":
            case "POST /v3/pay/precharge/wechat":
                return precharge(call.endsWith("alipay") ? "alipay" : "wechat", token.account, req);
            default:
                return error(404, "接口不存在");
        }
    }

    private static JSONObject sendSms(String phone, String purpose) throws JSONException {
        if (!PHONE.matcher(phone).matches())
            return error(400, "手机号格式不正确");
        Account a = sAccounts.get(phone);
        if ("register".equals(purpose) && a != null)
            return error(400, "该手机号已注册");
        if ("password".equals(purpose) && a == null)
            return error(400, "账号不存在");
        if (!"register".equals(purpose) && !"password".equals(purpose) && !"login".equals(purpose))
            return error(400, "请求无效");
        sCodes.put(phone + "/" + purpose, String.format("%06d", RANDOM.nextInt(1000000)));
        return ok(new JSONObject().put("mobile", phone));
    }

    /** Codes may come as text or as a number (leading zeros lost); each is used once. */
    private static boolean takeCode(String phone, String purpose, Object code) {
        String key = phone + "/" + purpose;
        String sent = sCodes.get(key);
        try {
            if (sent == null || code == null || Integer.parseInt(sent) != Integer.parseInt(code.toString()))
                return false;
        } catch (NumberFormatException e) {
            return false;
        }
        sCodes.remove(key);
        return true;
    }

    private static JSONObject loginAccount(String name, String password) throws JSONException {
        Account a = sAccounts.get(name);
        if (a == null || a.password == null || !a.password.equals(password))
            return error(400, "账号或密码错误");
        return issueToken(a.boundTo != null ? a.boundTo : a);
    }

    private static JSONObject loginSms(String phone, Object code) throws JSONException {
        if (!takeCode(phone, "login", code))
            return error(400, "验证码错误");
        Account a = sAccounts.get(phone);
        if (a == null) {
            a = new Account(phone, null, false);
            sAccounts.put(phone, a);
        }
        return issueToken(a);
    }

    private static JSONObject loginPhone(String carrierToken) throws JSONException {
        String phone = AuthHelper.phoneForToken(carrierToken);
        if (phone == null || phone.isEmpty())
            return error(400, "本机号码获取失败");
        Account a = sAccounts.get(phone);
        if (a == null) {
            a = new Account(phone, null, false);
            sAccounts.put(phone, a);
        }
        return issueToken(a);
    }

    private static JSONObject register(String phone, String password, Object code) throws JSONException {
        if (!PHONE.matcher(phone).matches() || password.isEmpty())
            return error(400, "账号或密码格式不正确");
        if (sAccounts.containsKey(phone))
            return error(400, "该手机号已注册");
        if (!takeCode(phone, "register", code))
            return error(400, "验证码错误");
        sAccounts.put(phone, new Account(phone, password, false));
        return ok(new JSONObject().put("account", phone));
    }

    private static JSONObject createGuest() throws JSONException {
        String name = String.format("guest%08d", RANDOM.nextInt(100000000));
        while (sAccounts.containsKey(name))
            name = String.format("guest%08d", RANDOM.nextInt(100000000));
        Account a = new Account(name, UUID.randomUUID().toString().replace("-", "").substring(0, 16), true);
        sAccounts.put(name, a);
        ++sGuestCount;
        return ok(new JSONObject().put("account", a.name).put("password", a.password));
    }

    private static JSONObject changePassword(String phone, String password, Object code) throws JSONException {
        Account a = sAccounts.get(phone);
        if (a == null || a.guest)
            return error(400, "账号不存在");
        if (password.isEmpty())
            return error(400, "密码格式不正确");
        if (!takeCode(phone, "password", code))
            return error(400, "验证码错误");
        a.password = password;
        return ok(new JSONObject());
    }

    /** The age is worked out from the birth date inside an 18-character identity number. */
    private static JSONObject realName(Account a, String name, String cardNo) throws JSONException {
        if (a.guest)
            return error(400, "游客账号无法实名");
        if (a.age > 0)
            return error(400, "账号已实名");
        if (name.isEmpty() || !ID_CARD.matcher(cardNo).matches())
            return error(400, "姓名或身份证号码不正确");
        Calendar birth = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            birth.setTime(format.parse(cardNo.substring(6, 14)));
        } catch (ParseException e) {
            return error(400, "姓名或身份证号码不正确");
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
            --age;
        if (age < 1 || age > 150)
            return error(400, "姓名或身份证号码不正确");
        a.age = age;
        return ok(new JSONObject());
    }

    private static JSONObject bind(Account guest, String phone, String password) throws JSONException {
        if (!guest.guest || guest.boundTo != null)
            return error(400, "只有未绑定的游客账号可以绑定");
        Account target = sAccounts.get(phone);
        if (target == null || target.guest || target.password == null || !target.password.equals(password))
            return error(400, "账号或密码错误");
        guest.boundTo = target;
        return issueToken(target);
    }

    private static JSONObject precharge(String channel, Account a, JSONObject req) throws JSONException {
        for (String key : new String[]{"sku_id", "trade_no", "sku_desc", "price", "notify_url"})
            if (req.optString(key).isEmpty())
                return error(400, "缺少参数 " + key);
        String orderId = channel.substring(0, 1).toUpperCase() + System.currentTimeMillis() + sOrders.size();
        JSONObject order = new JSONObject(req.toString()).put("order_id", orderId)
                .put("channel", channel).put("account", a.name);
        sOrders.add(order);

        if ("alipay".equals(channel)) {
            return ok(new JSONObject().put("order", "out_trade_no=" + orderId
                    + "&subject=" + req.getString("sku_desc") + "&total_amount=" + req.getString("price")));
        }
        TreeMap<String, String> pay = new TreeMap<>();
        pay.put("appid", "wx0000000000000000");
        pay.put("partnerid", "1900000001");
        pay.put("prepayid", "wx" + orderId);
        pay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        pay.put("timestamp", String.valueOf(now()));
        pay.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : pay.entrySet())
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        JSONObject data = new JSONObject(pay);
        return ok(data.put("sign", sha256(signed.toString())));
    }

    private static JSONObject issueToken(Account a) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expireAt = now() + TOKEN_TTL_SECONDS;
        sTokens.put(token, new Token(a, expireAt));
        return ok(new JSONObject().put("access_token", token).put("expire_at", expireAt));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("data", data);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
