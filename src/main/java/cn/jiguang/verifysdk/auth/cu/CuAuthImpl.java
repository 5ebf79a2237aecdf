/*
 * Adapts the UniAccountHelper SDK as a single shared auth channel, built only if that SDK's
 * classes load; otherwise getInstance logs and returns null, and the next call tries again.
 * initLogin and setConfig store appId, the secret and the int argument used as serviceType.
 * getToken, preGetPhoneInfo and login each run the one-time SDK init and then make their SDK
 * request with serviceType: getToken calls mobileAuth, while the other two call login. Each
 * request hands the returned JSON string to parseResult together with a ParseListener. That
 * listener logs, and it supplies this call's codes: 2000/2001, 7000/7001 or 6000/6001. Nothing is
 * cached between calls beyond the configuration and the init flag.
 */
package cn.jiguang.verifysdk.auth.cu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.core.auth.AuthListener;
import cn.jiguang.verifysdk.core.auth.AuthProvider;
import cn.jiguang.verifysdk.util.Logger;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CuAuthImpl extends AuthProvider {
	protected static final String CHANNEL_NAME = CHANNEL_CU;
	private static Context appContext;
	private UniAccountHelper helper;
	private String appId;
	private String appSecret;
	private int serviceType;
	private boolean sdkInited = false;
	/**
	 * Volatile, so the double-checked lock hands other threads only a fully set-up instance.
	 */
	private static volatile AuthProvider instance;

	public static AuthProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (CuAuthImpl.class) {
				if (instance == null) {
					try {
						// Touching UniAccountHelper here is what throws NoClassDefFoundError when
						// the operator SDK is absent, leaving instance null.
						UniAccountHelper helper = UniAccountHelper.getInstance();
						CuAuthImpl cuAuthImpl = new CuAuthImpl();
						cuAuthImpl.helper = helper;
						// appContext is assigned before the instance is published, so initSdk
						// never sees it null.
						appContext = context.getApplicationContext();
						instance = cuAuthImpl;

					} catch (NoClassDefFoundError e) {
						Logger.info("CuAuthImpl", "init Did not find cucc sdk " + CHANNEL_NAME);
					} catch (Throwable e) {
						Logger.info("CuAuthImpl", "init cucc sdk failed:", e);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * The value must be a Boolean for the log option, or the cast throws ClassCastException; every
	 * option is also passed on to the superclass.
	 */
	@Override
	public Object setOption(int options, Object value) {
		if (OPTION_LOG_ENABLE == options) {
			helper.setLogEnable((Boolean) value);
		}
		return super.setOption(options, value);
	}

	/**
	 * Parses the operator's JSON response and reports it to the listener,
	 * with the result code chosen by the parse listener.
	 */
	private void parseResult(String content, AuthListener listener, ParseListener parseListener) {
		// With no parse listener the auth listener never receives a result.
		if (parseListener == null) {
			Logger.warn("CuAuthImpl", "cu parseResult exception : ParseListener is null ");
			return;
		}
		parseListener.onResponse(content);
		try {
			JSONObject json = new JSONObject(content);
			// A missing resultCode becomes -1, which can never take the success branch.
			int resultCode = json.optInt("resultCode", -1);
			String resultMsg = json.optString("resultMsg");
			String traceId = json.optString("traceId");
			String accessCode = null;
			String mobile = null;

			// Without a resultData object, accessCode stays null, so even resultCode 0 is treated
			// as a failure.
			JSONObject resultDataJsonObject = json.optJSONObject("resultData");
			if (resultDataJsonObject != null) {
				accessCode = resultDataJsonObject.optString("accessCode");
				mobile = resultDataJsonObject.optString("mobile");
			}
			int code;
			// Example: resultCode 0 with accessCode "abc" gives the caller's success code, e.g.
			// 7000 for preGetPhoneInfo.
			if (resultCode == 0 && !TextUtils.isEmpty(accessCode)) {
				code = parseListener.successCode();
			} else if (!TextUtils.isEmpty(resultMsg)) {
				// Message checks apply whenever the success test fails. A signature-verification
				// failure or invalid-app message maps to 2017. A free-login failure that could not
				// get a credential maps to 6006, overriding the caller's fail code in every flow.
				if (resultMsg.contains("验签失败") || resultMsg.contains("应用无效")) {
					code = 2017;
				} else if (resultMsg.contains("免费登陆失败,无法自动获取登陆凭据")) {
					code = 6006;
				} else {
					code = parseListener.failCode();
				}
			} else {
				code = parseListener.failCode();
			}

			// Passes the raw response as the result content and null as operator type; this SDK's
			// reply is not read for an operator.
			listener.onResult(CHANNEL_NAME, content, code, null, resultCode, resultMsg, accessCode, mobile, traceId, null);
			parseListener.onComplete();
		} catch (JSONException e) {
			parseListener.onError(e);
			int code = parseListener.failCode();
			listener.onResult(CHANNEL_NAME, content, code, "", -1, e.getMessage(), "", "", "", null);
		}
	}

	private void initSdk() {
		Logger.debug("CuAuthImpl", "init  cu sdk  == init: " + sdkInited);
		// Uses the appContext, appId and appSecret present at the first call only; later setConfig
		// values do not re-init the SDK.
		if (!sdkInited) {
			UniAccountHelper.getInstance().init(appContext, appId, appSecret);
			Logger.info("CuAuthImpl", "init  cu sdk  == appId: " + appId);
			sdkInited = true;
		}
	}

	/**
	 * 获取取号token
	 */
	@Override
	public void getToken(final AuthListener listener) {
		Logger.debug("CuAuthImpl", "getToken appId: " + appId);
		initSdk();
		helper.mobileAuth(serviceType, new ResultListener() {
			@Override
			public void onResult(String data) {
				parseResult(data, listener, new ParseListener() {
					@Override
					public void onResponse(String msg) {
						Logger.debug("CuAuthImpl", "cu getToken = " + msg);
					}

					@Override
					public void onError(Exception e) {
						Logger.warn("CuAuthImpl", "cu getAccessCode e: " + e);
					}

					@Override
					public void onComplete() {

					}

					@Override
					public int successCode() {
						return 2000;
					}

					@Override
					public int failCode() {
						return 2001;
					}
				});
			}
		});
	}

	@Override
	public void initLogin(String appKey, String channel, int timeout, Bundle ex) {
		// The channel argument is kept as the secret and the timeout argument as the service type,
		// the same mapping setConfig uses.
		this.appId = appKey;
		this.appSecret = channel;
		this.serviceType = timeout;
	}

	@Override
	public String getName() {
		return CHANNEL_NAME;
	}

	@Override
	public void preGetPhoneInfo(final AuthListener listener) {
		Logger.debug("CuAuthImpl", "preGetPhoneInfo appId: " + appId);
		initSdk();
		// Same SDK request as login; only the success and fail codes handed to parseResult differ.
		helper.login(serviceType, new ResultListener() {
			@Override
			public void onResult(String data) {
				parseResult(data, listener, new ParseListener() {
					@Override
					public void onResponse(String msg) {
						Logger.debug("CuAuthImpl", "cu preGetPhoneInfo = " + msg);
					}

					@Override
					public void onError(Exception e) {
						Logger.warn("CuAuthImpl", "cu getAccessCode e: " + e.getMessage());
					}

					@Override
					public void onComplete() {

					}

					@Override
					public int successCode() {
						return 7000;
					}

					@Override
					public int failCode() {
						return 7001;
					}
				});
			}
		});
	}

	@Override
	public void setConfig(String appId, String appSecret, int timeout, Bundle ex) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.serviceType = timeout;
	}

	@Override
	public void login(final AuthListener listener) {
		Logger.debug("CuAuthImpl", "login appId: " + appId);
		initSdk();
		// Each login makes a fresh request rather than reusing a pre-fetch result.
		helper.login(serviceType, new ResultListener() {
			@Override
			public void onResult(String data) {
				parseResult(data, listener, new ParseListener() {
					@Override
					public void onResponse(String msg) {
						Logger.debug("CuAuthImpl", "cu login getLoginToken result: " + msg);
					}

					@Override
					public void onError(Exception e) {
						Logger.warn("CuAuthImpl", "cu loginAuth login e: " + e.getMessage());
					}

					@Override
					public void onComplete() {

					}

					@Override
					public int successCode() {
						return 6000;
					}

					@Override
					public int failCode() {
						return 6001;
					}
				});
			}
		});
	}
}
