/*
 * Wraps the quicklogin LoginHelper SDK as a single shared auth channel. initLogin or setConfig
 * stores the appId. preGetPhoneInfo then sets up the SDK with that appId and asks for an access
 * code with a 5000 timeout, reporting 7000 or 7001. On success it keeps the code, number, operator
 * type and trace id on the instance. login hands that kept result to the listener as 6000, or 6006
 * if none is held, and clears it, so each successful preGetPhoneInfo feeds at most one login.
 */
package cn.jiguang.verifysdk.auth.ct;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cc.quicklogin.sdk.LoginHelper;
import cc.quicklogin.sdk.open.LoginInfo;
import cc.quicklogin.sdk.open.LoginResultListener;

import cn.jiguang.verifysdk.core.auth.AuthListener;
import cn.jiguang.verifysdk.core.auth.AuthProvider;
import cn.jiguang.verifysdk.util.Logger;

public class CtAuthImpl extends AuthProvider {
	private static final String CHANNEL_NAME = CHANNEL_CT4;
	private String appId;
	private Context context;
	private boolean sdkInited = false;
	private static volatile AuthProvider instance;
	private String accessCode;

	private String phoneNumber;
	private String operatorType;
	private String traceId;

	/**
	 * Only the first getInstance call builds the instance, so the Context from any later call is
	 * ignored.
	 */
	private CtAuthImpl(Context context) {
		this.context = context;
	}

	public static AuthProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (CtAuthImpl.class) {
				if (instance == null) {
					instance = new CtAuthImpl(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Runs the SDK init once; after sdkInited is true, a later initLogin or setConfig appId no
	 * longer reaches LoginHelper.
	 */
	private void initSdk() {
		Logger.debug("Ct4AuthImpl", "init  ct sdk  == init: " + sdkInited);
		if (!sdkInited) {
			LoginHelper.init(context, appId);
			if (Logger.debugEnabled) {
				LoginHelper.getInstance().setDebug();
			}
			Logger.info("Ct4AuthImpl", "init  ct sdk  == appId: " + appId);
			sdkInited = true;
		}
	}

	@Override
	public void getToken(AuthListener listener) {
		Logger.debug("Ct4AuthImpl", "start ct getToken");
	}

	@Override
	public void initLogin(String appKey, String channel, int timeout, Bundle ex) {
		this.appId = appKey;
		Logger.info("Ct4AuthImpl", "initLogin :" + appKey);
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
		Logger.debug("Ct4AuthImpl", "preGetPhoneInfo :" + appId);

		initSdk();
		LoginHelper.getInstance().getAccessCode(new LoginResultListener() {
			@Override
			public void onComplete(LoginInfo loginInfo) {
				// These defaults are what gets reported if a getter throws: resultCode -1 forces
				// the 7001 branch. If the throw happens after getResultCode returned 0, the
				// success branch runs with the fields read so far and empty strings for the rest.
				int resultCode = -1;
				String resultMsg = "";
				String operatorType = "";
				String accessCode = "";
				String traceId = "";
				String phoneNumber = "";
				try {
					resultCode = loginInfo.getResultCode();
					resultMsg = loginInfo.getMsg();
					Logger.debug("Ct4AuthImpl", "ct getToken resultCode=" + resultCode + " getMsg=" + resultMsg);
					operatorType = loginInfo.getOperatorType();
					traceId = loginInfo.getTraceId();
					accessCode = loginInfo.getAccessCode();
					phoneNumber = loginInfo.getMobile();
				} catch (Throwable t) {
					Logger.error("Ct4AuthImpl", "preGetPhoneInfo Throwable "+t.getMessage());
				}
				if (resultCode == 0) {
					String result = "ct4 getToken code=" + accessCode + " phoneNum=" + phoneNumber;
					Logger.debug("Ct4AuthImpl", result);
					// Cached so a following login can report them without another SDK request.
					CtAuthImpl.this.operatorType = operatorType;
					CtAuthImpl.this.accessCode = accessCode;
					CtAuthImpl.this.phoneNumber = phoneNumber;
					CtAuthImpl.this.traceId = traceId;
					listener.onResult(CHANNEL_NAME, result, 7000, operatorType, 0, resultMsg, accessCode, phoneNumber, traceId, null);
				} else {
					Logger.debug("Ct4AuthImpl", "onGetAccessCodeFail");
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
		// Copies the cached pre-fetch result, then nulls the fields, so a second login without a
		// new preGetPhoneInfo finds nothing and reports 6006.
		String accessCode = this.accessCode;
		String phoneNum = this.phoneNumber;
		String operatorType = this.operatorType;
		String traceId = this.traceId;
		this.accessCode = null;
		this.phoneNumber = null;
		this.operatorType = null;
		this.traceId = null;

		Logger.debug("Ct4AuthImpl", "login appId: " + appId);
		// Both values must be non-empty: a pre-fetch that returned 0 but an empty mobile still
		// ends here as 6006.
		if (!TextUtils.isEmpty(accessCode) && !TextUtils.isEmpty(phoneNum)) {
			listener.onResult(CHANNEL_NAME, "", 6000, operatorType, 0, "ct4 login sussess", accessCode, phoneNum, traceId, null);
		} else {
			Logger.warn("Ct4AuthImpl", "ct login e . prelogin result invalid . ");
			// On failure the number and trace id go out as empty strings, while any partial access
			// code is still passed along.
			listener.onResult(CHANNEL_NAME, "", 6006, operatorType, 0, "ct4 login fail", accessCode, "", "", null);
		}
	}
}
