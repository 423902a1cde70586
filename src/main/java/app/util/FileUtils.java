package app.util;

import android.content.res.AssetManager;

import storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class FileUtils {
	/**
	 * Splits on the last "/" and last "."; with no slash the whole name is kept, and a dot before
	 * the last slash is no extension. Example: "a/b.wav" with both flags gives "b".
	 */
	public static String getFileName(String path, boolean excludeExt, boolean excludeDir) {
		int slashIx = path.lastIndexOf("/");
		int dotIx = path.lastIndexOf(".");
		
		if (excludeExt && excludeDir) {
			if (dotIx > slashIx)
				return path.substring(slashIx + 1, dotIx);
			else
				return path.substring(slashIx + 1);
		}
		else if (excludeExt) {
			if (dotIx > slashIx)
				return path.substring(0, dotIx);
			else
				return path;
		}
		else if (excludeDir) {
			return path.substring(slashIx + 1);
		}
		else
			return path;
	}
	
	/**
	 * Returns null, not an empty string, when the file name has no dot.
	 */
	public static String getFileExtension(String path) {
		int dotIx = path.lastIndexOf(".");
		
		if (dotIx > path.lastIndexOf("/"))
			return path.substring(dotIx + 1);
		else
			return null;
	}
	
	/**
	 * Deletes children first because a directory must be empty before File.delete succeeds; stops
	 * at the first failure.
	 */
	public static boolean deleteRecursive(String fileOrDirectory) {
	    File fileOrDir = new File(fileOrDirectory);
	    if (fileOrDir.isDirectory())
	        for (String child : fileOrDir.list())
	            if (!deleteRecursive(fileOrDirectory + "/" + child))
                    return false;

	    return fileOrDir.delete();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void clearDirectory(String path) {
		File directory = new File(path);
		// listFiles returns null for a missing path or a non-directory, which has nothing to
		// clear; subdirectories that are not empty are not removed.
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Returns false on any exception; the streams are closed either way.
	 */
	public static boolean copyFile(String src, String dst) {
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst)) {

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        
	        return true;
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * Closes the caller's input stream, and returns false on any exception.
	 */
	public static boolean saveStream(InputStream inStream, String dst) {
		try (InputStream in = inStream;
			 OutputStream out = new FileOutputStream(dst)) {

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Recurses into subdirectories; any exception ends the whole copy, leaving it partial, and
	 * returns false.
	 */
	public static boolean copyDirectory(String inDir, String outDir) {  
        try {    
            (new File(outDir)).mkdirs();  
            
            File dir = new File(inDir);  
            String[] names = dir.list();  
            File child = null;  
            for (int i = 0; i < names.length; i++) {  
                if (inDir.endsWith(File.separator)) {  
                    child = new File(inDir + names[i]);
                }
                else {
                    child = new File(inDir + File.separator + names[i]);  
                }  
  
                if (child.isFile()) {  
                    if (!copyFile(child.getPath(), outDir + "/" + child.getName()))
                        return false;
                }  
                if (child.isDirectory()) {
                    if (!copyDirectory(inDir + "/" + names[i], outDir + "/" + names[i]))
                        return false;
                }  
            }  
            return true;
        }  
        catch (Exception e) {  
            
        	e.printStackTrace();  
        	return false;
        }  
    }
	
	/**
	 * The source is deleted only once the copy has succeeded.
	 */
	public static void moveFile(String inFile, String outFile) {
		if (!FileUtils.copyFile(inFile, outFile))
			return;
		new File(inFile).delete();
	}
	
	/**
	 * The asset is first written to a temporary file under StoragePaths.baseDir, then extracted to
	 * outFile.
	 */
	public static void copyAsset(AssetManager am, String fileName, String outFile) {
		try {
			String tempPath = StoragePaths.baseDir + "tempCmp";
			if (!saveStream(am.open(fileName), tempPath))
				return;

			// extract to destination path
			ArchiveUtils.extract(tempPath, outFile);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getTimestamp() {
		Calendar now = Calendar.getInstance();
		
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January gets 1 ("01").
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		
		// Builds yyyyMMddHHmmss with each field zero-padded to two digits.
		StringBuilder builder = new StringBuilder();
		
		builder.append(year);
		
		if (month < 10)
			builder.append("0");
		builder.append(month);
		
		if (day < 10)
			builder.append("0");
		builder.append(day);
		
		if (hour < 10)
			builder.append("0");
		builder.append(hour);
		
		if (minute < 10)
			builder.append("0");
		builder.append(minute);
		
		if (second < 10)
			builder.append("0");
		builder.append(second);
		
		return builder.toString();
	}
}
