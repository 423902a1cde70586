/*
 * Shows a non-cancelable dialog with two tappable text labels and two buttons, and reports the tap
 * as one of four int codes through a single AgreementListener. The constructor wires the labels to
 * onClick and the buttons to onButtonClick. Both handlers dismiss the dialog first, then map the
 * tapped view to USER_AGREEMENT, PRIVACY_POLICY, DISAGREE or AGREE. setListener must be called
 * before show, since each handler calls the listener directly.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;
import com.solderia.bandone.widget.Button;

public class AgreementDialog implements View.OnClickListener, Button.ButtonListener {
    public static final int USER_AGREEMENT = 0;
    public static final int PRIVACY_POLICY = 1;
    public static final int DISAGREE = 2;
    public static final int AGREE = 3;

    private Dialog dialog;
    private TextView userAgreementLabel;
    private TextView privacyPolicyLabel;
    private Button notAgreeButton;
    private Button agreeButton;

    private AgreementListener listener;

    public AgreementDialog(Context context) {
        this.dialog = new Dialog(context, R.style.DialogStyle);
        // Not cancelable, so the back key and outside touches cannot close it; only a tap on one
        // of the four views does.
        dialog.setCancelable(false);
        View rootView = View.inflate(context, R.layout.dialog_agreement, null);
        dialog.addContentView(rootView, new ViewGroup.LayoutParams(
                AppConfig.dpToPx(360), ViewGroup.LayoutParams.WRAP_CONTENT));

        this.userAgreementLabel = rootView.findViewById(R.id.userAgreementLabel);
        userAgreementLabel.setOnClickListener(this);
        this.privacyPolicyLabel = rootView.findViewById(R.id.privacyPolicyLabel);
        privacyPolicyLabel.setOnClickListener(this);

        this.notAgreeButton = rootView.findViewById(R.id.notAgreeButton);
        notAgreeButton.setListener(this);
        this.agreeButton = rootView.findViewById(R.id.agreeButton);
        agreeButton.setListener(this);
    }

    public void show() {
        dialog.show();
    }

    public interface AgreementListener {
        void onChoice(int choice);
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    /**
     * Toggle events from the buttons are ignored; only plain clicks count.
     */
    @Override
    public void onToggle(Button button, boolean on) { }

    @Override
    public void onButtonClick(Button button) {
        // Every tap closes the dialog, even a tap on one of the two document labels, so the
        // listener must call show again to bring it back after handling that choice.
        dialog.dismiss();
        if (button == notAgreeButton) {
            listener.onChoice(DISAGREE);
        }
        else if (button == agreeButton) {
            listener.onChoice(AGREE);
        }
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if (view == userAgreementLabel) {
            listener.onChoice(USER_AGREEMENT);
        }
        else if (view == privacyPolicyLabel) {
            listener.onChoice(PRIVACY_POLICY);
        }
    }
}
