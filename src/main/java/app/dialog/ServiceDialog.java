/*
 * Shows a dialog of three buttons and turns each click into one of the ACTION_ codes passed to a
 * single ServiceListener. The dialog is the listener for its own buttons and matches them by
 * reference. show() decides on each call whether the group row is visible, from a boolean read
 * through PrefsManager, so its preferences must be set before the dialog is shown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.util.PrefsManager;
import com.solderia.bandone.R;
import com.solderia.bandone.widget.Button;

public class ServiceDialog implements Button.ButtonListener {
	
	/**
	 * Action codes handed to ServiceListener.onAction, one per button.
	 */
	public static final int ACTION_SEND_EMAIL = 0;
	public static final int ACTION_COPY_QQ_GROUP = 1;
	public static final int ACTION_REFRESH_PRO = 2;
	
	public interface ServiceListener {
		void onAction(int action);
	}
	
	private Dialog dialog;
	
	private Button emailButton;
	private Button copyQQGroupButton, refreshProButton;
	private View qqGroupLayout;
	
	private ServiceListener listener;
	
	public ServiceDialog(Context context) {
		dialog = new Dialog(context, R.style.DialogStyle);
		
		View content = View.inflate(context, R.layout.dialog_service, null);
		dialog.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		emailButton = content.findViewById(R.id.sendEmailButton);
		emailButton.setListener(this);
		
		qqGroupLayout = content.findViewById(R.id.qqGroupLayout);
		
		copyQQGroupButton = content.findViewById(R.id.copyQQGroupButton);
		copyQQGroupButton.setListener(this);
		
		refreshProButton = content.findViewById(R.id.refreshProButton);
		refreshProButton.setListener(this);
	}
	
	public void show() {
		// The key defaults to false, so the row stays hidden until the preference has been stored
		// as true.
		if (PrefsManager.getInstance().getBoolean("ctft", false))
			qqGroupLayout.setVisibility(View.VISIBLE);
		else
			qqGroupLayout.setVisibility(View.GONE);		
		
		dialog.show();
	}
	
	public void setListener(ServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * A listener must be set before any button is clicked; onButtonClick calls it without a null check.
	 */
	@Override
	public void onButtonClick(Button button) {
		if (button == emailButton) {
			listener.onAction(ACTION_SEND_EMAIL);
		}
		else if (button == copyQQGroupButton) {
			listener.onAction(ACTION_COPY_QQ_GROUP);
		}
		else if (button == refreshProButton) {
			listener.onAction(ACTION_REFRESH_PRO);
		}
	}

	/**
	 * These buttons are used as plain clicks, so toggle events are ignored.
	 */
	@Override
	public void onToggle(Button button, boolean checked) {
		
	}
}
