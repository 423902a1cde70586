package app.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;

import storage.StoragePaths;

// A plain Application: the app's own start-up (analytics, crash reports) is no part of this job.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CopyAssetTest {

	@Test
	public void copyAssetUnpacksTheDemoProjectIntoTheProjectFolder() {
		Context context = RuntimeEnvironment.getApplication();
		StoragePaths.init(context);
		FileUtils.copyAsset(context.getAssets(), "Demo Project", StoragePaths.projectDir);
		assertTrue(new File(StoragePaths.projectDir, "示例工程-1.bop").length() > 0);
		// A missing asset is logged and leaves the folder as it was.
		FileUtils.copyAsset(context.getAssets(), "none", StoragePaths.projectDir);
		assertEquals(1, new File(StoragePaths.projectDir).list().length);
	}
}
