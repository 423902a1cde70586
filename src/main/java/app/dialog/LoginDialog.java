/*
 * Shows a dialog with two login buttons and forwards the tap to a LoginListener: qqButton calls
 * onQqLogin and wxButton calls onWxLogin. The dialog is dismissed before either callback, and
 * setListener must be called before show because onClick calls the listener directly.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.R;

public class LoginDialog implements View.OnClickListener {
    private Dialog dialog;
    private View qqButton;
    private View wxButton;

    public LoginDialog(Context context) {
        this.dialog = new Dialog(context, R.style.DialogStyle);
        View rootView = View.inflate(context, R.layout.dialog_login, null);
        dialog.addContentView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.qqButton = rootView.findViewById(R.id.loginQQButton);
        qqButton.setOnClickListener(this);
        this.wxButton = rootView.findViewById(R.id.loginWXButton);
        wxButton.setOnClickListener(this);
    }

    public void show() {
        dialog.show();
    }

    public interface LoginListener {
        void onQqLogin();
        void onWxLogin();
    }

    private LoginListener listener;

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // This dialog keeps the default cancelable setting, so it can also close through the back
        // key with no callback at all.
        dialog.dismiss();
        if (view == qqButton) {
            listener.onQqLogin();
        }
        else if (view == wxButton) {
            listener.onWxLogin();
        }
    }
}
