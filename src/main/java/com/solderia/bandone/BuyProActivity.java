/*
 * Sells the Pro upgrade. On open it fetches the price on a worker thread and lets the user choose
 * WeChat, Alipay or QQ payment by tapping check icons. Paying needs a stored user id and, from
 * Android M on, the phone-state permission; without an id a LoginDialog offers QQ or WeChat login.
 * The QQ result comes back through onActivityResult into QqLoginListener, which stores the id and
 * VIP flag in PrefsManager. Alipay orders are paid and then verified with the server on a
 * background thread, WeChat orders are handed to the WeChat app, and QQ payment only shows a
 * notice.
 */
package com.solderia.bandone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.BandOneApi;
import app.dialog.LoginDialog;
import app.util.PrefsManager;
import app.util.ToastHelper;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.solderia.bandone.widget.Button;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyProActivity extends Activity implements View.OnClickListener,
		LoginDialog.LoginListener, Button.ButtonListener {
	private View purchaseLayout, payingLayout;
	private TextView priceLabel;
	private ImageView backIcon, wxPayCheck, alipayCheck, qqPayCheck;
	private Button payButton, paidReturnButton, payProblemButton;

	private ProgressDialog progressDialog;
	private ToastHelper messageHelper;
	/**
	 * Index of the chosen payment: 0 is WeChat, 1 is Alipay and 2 is QQ. The field starts at 0, so
	 * WeChat is used until another check icon is tapped.
	 */
	private int payMethod;
	/**
	 * Price from the server, divided by 100 for display; it is set only when the fetch returns a
	 * positive value.
	 */
	private long price;

	private IWXAPI wxApi;
	private IOpenApi openApi;

	private LoginDialog loginDialog;
	private Tencent tencent;
	private QqLoginListener loginListener;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Tencent instance and loginListener must exist before any login, because
		// onActivityResult hands QQ results to this listener.
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		loginListener = new QqLoginListener();

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		openApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");

		messageHelper = new ToastHelper(this);
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while a network call or a verification is
		// running.
		progressDialog.setCancelable(false);

		loginDialog = new LoginDialog(this);
		loginDialog.setListener(this);

		setContentView(R.layout.activity_buypro);

		purchaseLayout = findViewById(R.id.purchaseLayout);
		payingLayout = findViewById(R.id.payingLayout);
		// The paying layout stays hidden until an order has been created.
		payingLayout.setVisibility(View.GONE);

		TextView introLabel1 = findViewById(R.id.proIntro1);
		TextView introLabel2 = findViewById(R.id.proIntro2);
		TextView introLabel3 = findViewById(R.id.proIntro3);
		// A first-line margin of 0 and 12 dp for the remaining lines gives each intro paragraph a
		// hanging indent; one span object is applied to all three strings.
		LeadingMarginSpan.Standard indentSpan = new LeadingMarginSpan.Standard(0, AppConfig.dpToPx(12));

		SpannableString sp = new SpannableString(getString(R.string.pro_intro_1));
		sp.setSpan(indentSpan, 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		introLabel1.setText(sp);
		sp = new SpannableString(getString(R.string.pro_intro_2));
		sp.setSpan(indentSpan, 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		introLabel2.setText(sp);
		sp = new SpannableString(getString(R.string.pro_intro_3));
		sp.setSpan(indentSpan, 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		introLabel3.setText(sp);

		priceLabel = findViewById(R.id.priceLabel);

		backIcon = findViewById(R.id.backIcon);
		backIcon.setOnClickListener(this);
		alipayCheck = findViewById(R.id.alipayCheck);
		alipayCheck.setOnClickListener(this);
		wxPayCheck = findViewById(R.id.wxpayCheck);
		wxPayCheck.setOnClickListener(this);
		qqPayCheck = findViewById(R.id.qqpayCheck);
		qqPayCheck.setOnClickListener(this);
		payButton = findViewById(R.id.payButton);
		payButton.setListener(this);
		paidReturnButton = findViewById(R.id.paidReturnButton);
		paidReturnButton.setListener(this);
		payProblemButton = findViewById(R.id.payProblemButton);
		payProblemButton.setListener(this);

		showLoading(R.string.loading);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// getVipPrice blocks on the network, hence the worker thread. A result of 0 or
				// less disables the pay button, so no order can be started without a price.
				int result = BandOneApi.getVipPrice();
				dismissLoading();
				if (result <= 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							payButton.setEnabled(false);
							messageHelper.showLong(R.string.get_price_failed);
						}
					});
				} else {
					price = result;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Uses integer division: a price of 3000 shows as ¥30.00, and any
							// remainder below 100 does not appear in the label.
							int yuanAmount = (int) (price / 100);
							priceLabel.setText("¥" + yuanAmount + ".00");
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the QQ login activity result to the Tencent SDK so that QqLoginListener
		// receives its callback.
		Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
	}

	private void showLoading(int id) {
		progressDialog.setMessage(getString(id));
		progressDialog.show();
	}

	private void dismissLoading() {
		progressDialog.dismiss();
	}

	/**
	 * Can be called from any thread, because it posts the swap of the two layouts to the UI
	 * thread. Passing true shows the paying layout; passing false returns to the purchase layout.
	 */
	private void showPayingState(final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				purchaseLayout.setVisibility(flag ? View.GONE : View.VISIBLE);
				payingLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) {
			Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
			finish();
		} else if (v == wxPayCheck) {
			// Each branch sets payMethod and turns exactly one check icon on, so the icons match
			// the stored choice.
			payMethod = 0;
			wxPayCheck.setImageResource(R.drawable.check_on);
			alipayCheck.setImageResource(R.drawable.check_off);
			qqPayCheck.setImageResource(R.drawable.check_off);
		} else if (v == alipayCheck) {
			payMethod = 1;
			wxPayCheck.setImageResource(R.drawable.check_off);
			alipayCheck.setImageResource(R.drawable.check_on);
			qqPayCheck.setImageResource(R.drawable.check_off);
		} else if (v == qqPayCheck) {
			payMethod = 2;
			wxPayCheck.setImageResource(R.drawable.check_off);
			alipayCheck.setImageResource(R.drawable.check_off);
			qqPayCheck.setImageResource(R.drawable.check_on);
		}
	}

	/**
	 * Posts the toast to the UI thread so the background payment and login threads can call it.
	 */
	public void showMessage(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageHelper.showShort(resId);
			}
		});
	}

	/**
	 * Runtime permission checks apply only from Android M on; earlier versions grant the
	 * permission at install, so true is returned.
	 */
	private boolean hasPhonePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			return permissionState == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	public void requestPhonePermission() {
		// Request code 0 is the case handled in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case 0:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					messageHelper.showLong(R.string.permission_grant_success);
				} else {
					messageHelper.showShort(R.string.permission_grant_failed);
					// After a denial this returns false when the system will not show the prompt
					// again, so a dialog explains the permission instead.
					boolean alertPerm = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
					if (!alertPerm) {
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.caution)
								.setMessage(getString(R.string.phone_perm_info))
								.setPositiveButton(R.string.known, null)
								.create();
						dialog.show();
					}
				}
				break;
		}
	}

	@Override
	public void onButtonClick(Button button) {
		// paidReturnButton leaves through LoadingActivity. payProblemButton goes back to the
		// purchase layout so the user can choose a method and pay again.
		if (button == paidReturnButton) {
			Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
			finish();
		} else if (button == payProblemButton) {
			showPayingState(false);
		} else if (button == payButton) {
			// -1 is the default when no login has stored an id; in that case the login dialog
			// opens instead of a payment.
			final int userId = PrefsManager.getInstance().getInt("id", -1);
			if (userId == -1) {
				loginDialog.show();
			} else {
				// Without the permission, tapping pay only requests it; the user has to tap pay
				// again after granting it.
				if (hasPhonePermission()) {
					if (payMethod == 1) {
						new Thread() {
							@Override
							public void run() {
								// Order creation and payV2 both block, so the whole Alipay flow
								// runs on this thread. A null order shows create_order_failed and
								// leaves the purchase layout in place.
								String orderInfo = BandOneApi.createAlipayOrder(userId);
								if (orderInfo != null) {
									showPayingState(true);
									PayTask alipay = new PayTask(BuyProActivity.this);
									Map<String, String> result = alipay.payV2(orderInfo, true);
									if (result != null) {
										String resultStatus = result.get("resultStatus");
										// Only a resultStatus of "9000" counts as success. Any
										// other status, including a missing one, shows pay_failed,
										// and a null result map shows nothing.
										if (resultStatus != null && resultStatus.equals("9000")) {
											showMessage(R.string.pay_success);

											String outTradeNo = null;
											try {
												// The result entry is a JSON string, and
												// out_trade_no is read from its
												// alipay_trade_app_pay_response object. A parse
												// failure leaves outTradeNo null, so the server
												// verification is skipped.
												JSONObject resultObj = new JSONObject(result.get("result"));
												JSONObject obj = resultObj.getJSONObject("alipay_trade_app_pay_response");
												outTradeNo = obj.getString("out_trade_no");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
											if (outTradeNo != null) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// showLoading is posted to the UI thread.
														// verifyAlipayTrade then runs on this worker thread,
														// and the dialog closes after it returns.
														showLoading(R.string.verifying);
													}
												});
												BandOneApi.verifyAlipayTrade(outTradeNo);
												dismissLoading();
											}
										} else {
											showMessage(R.string.pay_failed);
										}
									}
								} else {
									showMessage(R.string.create_order_failed);
								}
							}
						}.start();
					} else if (payMethod == 0) {
						// Checked before any order is created, so no WeChat order is made when the
						// app is not installed.
						if (!wxApi.isWXAppInstalled()) {
							messageHelper.showLong(R.string.wx_not_installed);
						} else {
							new Thread() {
								@Override
								public void run() {
									// The device's local IP is sent with the WeChat order request.
									String ip = BandOneApi.getLocalIp(getApplicationContext());
									Map<String, String> orderParams = BandOneApi.createWxpayOrder(userId, ip);
									if (orderParams != null) {
										showPayingState(true);
										// Copies the server's order fields into the PayReq by
										// their lowercase keys and carries the trade number in
										// extData. sendReq hands the request to the WeChat app; no
										// payment result is handled in this class.
										PayReq payReq = new PayReq();
										payReq.appId = orderParams.get("appid");
										payReq.partnerId = orderParams.get("partnerid");
										payReq.prepayId = orderParams.get("prepayid");
										payReq.nonceStr = orderParams.get("noncestr");
										payReq.timeStamp = orderParams.get("timestamp");
										payReq.packageValue = orderParams.get("package");
										payReq.sign = orderParams.get("sign");
										payReq.extData	= orderParams.get("trade_no");
										wxApi.sendReq(payReq);
									} else {
										showMessage(R.string.create_order_failed);
									}
								}
							}.start();
						}
					} else if (payMethod == 2) {
						messageHelper.showShort(R.string.wait_for_qqpay);
					}
				} else {
					requestPhonePermission();
				}
			}
		}
	}

	/**
	 * Receives the QQ login result. Errors and cancels are ignored, which leaves the user logged
	 * out.
	 */
	private class QqLoginListener implements IUiListener {
		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onComplete(Object response) {
			//存储身份信息
			final JSONObject resp = (JSONObject) response;
			try {
				// Only a ret of 0 continues: the openid is sent to the server on a worker thread
				// to get an account id. Any other ret shows login_failed, and a missing field
				// throws a JSONException that is only printed.
				if (resp.getInt("ret") == 0) {
					final String qqOpenId = resp.getString("openid");
					showLoading(R.string.logining);
					new Thread() {
						@Override
						public void run() {
							int result = BandOneApi.loginQq(qqOpenId);
							if (result > 0) {
								// edit, put and commit are called in that order on the shared
								// PrefsManager. A positive result is stored as "id", which the pay
								// button checks.
								PrefsManager.getInstance().edit();
								PrefsManager.getInstance().putInt("id", result);
								PrefsManager.getInstance().commit();

								// A negative VIP result leaves the stored "ctft" flag unchanged. A
								// result of 1 stores true and shows login_unlocked; any other
								// non-negative value stores false.
								int isVip = BandOneApi.getUserVip(result);
								if (isVip >= 0) {
									PrefsManager.getInstance().edit();
									PrefsManager.getInstance().putBoolean("ctft", (isVip == 1));
									PrefsManager.getInstance().commit();
								}
								showMessage((isVip == 1) ? R.string.login_unlocked : R.string.login_success);
							} else {
								showMessage(R.string.login_failed);
							}
							dismissLoading();
						}
					}.start();
				} else {
					messageHelper.showLong(R.string.login_failed);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onQqLogin() {
		// A login starts only when no valid QQ session exists; otherwise the tap does nothing
		// here.
		if (!tencent.isSessionValid()) {
			tencent.login(BuyProActivity.this, "all", loginListener);
		}
	}

	@Override
	public void onWxLogin() {
		// Asks the WeChat app for authorization with the snsapi_userinfo scope; the response is
		// not handled in this class.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		wxApi.sendReq(req);
	}

	@Override
	public void onToggle(Button button, boolean on) {

	}

	/**
	 * Empty so the system back key is ignored; the back icon and paidReturnButton both leave
	 * through LoadingActivity.
	 */
	@Override
	public void onBackPressed() {

	}
}
