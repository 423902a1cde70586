/*
 * Shows the about screen. Two buttons open WebViewActivity on the user agreement or the privacy
 * policy, and the stored account id is shown when one exists. The back icon restarts
 * LoadingActivity and closes this screen. Umeng page tracking is paired in onResume and onPause.
 */
package com.solderia.bandone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PrefsManager;

import com.umeng.analytics.MobclickAgent;
import com.solderia.bandone.widget.Button;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Leaving goes through LoadingActivity, which opens MainActivity, instead of popping back;
		// finish keeps this screen off the back stack.
		ImageView back = findViewById(R.id.backButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AboutActivity.this, LoadingActivity.class);
				startActivity(intent);
				finish();
			}
		});

		Button userAgreementButton = findViewById(R.id.userAgreementButton);
		userAgreementButton.setListener(new Button.ButtonListener() {
			@Override
			public void onButtonClick(Button button) {
				Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
				intent.putExtra("showType", WebViewActivity.USER_AGREEMENT_TYPE);
				// Both document buttons send fromAbout as true, along with the page type in
				// showType.
				intent.putExtra("fromAbout", true);
				startActivity(intent);
			}

			@Override
			public void onToggle(Button button, boolean on) {

			}
		});

		Button privacyPolicyButton = findViewById(R.id.privacyPolicyButton);
		privacyPolicyButton.setListener(new Button.ButtonListener() {
			@Override
			public void onButtonClick(Button button) {
				Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
				intent.putExtra("showType", WebViewActivity.PRIVACY_POLICY_TYPE);
				intent.putExtra("fromAbout", true);
				startActivity(intent);
			}

			@Override
			public void onToggle(Button button, boolean on) {

			}
		});

		TextView userIdLabel = findViewById(R.id.userIdLabel);
		// The id defaults to -1 when no login has stored one, so the label is hidden for -1 and
		// for any value of 0 or less.
		int userId = PrefsManager.getInstance().getInt("id", -1);
		if (userId > 0) {
			userIdLabel.setVisibility(View.VISIBLE);
			userIdLabel.setText(String.valueOf(userId));
		} else {
			userIdLabel.setVisibility(View.GONE);
		}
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

	/**
	 * Left empty so the system back key does nothing; the back icon is the way to leave.
	 */
	@Override
	public void onBackPressed() {

	}
}
