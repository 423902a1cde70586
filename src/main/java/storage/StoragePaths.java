package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders under external storage. Folders that callers join with a file name end with
 * a separator; rootPath does not, since it is compared with File.getAbsolutePath().
 */
public class StoragePaths {
	public static String rootPath;
	public static String baseDir;
	public static String projectDir;
	public static String instrumentDir;
	public static String drumDir;
	public static String mp3Dir;
	public static String midiDir;
	public static String tempAudioFile;

	public static void init(Context context) {
		rootPath = new File(Environment.getExternalStorageDirectory(), "BandOne").getAbsolutePath();
		baseDir = rootPath + File.separator;
		projectDir = baseDir + "工程" + File.separator;
		instrumentDir = baseDir + "音色" + File.separator;
		drumDir = baseDir + "鼓音色" + File.separator;
		mp3Dir = baseDir + "录音" + File.separator;
		midiDir = baseDir + "MIDI" + File.separator;
		tempAudioFile = baseDir + ".temp.pcm";

		for (String dir : new String[] { projectDir, instrumentDir, drumDir, mp3Dir, midiDir })
			new File(dir).mkdirs();
	}
}
