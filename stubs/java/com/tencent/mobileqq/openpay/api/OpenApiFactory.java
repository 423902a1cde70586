package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

/**
 * Stand-in for the QQ wallet SDK's factory. The result intent the QQ app sends back carries
 * EXTRA_COMMAND ("pay" for a payment), EXTRA_RET_CODE (0 success), EXTRA_RET_MSG and, for a
 * payment, EXTRA_SERIAL_NUMBER.
 */
public class OpenApiFactory {
	public static final String EXTRA_COMMAND = "openpay_command";
	public static final String EXTRA_RET_CODE = "openpay_ret_code";
	public static final String EXTRA_RET_MSG = "openpay_ret_msg";
	public static final String EXTRA_SERIAL_NUMBER = "openpay_serial_number";

	public static IOpenApi getInstance(Context context, String appId) {
		return new IOpenApi() {
			@Override
			public boolean handleIntent(Intent intent, IOpenApiListener listener) {
				if (intent == null || intent.getStringExtra(EXTRA_COMMAND) == null) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				if ("pay".equals(intent.getStringExtra(EXTRA_COMMAND))) {
					PayResponse pay = new PayResponse();
					pay.serialNumber = intent.getStringExtra(EXTRA_SERIAL_NUMBER);
					response = pay;
				}
				response.retCode = intent.getIntExtra(EXTRA_RET_CODE, -1);
				response.retMsg = intent.getStringExtra(EXTRA_RET_MSG);
				listener.onOpenResponse(response);
				return true;
			}
		};
	}
}
