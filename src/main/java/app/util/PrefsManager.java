/*
 * Process-wide singleton over a SharedPreferences handed in once through setPreferences. Reads go
 * straight to those preferences, while writes are staged on an editor that edit() must open first
 * and that commit() saves synchronously. Puts made before any edit() are dropped without notice.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public class PrefsManager {
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	private static PrefsManager instance;
	
	private PrefsManager() {
		
	}
	
	/**
	 * The single instance is created on the first call.
	 */
	public static PrefsManager getInstance() {
		if (instance == null) {
			instance = new PrefsManager();
		}
		
		return instance;
	}
	
	public void setPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	@SuppressLint("CommitPrefEdits")
	public void edit() {
		// Each call replaces the editor, so values staged on an earlier editor and not yet
		// committed are no longer reachable.
		editor = prefs.edit();
	}
	
	public void putString(String key, String value) {
		if (editor != null) {
			editor.putString(key, value);
		}
	}
	
	public void putBoolean(String key, boolean value) {
		if (editor != null) {
			editor.putBoolean(key, value);
		}
	}
	
	public void putInt(String key, int value) {
		if (editor != null) {
			editor.putInt(key, value);
		}
	}
	
	public void putFloat(String key, float value) {
		if (editor != null) {
			editor.putFloat(key, value);
		}
	}
	
	/**
	 * The editor stays open after committing, so later puts reuse it until the next edit().
	 */
	public void commit() {
		if (editor != null) {
			editor.commit();
		}
	}
	
	/**
	 * All getters require setPreferences to have been called first.
	 */
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
	
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	
	public float getFloat(String key, float defValue) {
		return prefs.getFloat(key, defValue);
	}
}
