/*
 * Receives WeChat pay responses through the WeChat open SDK and finishes once each one is handled.
 * A pay response with errCode 0 shows a success toast, and then a worker thread sends the
 * payment's extData to the backend for verification behind a non-cancelable dialog before the
 * activity finishes. A failed payment shows a failure toast and finishes, and any response that is
 * not a pay response finishes without a message.
 */
package com.solderia.bandone.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.api.BandOneApi;

import app.util.ToastHelper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solderia.bandone.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxApi;
	private ProgressDialog progressDialog;
	private ToastHelper toaster;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toaster = new ToastHelper(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current and passes the new result to the SDK, because a reused activity
		// receives later responses here.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == 0) {
				toaster.showLong(R.string.pay_success);
				// Only pay-command responses reach this branch, so resp is read as a PayResp.
				final String extData = ((PayResp) resp).extData;
				showProgress(R.string.verifying);
				new Thread() {
					
					@Override
					public void run() {
						BandOneApi.verifyWxPayTrade(extData);
						dismissProgress();
						finish();
					}
					
				}.start();
			} else {
				toaster.showLong(R.string.pay_failed);
				finish();
			}
		} else {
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
