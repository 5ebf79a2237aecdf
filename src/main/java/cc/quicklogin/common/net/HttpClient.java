/*
 * Performs one blocking HTTP or HTTPS exchange, which can be bound to a specific Android Network.
 * On a 200 reply it returns the first line of the body and the Set-Cookie header. send derives the
 * method and content type from an ApiRequest, and sendRequest takes them directly; both hand off
 * to doRequest. doRequest encodes the body, opens and configures the connection, writes the
 * payload and reads the answer. A 302 reply is followed with a plain GET, and any throwable inside
 * doRequest is rethrown as a WebException taken from ErrorInfo.
 */
package cc.quicklogin.common.net;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import cc.quicklogin.common.util.Logger;
import cc.quicklogin.common.util.NetworkUtil;
import cc.quicklogin.common.exception.ErrorInfo;
import cc.quicklogin.common.exception.WebException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http客户端核心执行类
 */
public class HttpClient {
    /**
     * Lazily created singleton. timeoutMillis serves as both the connect timeout and the read
     * timeout.
     */
    private static HttpClient instance = null;
    private Context appContext;
    private int timeoutMillis = 5 * 1000;
    /**
     * Host names that the HTTPS hostname verifier rejects outright. The list is empty here, so
     * only the platform default check decides.
     */
    private static final String[] blockedHosts = new String[]{

    };

