package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Stand-in for the QQ connect SDK's entry point: login opens the QQ app's login screen for a result,
 * and onActivityResultData turns the result intent it sends back (KEY_RESPONSE: the login's JSON
 * with ret, openid and access_token; or KEY_ERROR_CODE and KEY_ERROR_MSG) into the listener's calls.
 * Without the QQ app, login reports "not installed" through onError. It keeps no session.
 */
public class Tencent {
	public static final int REQUEST_LOGIN = 11101;
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
	public static final String KEY_RESPONSE = "key_response";
	public static final String KEY_ERROR_CODE = "key_error_code";
	public static final String KEY_ERROR_MSG = "key_error_msg";
	public static final int ERROR_NOT_INSTALLED = -1;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return false;
	}

	/** 0 when the QQ app's login screen opened, else ERROR_NOT_INSTALLED after listener.onError. */
	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN).setPackage("com.tencent.mobileqq")
				.putExtra("appid", appId).putExtra("scope", scope);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ not installed", null));
			return ERROR_NOT_INSTALLED;
		}
		activity.startActivityForResult(intent, REQUEST_LOGIN);
		return 0;
	}

	/** True when the result was a login's, which then reached the listener. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN || listener == null) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
		} else if (data.getIntExtra(KEY_ERROR_CODE, 0) != 0) {
			listener.onError(new UiError(data.getIntExtra(KEY_ERROR_CODE, 0), data.getStringExtra(KEY_ERROR_MSG), null));
		} else {
			try {
				listener.onComplete(new JSONObject(data.getStringExtra(KEY_RESPONSE)));
			} catch (Exception e) {
				listener.onError(new UiError(-4, "bad login response", data.getStringExtra(KEY_RESPONSE)));
			}
		}
		return true;
	}
}
