/*
 * Handles a WeChat login response passed in the launch intent's extras, and finishes once it is
 * done. A success code with a token starts a worker thread that logs in with the backend, saves
 * the returned user id and a membership flag to preferences, and shows a result toast on the UI
 * thread. That thread then dismisses the progress dialog and finishes the activity.
 */
package com.solderia.bandone.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.api.BandOneApi;

import app.util.ToastHelper;
import app.util.PrefsManager;

import com.solderia.bandone.R;

public class WXEntryActivity extends Activity {
	
	private ToastHelper toaster;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		toaster = new ToastHelper(this);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setCancelable(false);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			// Only errCode 0 with a token goes on to login. Any other code, no token, or missing
			// extras, closes the activity at once.
			int errCode = b.getInt("_wxapi_baseresp_errcode");
			if (errCode == 0) {
				final String token = b.getString("_wxapi_sendauth_resp_token");
				if (token == null) {
					finish();
					return;
				}
				showProgress(R.string.logining);
				new Thread() {
					
					@Override
					public void run() {
						int ret = BandOneApi.loginWeChat(token);
						// A positive result is taken as the user id; zero or a negative value
						// counts as a failed login.
						if (ret > 0) {
							// Each write to the shared PrefsManager instance is wrapped in an edit
							// and commit pair.
							PrefsManager.getInstance().edit();
							PrefsManager.getInstance().putInt("id", ret);
							PrefsManager.getInstance().commit();
							int vip = BandOneApi.getUserVip(ret);
							// A negative vip leaves any stored ctft flag unchanged; 1 stores true,
							// and any other non-negative value stores false.
							if (vip >= 0) {
								PrefsManager.getInstance().edit();
								PrefsManager.getInstance().putBoolean("ctft", vip == 1);
								PrefsManager.getInstance().commit();
							}
							showToast(vip == 1 ? R.string.login_unlocked : R.string.login_success);
						} else {
							showToast(R.string.login_failed);
						}
						dismissProgress();
						finish();
					}
					
				}.start();
			} else {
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
	
	/**
	 * This is called from the worker thread, so the toast is posted to the UI thread.
	 */
	public void showToast(final int resId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				toaster.showShort(resId);
			}
			
		});
	}

}
