/*
 * Describes one HTTP call for RequestQueue and HttpClient. Subclasses choose GET or POST and
 * receive the success or failure callback, while this base holds the URL, the JSON parameters, an
 * optional body and a cancel flag. HttpClient builds the connection from getFullUrl, getBody,
 * getHeaders, getHost and isFormEncoded.
 */
package cc.quicklogin.common.net;

import android.content.Context;

import cc.quicklogin.common.exception.WebException;
import cc.quicklogin.common.util.LoginPrefs;

import java.util.Map;

import org.json.JSONObject;

/**
 * 请求抽象类
 */
public abstract class ApiRequest {
    public Context context;
    private String url;
    private Object body;
    private JSONObject jsonParams;
    private RequestListener listener;
    private boolean cancelled;

    protected ApiRequest(Context context, String url, JSONObject jsonParams, RequestListener listener) {
        this.context = context;
        this.url = url;
        this.jsonParams = jsonParams;
        this.listener = listener;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setJsonParams(JSONObject jsonParams) {
        this.jsonParams = jsonParams;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Http方法
     */
    public abstract boolean isGetMethod();

    public final String getUrl() {
        return url;
    }

    public String getFullUrl() {
        if (!url.startsWith("http") && getHost() != null) {
            return "https://" + getHost() + "/" + url;
        }
        return url;
    }

    public JSONObject getJsonParams() {
        return jsonParams;
    }

    public Object getBody() {
        // A body set through setBody takes precedence. Otherwise the JSON parameters are sent, and
        // these may themselves be null.
        return body == null ? jsonParams : body;
    }

    public RequestListener getListener() {
        return listener;
    }

    public boolean isNetworkRequired() {
        return false;
    }

    public boolean isFormEncoded() {
        return false;
    }

    public String getHost() {
        // Gives null for absolute URLs, so getFullUrl leaves them alone and HttpClient sets no
        // Host header for them.
        return url.startsWith("http") ? null : "api.vendor.example";
    }

    /**
     * 在请求之前执行的回调
     */
    public void onPrepare() {
    }

    /**
     * 请求成功回调
     */
    public abstract void onSuccess(HttpResponse response);

    /**
     * 请求失败回调
     */
    public abstract void onFailure(WebException err);

    /**
     * 发生异常时候的重试次数
     */
    public int getRetryCount() {
        return 0;
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected LoginPrefs getStore() {
        return LoginPrefs.getInstance(context);
    }
}
