package com.tencent.tauth;

/** Stand-in for the QQ connect SDK's result listener: one of these is called per login. */
public interface IUiListener {
	/** response: the login's JSONObject (ret, openid, access_token, expires_in). */
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
