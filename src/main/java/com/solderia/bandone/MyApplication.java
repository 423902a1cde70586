/*
 * Runs once at process start. It points PrefsManager at the private "user" preferences file, which
 * every screen reads through getInstance, then sets up Umeng analytics and Bugly crash reporting.
 */
package com.solderia.bandone;

import android.app.Application;

import app.util.PrefsManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		PrefsManager.getInstance().setPreferences(getApplicationContext().getSharedPreferences("user", MODE_PRIVATE));
		UMConfigure.init(this,"YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
	}
}
