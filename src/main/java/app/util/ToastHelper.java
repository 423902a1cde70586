/*
 * Shows short or long messages through a single Toast per helper, so each new message replaces the
 * text and duration of the previous one instead of adding another toast. Resource-id overloads
 * resolve the text through the helper's context.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	
	private Context context;
	/**
	 * Created on the first show and reused by every later call.
	 */
	private Toast toast = null;

	public ToastHelper(Context context) {
		super();
		this.context = context;
	}
	
	@SuppressLint("ShowToast")
	public void showShort(String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}
		else {
			// The duration is set again on each call because the reused toast keeps whatever
			// duration it was last given.
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	
	@SuppressLint("ShowToast")
	public void showLong(String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		}
		else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}
	
	@SuppressLint("ShowToast")
	public void showShort(int resId) {
		if (toast == null) {
			// The resource id is turned into text with the helper's context before it is shown.
			toast = Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT);
		}
		else {
			toast.setText(context.getString(resId));
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	
	@SuppressLint("ShowToast")
	public void showLong(int resId) {
		if (toast == null) {
			toast = Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG);
		}
		else {
			toast.setText(context.getString(resId));
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}
	
	@SuppressLint("ShowToast")
	public void cancel() {
		// Does nothing if no message has been shown yet.
		if (toast != null)
			toast.cancel();
	}
}
