package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveUtils {
	/**
	 * Unpacks a zip archive into folder, keeping the entries' relative paths and overwriting
	 * files of the same name.
	 */
	public static void extract(String archive, String folder) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