    private HttpClient(Context appContext) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an Activity.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * 获取实例
     */
    public static HttpClient getInstance(Context appContext) {
        // Only the context from the first call is used. Contexts passed in later calls are
        // ignored.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * 将对象转换为url编码的参数字符串
     */
    private String toQueryString(Object obj) {
        String paramStr = "";
        // A JSON object becomes key=value pairs joined by '&', with values URL-encoded as UTF-8
        // and keys left as they are. For example {"a":"x y","b":1} gives "a=x+y&b=1&" before the
        // trailing '&' is trimmed.
        if (obj instanceof JSONObject) {
            JSONObject dataJson = (JSONObject) obj;
            Iterator<String> iter = dataJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    paramStr = String.format("%s%s=%s&", paramStr, key, URLEncoder.encode(dataJson.get(key).toString(), "utf-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    // If a value cannot be read or encoded, paramStr keeps its previous content,
                    // so that key is skipped and the others still go out.
                    e.printStackTrace();
                }
            }
            if (paramStr.length() > 0) {
                // Drops the trailing '&' left by the format string. An empty object yields an
                // empty string.
                paramStr = paramStr.substring(0, paramStr.length() - 1);
            }
        } else {
            // Any other body, such as a prebuilt String, is sent as its toString().
            paramStr = obj.toString();
        }
        return paramStr;
    }

    /**
     * 通用请求执行
     */
    public HttpResponse send(Network network, ApiRequest request) {
        // Only GET and POST come out of this path. A request is form-encoded only if it says so;
        // otherwise it is sent as JSON.
        String method = request.isGetMethod() ? "get" : "post";
        String contentType = request.isFormEncoded() ? "application/x-www-form-urlencoded" : "application/json";
        return doRequest(network, request.getFullUrl(), method, request.getHeaders(), request.getBody(), request.getHost(), contentType);
    }

    /**
     * 请求执行
     *
     * @param network   指定的网络，可为空
     * @param method    get或者post
     * @param body      请求Body
     * @param mediaType 请求Body类型
     */
    public HttpResponse sendRequest(Network network, String url, String method, Object body, String host, String mediaType) {
        // Same as doRequest without custom headers. The 302 handling below uses it to follow the
        // Location URL.
        return doRequest(network, url, method, null, body, host, mediaType);
    }

    public HttpResponse doRequest(Network network, String url, String method, Map<String, String> headers, Object body, String host, String mediaType) {
        String dataStr = "";
        HttpURLConnection connection = null;
        HttpResponse httpResponse = null;
        try {
            // Fails before opening any connection when the device reports no usable network.
            if (!NetworkUtil.isNetworkAvailable(appContext)) {
                throw ErrorInfo.REQUEST_FAILED.setMsg("网络请求失败，当前无可用网络！");
            }
            // 记录请求开始耗时
            long start = System.currentTimeMillis();
            if (body != null) {
                if ("get".equalsIgnoreCase(method)) {
                    dataStr = toQueryString(body);
                    // get请求在url中构造参数
                    if (url.contains("?")) {
                        if (url.contains("=")) {
                            url += "&" + dataStr;
                        } else {
                            url = url.substring(0, url.lastIndexOf("?") + 1) + dataStr;
                        }
                    } else {
                        url += "?" + dataStr;
                    }
                } else if ("application/x-www-form-urlencoded".equalsIgnoreCase(mediaType)) {
                    dataStr = toQueryString(body);
                } else if ("application/json".equalsIgnoreCase(mediaType)) {
                    dataStr = body.toString();
                }
            }
            URL requestUrl = new URL(url);
            // Below KitKat no connection is attempted and null is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return httpResponse;
            } else if (url.startsWith("https")) {
                // Binding to a given Network uses Network.openConnection, which exists from
                // Lollipop on. With a network on older versions, null is returned instead.
                if (network != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        return httpResponse;
                    }
                    connection = (HttpsURLConnection) network.openConnection(requestUrl);
                } else {
                    connection = (HttpsURLConnection) requestUrl.openConnection();
                }
                // Accepts a host only if it is non-empty, not listed in blockedHosts, and accepted
                // by the platform default verifier.
                final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return !TextUtils.isEmpty(hostname) && !Arrays.asList(blockedHosts).contains(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                // An empty key store of the default type is loaded and passed to
                // SslContextProvider. Its SSL context supplies the socket factory for this
                // connection.
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                SslContextProvider sslContextProvider = new SslContextProvider(trustStore);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContextProvider.getSslContext().getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            } else {
                // Plain http follows the same rule: use the default route when there is no
                // network, and bind to the network from Lollipop on.
                if (network == null) {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connection = (HttpURLConnection) network.openConnection(requestUrl);
                } else {
                    return httpResponse;
                }
            }

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            connection.setDoInput(true);

            // POST turns on output and sets Content-Type to the media type. Other methods send no
            // Content-Type.
            if ("post".equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mediaType);
                connection.setRequestMethod("POST");
            } else if ("get".equalsIgnoreCase(method)) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod(method);
            }
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Charset", "utf-8");
            // A null host leaves the Host header to the connection. An empty string copies the
            // URL's own host, and any other value overrides it.
            if (host != null) {
                if ("".equals(host)) {
                    connection.setRequestProperty("Host", requestUrl.getHost());
                } else {
                    connection.setRequestProperty("Host", host);
                }
            }
            // 设置自定义请求header
            StringBuilder headerSb = new StringBuilder();
            if (headers != null && headers.size() > 0) {
                Iterator<String> iter = headers.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    headerSb.append(key).append(":").append(headers.get(key)).append(";");
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            connection.connect();
            Logger.log("正在执行请求：" + url + "，请求Header为：" + headerSb.toString() + "，请求Body为：" + dataStr);
            // The body is written after connect for every method except GET. For a GET, the
            // parameters are already in the URL.
            if (!"get".equalsIgnoreCase(method)) {
                OutputStreamWriter wr = new OutputStreamWriter(
                        connection.getOutputStream());
                wr.write(dataStr);
                wr.flush();
                wr.close();
            }

            // readLine returns only the first line, or null for an empty body, so a multi-line
            // reply reaches the caller cut down to its first line.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long cost = System.currentTimeMillis() - start;
                Logger.log("请求地址：" + url + "\n 耗时：" + cost + "毫秒");
                String cookie = connection.getHeaderField("Set-Cookie");
                Logger.log("cookie:" + cookie);
                // 读取响应的第一行
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                httpResponse = new HttpResponse();
                httpResponse.setBody(bufferedReader.readLine());
                httpResponse.setCookie(cookie);
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                // A 302 is followed with a bodiless GET to the Location header, on the same
                // network and with no Host override, and its result becomes this call's result.
                // Each further 302 recurses again.
                httpResponse = sendRequest(network, connection.getHeaderField("Location"), "get", null, null, null);
            } else {
                // Any other status becomes a WebException, which the catch below rewraps.
                throw ErrorInfo.REQUEST_FAILED.setMsg("网络请求失败，状态码：" + connection.getResponseCode() + "，原因：" + connection.getResponseMessage());
            }
        } catch (Throwable e) {
            Logger.log(e.getMessage());
            e.printStackTrace();
            // An unknown-host error whose message names one particular host is reported as
            // UNKNOWN_HOST with the raw message. Other unknown-host errors fall through to
            // REQUEST_FAILED.
            if (e instanceof UnknownHostException) {
                if (e.getMessage() != null && e.getMessage().contains("opencloud.wostore.cn")) {
                    throw ErrorInfo.UNKNOWN_HOST.setMsg(e.getMessage());
                }
            }
            String message = null;
            // A WebException keeps its own message, such as the no-network or status-code text.
            // Anything else gets a generic message, and the result is rethrown as REQUEST_FAILED.
            if (e instanceof WebException) {
                message = ((WebException) e).getMsg();
            }
            if (TextUtils.isEmpty(message)) {
                message = "网络请求失败，原因：请求发生异常";
            }
            throw ErrorInfo.REQUEST_FAILED.setMsg(message);
        } finally {
            // Reached on every exit, including the early returns and the recursive redirect, so
            // each opened connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpResponse;
    }
}
