package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders under external storage. Folders that callers join with a file name end with
 * a separator; rootPath does not, since it is compared with File.getAbsolutePath(). Names that
 * mean one folder hold one value.
 */
public class StoragePaths {
	public static String rootPath;
	public static String baseDir;
	public static String projectDir;
	public static String instrumentDir, soundFontDir, instrumentPath;
	public static String drumDir, drumSampleDir, audioPath;
	public static String mp3Dir, audioDir;
	public static String midiDir, midiPath;
	public static String tempAudioFile;

	public static void init(Context context) {
		rootPath = new File(Environment.getExternalStorageDirectory(), "BandOne").getAbsolutePath();
		baseDir = rootPath + File.separator;
		projectDir = baseDir + "工程" + File.separator;
		instrumentDir = soundFontDir = instrumentPath = baseDir + "音色" + File.separator;
		drumDir = drumSampleDir = audioPath = baseDir + "鼓音色" + File.separator;
		mp3Dir = audioDir = baseDir + "录音" + File.separator;
		midiDir = midiPath = baseDir + "MIDI" + File.separator;
		tempAudioFile = baseDir + ".temp.pcm";

		for (String dir : new String[] { projectDir, instrumentDir, drumDir, mp3Dir, midiDir })
			new File(dir).mkdirs();
	}
}
