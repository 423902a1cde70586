package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

/** Stand-in for the QQ wallet SDK's API object. */
public interface IOpenApi {
	/** Passes a QQ wallet result intent to the listener as a response; false when the intent is none. */
	boolean handleIntent(Intent intent, IOpenApiListener listener);
}
