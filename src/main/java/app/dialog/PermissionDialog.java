/*
 * Shows a non-cancelable dialog with a single storage permission button; a tap calls
 * PermissionListener.onGrantRequested and leaves the dialog open. Neither the back key nor the
 * button closes it, so the caller has to close it with dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.R;
import com.solderia.bandone.widget.Button;

public class PermissionDialog {
    private Dialog dialog;

    public PermissionDialog(Context context) {
        this.dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCancelable(false);
        View rootView = View.inflate(context, R.layout.dialog_permission, null);
        // Width is 320 times the screen density, e.g. 960 px at density 3.
        int width = (int) (context.getResources().getDisplayMetrics().density * 320);
        dialog.addContentView(rootView, new ViewGroup.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button storagePermButton = rootView.findViewById(R.id.storagePermButton);
        storagePermButton.setListener(new Button.ButtonListener() {
            @Override
            public void onToggle(Button button, boolean on) { }

            @Override
            public void onButtonClick(Button button) {
                // The listener must be set with setListener before a tap; it is not null-checked.
                listener.onGrantRequested();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface PermissionListener {
        void onGrantRequested();
    }

    private PermissionListener listener;

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }
}
