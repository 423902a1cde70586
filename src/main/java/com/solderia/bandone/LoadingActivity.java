/*
 * Shows the loading layout for 500 ms, then opens MainActivity and finishes. It forwards either
 * the newProject flag or a projectName from its own intent, and newProject wins when both are
 * present.
 */
package com.solderia.bandone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.umeng.analytics.MobclickAgent;

public class LoadingActivity extends Activity {
	private boolean newProject;
	private String projectName;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_loading);

		newProject = getIntent().getBooleanExtra("newProject", false);
		projectName  = getIntent().getStringExtra("projectName");

		// The Handler is created on the UI thread, so openMain runs there after the delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openMain();
			}
		}, 500);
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

	private void openMain() {
		Intent intent = new Intent(this, MainActivity.class);
		if (newProject) {
			intent.putExtra("newProject", true);
		} else if (projectName != null) {
			intent.putExtra("projectName", projectName);
		}
		startActivity(intent);
		// Finishing keeps this screen out of the back stack.
		finish();
	}
}
