/*
 * Drives the quicklogin LoginHelper SDK for this channel as a single shared instance. initLogin or
 * setConfig stores the appId used by the one-time SDK init. preGetPhoneInfo calls preLogin and
 * reports 7000 or 7001, storing the code and number on success. login makes its own getAccessCode
 * request and reports 6000 or 6001 from that reply, not from the stored values. Both requests pass
 * a 5000 timeout.
 */
package cn.jiguang.verifysdk.auth.cu3;

import android.content.Context;
import android.os.Bundle;

import cc.quicklogin.sdk.LoginHelper;
import cc.quicklogin.sdk.open.LoginInfo;
import cc.quicklogin.sdk.open.LoginResultListener;

import cn.jiguang.verifysdk.core.auth.AuthListener;
import cn.jiguang.verifysdk.core.auth.AuthProvider;
import cn.jiguang.verifysdk.util.Logger;

public class Cu3AuthImpl extends AuthProvider {
	private static final String CHANNEL_NAME = CHANNEL_CU3;
	private String appId;
	private Context context;
	private boolean sdkInited = false;
	private static volatile AuthProvider instance;
	private String accessCode;
	private String phoneNumber;

	/**
	 * Only the first getInstance call builds the instance, so the Context from any later call is
	 * ignored.
	 */
	private Cu3AuthImpl(Context context) {
		this.context = context;
	}

	public static AuthProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (Cu3AuthImpl.class) {
				if (instance == null) {
					instance = new Cu3AuthImpl(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Runs once; a later change of appId does not re-init LoginHelper.
	 */
	private void initSdk() {
		Logger.debug("Cu3AuthImpl", "init  cu sdk  == init: " + sdkInited);
		if (!sdkInited) {
			LoginHelper.init(context, appId);
			if (Logger.debugEnabled) {
				LoginHelper.getInstance().setDebug();
			}
			Logger.info("Cu3AuthImpl", "init  cu sdk  == appId: " + appId);
			sdkInited = true;
		}
	}

	@Override
	public void getToken(AuthListener listener) {
		Logger.debug("Cu3AuthImpl", "start cu getToken");
	}

	@Override
	public void initLogin(String appKey, String channel, int timeout, Bundle ex) {
		this.appId = appKey;
		Logger.info("Cu3AuthImpl", "initLogin :" + appKey);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getName() {
		return CHANNEL_NAME;
	}

	@Override
	public void preGetPhoneInfo(final AuthListener listener) {
		Logger.debug("Cu3AuthImpl", "preGetPhoneInfo :" + appId);

		initSdk();
		LoginHelper.getInstance().preLogin(new LoginResultListener() {
			@Override
			public void onComplete(LoginInfo loginInfo) {
				// If a getter throws, these defaults are reported; resultCode -1 forces 7001,
				// whereas a throw after reading 0 reports 7000 with partial fields.
				int resultCode = -1;
				String resultMsg = "";
				String operatorType = "";
				String accessCode = "";
				String traceId = "";
				String phoneNumber = "";
				try {
					resultCode = loginInfo.getResultCode();
					resultMsg = loginInfo.getMsg();
					Logger.debug("Cu3AuthImpl", "cu getToken resultCode=" + resultCode + " getMsg=" + resultMsg);
					operatorType = loginInfo.getOperatorType();
					traceId = loginInfo.getTraceId();
					accessCode = loginInfo.getAccessCode();
					phoneNumber = loginInfo.getMobile();
				} catch (Throwable t) {
					Logger.error("Cu3AuthImpl", "preGetPhoneInfo Throwable "+t.getMessage());
				}
				if (resultCode == 0) {
					String result = "cu3 getToken code=" + accessCode + " phoneNum=" + phoneNumber;
					Logger.debug("Cu3AuthImpl", result);
					Cu3AuthImpl.this.accessCode = accessCode;
					Cu3AuthImpl.this.phoneNumber = phoneNumber;
					listener.onResult(CHANNEL_NAME, result, 7000, operatorType, 0, resultMsg, accessCode, phoneNumber, traceId, null);
				} else {
					Logger.debug("Cu3AuthImpl", "onGetAccessCodeFail");
					listener.onResult(CHANNEL_NAME, "", 7001, operatorType, resultCode, resultMsg, accessCode, phoneNumber, traceId, null);
				}
			}
		}, 5000);
	}

	@Override
	public void setConfig(String appId, String appSecret, int timeout, Bundle ex) {
		this.appId = appId;
	}

	@Override
	public void login(final AuthListener listener) {
		Logger.debug("Cu3AuthImpl", "login :" + appId);

		initSdk();
		LoginHelper.getInstance().getAccessCode(new LoginResultListener() {
			@Override
			public void onComplete(LoginInfo loginInfo) {
				// Starts as failure and switches to 6000 only when getResultCode returns 0. If
				// that getter throws, the call reports 6001 with resultCode -1.
				int action = 6001;
				int resultCode = -1;
				String resultMsg = null;
				String phoneNumber = null;
				String accessCode = null;
				String traceId = null;
				try {
					resultCode = loginInfo.getResultCode();
					if (resultCode == 0) {
						action = 6000;
					}
					resultMsg = loginInfo.getMsg();
					accessCode = loginInfo.getAccessCode();
					phoneNumber = loginInfo.getMobile();
					traceId = loginInfo.getTraceId();
					Logger.debug("Cu3AuthImpl", loginInfo.toString());
				} catch (Throwable t) {
					Logger.error("Cu3AuthImpl", "login Throwable "+t.getMessage());
				}
				// Reported fields stay null when their getter was not reached; operator type is
				// always null here.
				listener.onResult(CHANNEL_NAME, null, action, null, resultCode, resultMsg, accessCode, phoneNumber, traceId, null);
			}
		}, 5000);
	}
}
