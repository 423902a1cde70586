/*
 * Reads and writes whole JSON object and array files with org.json, decoding input as UTF-8.
 * Failures are printed and reported as null from the readers or false from the writers, never
 * thrown. Each path-based reader opens the file and hands the stream to its stream-based overload,
 * which builds and parses the text.
 */
package app.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFiles {
	
	/**
	 * Collects the text line by line and rejoins the lines with CRLF; line breaks are whitespace
	 * to JSON, so parsing sees the same content. The reader is closed only when reading succeeds,
	 * and any read or parse failure yields null.
	 */
	public static JSONObject readJsonObject(InputStream stream) {
		JSONObject object = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\r\n");
			}
			reader.close();
			
			object = new JSONObject(sb.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return object;
	}
	
	public static JSONObject readJsonObject(String path) {
		JSONObject jsonObject = null;
		
		try (FileInputStream stream = new FileInputStream(path)) {
			// Only opening and closing the file are caught here; parse errors are handled by the
			// stream overload, and the stream is closed here even when reading fails.
			jsonObject = readJsonObject(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * Same read-and-parse steps as the object reader, but expects a top-level array.
	 */
	public static JSONArray readJsonArray(InputStream stream) {
		JSONArray array = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\r\n");
			}
			reader.close();
			
			array = new JSONArray(sb.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return array;
	}
	
	public static JSONArray readJsonArray(String path) {
		JSONArray jsonArray = null;
		
		try (FileInputStream stream = new FileInputStream(path)) {
			jsonArray = readJsonArray(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	/**
	 * The writer is created without a charset, so it uses the platform default rather than the
	 * UTF-8 the readers assume.
	 */
	public static boolean writeJsonObject(JSONObject object, String path) {
		Writer writer = null;
		
		try {
			FileOutputStream os = new FileOutputStream(path);
			writer = new OutputStreamWriter(os);
			writer.write(object.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			// The finally block still runs after this return, closing a writer that was opened.
			return false;
		}
		finally {
			// Closing flushes the writer, which is when the buffered text reaches the file.
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return true;
	}
	
	public static boolean writeJsonArray(JSONArray array, String path) {
		Writer writer = null;
		
		try {
			FileOutputStream os = new FileOutputStream(path);
			writer = new OutputStreamWriter(os);
			writer.write(array.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return true;
	}
}
