/*
 * Unit tests for small helpers: signed number text, cache keys built from CacheItem parts, file
 * name and extension parsing, copying, moving and deleting files, the timestamp text, and JSON
 * files. Files are made in a JUnit TemporaryFolder, which is new for each test.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.CacheItem;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signedStringsAndCacheKeys() {
		assertEquals("+5", SignFormat.toSignedString(5));
		assertEquals("-3", SignFormat.toSignedString(-3));
		assertEquals("0", SignFormat.toSignedString(0));

		// CacheItem has one method, so a lambda gives its key.
		CacheItem primary = () -> "p";
		CacheKey key = new CacheKey(7, primary);
		assertEquals("7_p_1_1", key.toKey());
		key.reverse = true;
		key.mute = true;
		key.secondary = () -> "s";
		// Setting reverse, mute and secondary turns 7_p_1_1 into 7_p_0_1_s_3, so each of them
		// takes part in the key.
		assertEquals("7_p_0_1_s_3", key.toKey());
	}

	@Test
	public void fileNamesAndExtensions() {
		// As the first three asserts show, a false first flag keeps the extension and a false
		// second flag keeps the folder.
		assertEquals("b", FileUtils.getFileName("a/b.wav", true, true));
		assertEquals("a/b", FileUtils.getFileName("a/b.wav", true, false));
		assertEquals("b.wav", FileUtils.getFileName("a/b.wav", false, true));
		assertEquals("b", FileUtils.getFileName("b", true, true));
		// A dot in a folder is no extension.
		assertEquals("c", FileUtils.getFileName("a.d/c", true, true));
		assertEquals("a.d/c", FileUtils.getFileName("a.d/c", true, false));
		assertNull(FileUtils.getFileExtension("a.d/c"));
		assertEquals("wav", FileUtils.getFileExtension("x.y.wav"));
		assertNull(FileUtils.getFileExtension("x"));
	}

	@Test
	public void copyMoveAndDelete() throws Exception {
		File src = tmp.newFile("a.pcm");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		String dir = tmp.newFolder("d").getPath();
		assertTrue(FileUtils.copyFile(src.getPath(), dir + "/b.pcm"));
		// A missing source gives false instead of throwing.
		assertFalse(FileUtils.copyFile(dir + "/none", dir + "/c.pcm"));
		// A move whose copy fails keeps the source.
		FileUtils.moveFile(src.getPath(), dir + "/none/sub.pcm");
		assertTrue(src.exists());
		FileUtils.moveFile(src.getPath(), dir + "/sub.pcm");
		assertFalse(src.exists());
		new File(dir, "inner").mkdir();
		FileUtils.copyFile(dir + "/b.pcm", dir + "/inner/c.pcm");
		FileUtils.copyDirectory(dir, tmp.getRoot() + "/copy");
		// copyDirectory recurses: the file in the inner folder arrives with its bytes.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(tmp.getRoot(), "copy/inner/c.pcm").toPath()));
		assertTrue(FileUtils.deleteRecursive(dir));
		assertFalse(new File(dir).exists());
	}

	@Test
	public void timestampWritesTheMonthFromOne() {
		// The stamp is taken between two clock readings, so a change of second during the call
		// still passes; MM counts months from 01.
		String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String stamp = FileUtils.getTimestamp();
		String after = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		assertTrue(stamp, stamp.equals(before) || stamp.equals(after));
	}

	@Test
	public void jsonFilesWriteAndReadBack() throws Exception {
		String path = tmp.getRoot() + "/p.json";
		assertTrue(JsonFiles.writeJsonObject(new JSONObject().put("name", "drum"), path));
		assertEquals("drum", JsonFiles.readJsonObject(path).getString("name"));
		assertTrue(JsonFiles.writeJsonArray(new JSONArray().put(1).put("x"), path));
		assertEquals("x", JsonFiles.readJsonArray(path).getString(1));
		// Failures give null or false.
		assertNull(JsonFiles.readJsonObject(path));
		assertNull(JsonFiles.readJsonArray(tmp.getRoot() + "/none.json"));
		assertFalse(JsonFiles.writeJsonArray(new JSONArray(), tmp.getRoot() + "/no/dir.json"));
	}
}
