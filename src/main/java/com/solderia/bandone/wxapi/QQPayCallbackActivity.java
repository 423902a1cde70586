/*
 * Receives the result of a QQ wallet payment through the QQ open pay SDK and closes itself once
 * that result is handled. A successful PayResponse shows a toast, and then a worker thread
 * verifies the trade's serial number with the backend behind a non-cancelable progress dialog
 * before the activity finishes. A failed payment, a response of another type or a null response
 * shows a failure toast and finishes at once.
 */
package com.solderia.bandone.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.api.BandOneApi;

import app.util.ToastHelper;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;
import com.solderia.bandone.R;

public class QQPayCallbackActivity extends Activity implements IOpenApiListener {

	private IOpenApi openApi;
	private ProgressDialog progressDialog;
	private ToastHelper toaster;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toaster = new ToastHelper(this);
		progressDialog = new ProgressDialog(this);
		// The dialog is not cancelable, so it stays up until the verification thread dismisses it.
		progressDialog.setCancelable(false);
		openApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
		openApi.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent returns it, because a reused activity receives later
		// results here rather than in onCreate.
		setIntent(intent);
		openApi.handleIntent(intent, this);
	}

	@Override
	public void onOpenResponse(BaseResponse response) {
		if (response == null) {
			toaster.showLong(R.string.pay_failed);
			finish();
		} else if (response instanceof PayResponse) {
			PayResponse payResponse = (PayResponse) response;
			if (payResponse.isSuccess()) {
				toaster.showLong(R.string.pay_success);
				final String serialNumber = payResponse.serialNumber;
				showProgress(R.string.verifying);
				new Thread() {

					@Override
					public void run() {
						// The verification result is not read; the activity finishes either way.
						BandOneApi.verifyQqPayTrade(serialNumber);
						dismissProgress();
						finish();
					}

				}.start();
			} else {
				toaster.showLong(R.string.pay_failed);
				finish();
			}
		} else {
			toaster.showLong(R.string.pay_failed);
			finish();
		}
	}
	
	public void showProgress(int resId) {
		progressDialog.setMessage(getString(resId));
		progressDialog.show();
	}

	public void dismissProgress() {
		progressDialog.dismiss();
	}

}
