package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's payment task: payV2 hands the order to the Alipay app (or its web
 * page) and waits for the outcome. Neither is here, so it answers at once that the user cancelled
 * (resultStatus 6001), unpaid.
 */
public class PayTask {
	public PayTask(Activity activity) {
	}

	public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "用户取消");
		return result;
	}
}
