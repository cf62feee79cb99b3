/*
 * Sends HTTP or HTTPS requests on a background thread and reports the outcome through a Callback,
 * optionally wrapping the request body and unwrapping the response with an EncodeFunction.
 * sendHttpRequest starts a thread that runs sendHttpReq. sendHttpReq opens the connection and
 * applies timeouts, the SSLFactory hooks, headers and method. It then writes the encoded body,
 * reads the response, and calls onSuccess only for status 200 or onError otherwise. UtilAESInst
 * and UtilSSLFactory are shared ready-made instances; the latter supplies a hostname verifier that
 * rejects empty host names and defers to the platform default. Small helpers build query strings
 * and URL-encode text.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.privirix.qcsdk.util.EncryptUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Milliseconds, applied to both the connect and the read timeout of each request.
     */
    private final static int TIME_OUT = 5000;

    public enum Protocol {
        HTTP, HTTPS
    }

    public enum Method {
        GET, POST, PUT
    }

    /**
     * Wraps a message as a JSON object holding the timestamp and the encrypted text, and reverses
     * that; the same timestamp string goes to both encryption and decryption, so decode depends on
     * the "timestamp" field surviving the round trip.
     */
    public static EncodeFunction UtilAESInst = new EncodeFunction() {
        @Override
        public String encode(String m) {
            if (m == null) return null;

            JSONObject rootJson = null;
            Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+8"));
            // Whole seconds since the epoch; the time zone given to Calendar does not change this
            // value.
            String timeString = String.valueOf(timestamp.getTimeInMillis() / 1000);
            String encryptMsg = EncryptUtil.encryptAesGcm(m, timeString);

            try {
                rootJson = new JSONObject();
                rootJson.put("timestamp", timeString); // Timestamp
                rootJson.put("message", encryptMsg); //Message
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning null makes sendHttpReq abort with "Content null".
                return null;
            }

            return rootJson.toString();
        }

        @Override
        public String decode(String m) {
            try {
                // A body that is not JSON or lacks either key lands in the catch and returns null,
                // which sendHttpReq turns into a "Decode message failed" error.
                JSONObject rootJson = new JSONObject(m);

                return EncryptUtil.decryptAesGcm(rootJson.getString("message"),
                        rootJson.getString("timestamp"));

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    public static SSLFactory UtilSSLFactory = new SSLFactory() {
        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            // Null keeps the connection's default socket factory, since sendHttpReq only installs
            // a non-null one.
            return null;
        }

        @Override
        public HostnameVerifier getHostnameVerifier() {
            return sCustomVerifier;
        }
    };

    public interface EncodeFunction {
        String encode(String m);
        String decode(String m);
    }

    public interface SSLFactory {
        SSLSocketFactory getSSLSocketFactory();
        HostnameVerifier getHostnameVerifier();
    }

    /**
     * Both methods are invoked on the worker thread started by sendHttpRequest, not on the
     * caller's thread.
     */
    public interface Callback {
        void onSuccess(final String s);
        void onError(final int errCode, final String msg, final Exception e);
    }

    /**
     * Below API 23 the active network must also report connected; from API 23 on, any active
     * network counts.
     */
    public boolean isNetAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
            return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        } else {
            return connMgr.getActiveNetwork() != null;
        }
    }

    public static void sendHttpRequest(final String urlStr, final Map<String, String> header,final String content,
                                final Method method, final EncodeFunction encrypt, final SSLFactory factory, final Callback cb) {
        // One new thread per request; the method returns at once and every result arrives through
        // cb.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.sendHttpReq(urlStr, header, content, method, encrypt, factory, cb);
            }
        }).start();
    }

    private static void sendHttpReq(final String urlStr, final Map<String, String> header,
                                    final String content, final Method method,
                                    final EncodeFunction encrypt, final SSLFactory factory, final Callback cb) {
        try {
            Protocol proto = null;
            // Create URL connection
            URL url = new URL(urlStr);

            proto = url.getProtocol().toLowerCase().equals("https") ?
                    Protocol.HTTPS : url.getProtocol().toLowerCase().equals("http") ?
                    Protocol.HTTP : null;
            if (null == proto) throw new Exception("Unsupported protocol " + url.getProtocol());
            URLConnection conn = url.openConnection();

            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setUseCaches(false);

            // SSL Configure
            if (proto == Protocol.HTTPS && factory != null) {
                // This cast is only reached when the scheme is https, so the connection is an
                // HttpsURLConnection.
                SSLSocketFactory fac = factory.getSSLSocketFactory();
                if (fac != null) ((HttpsURLConnection)conn).setSSLSocketFactory(fac);

                HostnameVerifier veri = factory.getHostnameVerifier();
                if (veri != null) ((HttpsURLConnection)conn).setHostnameVerifier(veri);
            }

            // Default Content Type
            if (method == Method.POST || method == Method.PUT)
                conn.setRequestProperty("Content-Type", "application/json");

            // Write Header
            if (header != null) {
                // Headers are set after the JSON Content-Type default, so a caller-supplied
                // Content-Type replaces it; all properties must be set before the output stream is
                // opened.
                for (String key : header.keySet()) {
                    conn.setRequestProperty(key, header.get(key));
                }
            }

            // Set Request Method
            if (method == Method.POST || method == Method.PUT) {
                // GET is left as the connection's default method and is never set explicitly.
                String m = method == Method.POST ? "POST" : "PUT";

                if (proto == Protocol.HTTPS)
                    ((HttpsURLConnection) conn).setRequestMethod(m);
                else
                    ((HttpURLConnection) conn).setRequestMethod(m);
            }

            // Write Content
            if (content != null) {
                conn.setDoOutput(true);

                // With an encoder, the plain content never goes on the wire; a null from encode
                // stops the request before anything is written.
                String enmsg = encrypt != null ? encrypt.encode(content) : content;
                if (null == enmsg) throw new RuntimeException("Content null");

                conn.getOutputStream().write(enmsg.getBytes("UTF-8"));

                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            }

            // Get Response Code
            int responseCode = proto == Protocol.HTTPS
                    ? ((HttpsURLConnection) conn).getResponseCode()
                    : ((HttpURLConnection) conn).getResponseCode();
            // Only status 200 reads the normal stream; any other status, such as 201 or 404, reads
            // the error stream and is later reported as an error.
            InputStream instream = HttpURLConnection.HTTP_OK == responseCode ?
                    conn.getInputStream() : proto == Protocol.HTTPS
                    ? ((HttpsURLConnection) conn).getErrorStream()
                    : ((HttpURLConnection)conn).getErrorStream();
            // An answer without a body has no error stream; it is read as an empty body.
            if (null == instream) instream = new ByteArrayInputStream(new byte[0]);

            StringBuilder strBuilder = new StringBuilder();
            String line;

            BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));

            // readLine strips line terminators, so a multi-line body comes back as one joined
            // string.
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line);
            }

            //for HTTPS
            if(conn instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection)conn).disconnect();
            }
            else
            {
                ((HttpURLConnection)conn).disconnect();
            }

            String resp = strBuilder.toString();

            if (null != cb) {
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // Decoding applies only to 200 responses; error bodies are passed to onError
                    // as received.
                    if (encrypt != null) {
                        resp = encrypt.decode(resp);
                        // This exception is caught below and reported through onError with code 0
                        // and this message.
                        if (null == resp) throw new RuntimeException("Decode message failed");
                    }

                    cb.onSuccess(resp);
                } else {
                    // errCode carries the HTTP status and msg the raw response body.
                    cb.onError(responseCode, resp, new Exception("Response code " + responseCode));
                }
            }

        } catch (TimeoutException te) {
            if (null != cb) {
                cb.onError(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Request timeout", te);
            }

        } catch (Exception e) {
            if (null != cb) {
                // Code 0 marks failures without an HTTP status: a bad URL, an unsupported scheme,
                // I/O errors, or an encode or decode failure.
                cb.onError(0, e.getLocalizedMessage(), e);
            }

        }
    }

    /**
     * Joins entries as key=value pairs separated by '&' in the map's iteration order. With
     * encoding, null values are skipped and text is encoded, so {a="x y", b=null} gives "a=x+y";
     * without encoding, null values appear as "b=null".
     */
    static String makeUrlParamString(Map<String, Object> params, boolean needUrlencode) {
        StringBuilder strBuilder = new StringBuilder();

        if (needUrlencode) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value == null) continue;
                String keyEncode = urlEncode(key);
                String valueEncode = urlEncode(value.toString());
                strBuilder.append(keyEncode)
                        .append("=")
                        .append(valueEncode)
                        .append("&");
            }
        } else {
            for (String key : params.keySet()) {
                strBuilder.append(key)
                        .append("=")
                        .append(params.get(key))
                        .append("&");
            }
        }

        // Removes the trailing '&' left by the loops; an empty map yields an empty string.
        if (strBuilder.length() > 0 && strBuilder.charAt(strBuilder.length() - 1) == '&') {
            strBuilder.deleteCharAt(strBuilder.length() - 1);
        }

        return strBuilder.toString();
    }

    /**
     * Returns null only if UTF-8 were unsupported; spaces become '+'.
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    //SSL: every host is checked against its certificate by the default verifier
    private static final HostnameVerifier sCustomVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // Null or empty host names are rejected before the platform default verifier checks
            // the name against the certificate.
            if (TextUtils.isEmpty(s)) return false;

            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s,sslSession);
        }
    };
}
