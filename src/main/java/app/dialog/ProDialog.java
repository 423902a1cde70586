/*
 * Shows a fixed-size dialog with buy, restore and contact buttons and forwards the tapped one to
 * the matching ProListener method. Every tap dismisses the dialog before calling the listener, so
 * the dialog is closed whichever button is chosen.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;
import com.solderia.bandone.widget.Button;

public class ProDialog implements Button.ButtonListener {
    private Dialog dialog;
    private Button buyButton;
    private Button restoreButton;
    private Button contactButton;

    public ProDialog(Context context) {
        this.dialog = new Dialog(context, R.style.DialogStyle);
        View rootView = View.inflate(context, R.layout.dialog_pro, null);
        // Fixed size from AppConfig.dpToPx(340) by AppConfig.dpToPx(272), while the other dialogs
        // here wrap their height.
        dialog.addContentView(rootView, new ViewGroup.LayoutParams(
                AppConfig.dpToPx(340), AppConfig.dpToPx(272)));

        this.buyButton = rootView.findViewById(R.id.buyProButton);
        buyButton.setListener(this);
        this.restoreButton = rootView.findViewById(R.id.restoreProButton);
        restoreButton.setListener(this);
        this.contactButton = rootView.findViewById(R.id.contactButton);
        contactButton.setListener(this);
    }

    public void show() {
        dialog.show();
    }

    public interface ProListener {
        void onRestorePurchase();
        void onBuyPro();
        void onContact();
    }

    private ProListener listener;

    /**
     * Must be set before any tap; onButtonClick calls it without a null check.
     */
    public void setListener(ProListener listener) {
        this.listener = listener;
    }

    /**
     * Toggle events are ignored; only clicks act.
     */
    @Override
    public void onToggle(Button button, boolean on) { }

    @Override
    public void onButtonClick(Button button) {
        dialog.dismiss();
        // Buttons are matched by reference to the three fields, so a click from any other Button
        // would close the dialog with no callback.
        if (button == buyButton) {
            listener.onBuyPro();
        }
        else if (button == contactButton) {
            listener.onContact();
        }
        else if (button == restoreButton) {
            listener.onRestorePurchase();
        }
    }
}
