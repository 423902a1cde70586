/*
 * Edits the tempo and the time signature type, both held as static fields on SoundEngine, and
 * calls updateEngineTicks after each change it writes. The slider maps 0..1 linearly onto
 * TEMPO_MIN..TEMPO_MAX; dragging only updates the label, and the engine tempo is written on
 * release. The plus and minus buttons step the tempo by one within the range. The three signature
 * buttons behave as a radio group whose checked state is always rebuilt from the engine's value,
 * and each change is reported to the TempoListener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.bandone.R;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.widget.Button;
import com.solderia.bandone.widget.Slider;

public class TempoDialog implements Button.ButtonListener {
	
	public interface TempoListener {
		void onSignatureChanged();
	}
	
	private Dialog dialog;
	
	private TextView tempoLabel;
	private Button plusTempoButton, minusTempoButton;
	private Button signatureButton1, signatureButton2, signatureButton3;
	private Slider tempoSlider;
	
	private TempoListener listener;
	
	public TempoDialog(Context context) {
		dialog = new Dialog(context, R.style.DialogStyle);
		
		View content = View.inflate(context, R.layout.dialog_tempo, null);
		dialog.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		tempoLabel = content.findViewById(R.id.tempoLabel);
		
		signatureButton1 = content.findViewById(R.id.signatureButton1);
		signatureButton1.setListener(this);

		signatureButton2 = content.findViewById(R.id.signatureButton2);
		signatureButton2.setListener(this);
		
		signatureButton3 = content.findViewById(R.id.signatureButton3);
		signatureButton3.setListener(this);
		
		plusTempoButton = content.findViewById(R.id.plusTempoButton);
		plusTempoButton.setListener(this);
		
		minusTempoButton = content.findViewById(R.id.minusTempoButton);
		minusTempoButton.setListener(this);
		
		tempoSlider = content.findViewById(R.id.tempoSlider);
		tempoSlider.setListener(new Slider.SliderListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onValueChanged(Slider slider, float progress) {
				// Progress 0 gives TEMPO_MIN and 1 gives TEMPO_MAX; the int cast truncates, so a
				// value between two whole tempos takes the lower one.
				int tempo =  (int) (SoundEngine.TEMPO_MIN + progress * (SoundEngine.TEMPO_MAX - SoundEngine.TEMPO_MIN));
				tempoLabel.setText(tempo + " BPM");
			}

			@SuppressLint("SetTextI18n")
			@Override
			public void onTouchReleased(Slider slider, float progress) {
				int tempo =  (int) (SoundEngine.TEMPO_MIN + progress * (SoundEngine.TEMPO_MAX - SoundEngine.TEMPO_MIN));
				tempoLabel.setText(tempo + " BPM");
				
				// The engine changes only here, once per drag, not on every value change.
				SoundEngine.tempo = tempo;
				SoundEngine.updateEngineTicks();
			}
		});
	}

	@SuppressLint("SetTextI18n")
	public void show() {
		tempoLabel.setText(SoundEngine.tempo + " BPM");
		// Inverse of the slider mapping; the float cast keeps the division from being integer
		// division, which would give 0 for any tempo below the maximum.
		tempoSlider.setValue((SoundEngine.tempo - SoundEngine.TEMPO_MIN) / ((float) SoundEngine.TEMPO_MAX - SoundEngine.TEMPO_MIN));
		
		updateSignatureButtons();
		dialog.show();
	}
	
	/**
	 * Exactly one button is checked for types 0, 1 and 2; any other value leaves none checked.
	 */
	private void updateSignatureButtons() {
		signatureButton1.setChecked(SoundEngine.timeSignatureType == 0);
		signatureButton2.setChecked(SoundEngine.timeSignatureType == 1);
		signatureButton3.setChecked(SoundEngine.timeSignatureType == 2);
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public void onButtonClick(Button button) {
		if (button == plusTempoButton) {
			// The bound checks keep the tempo inside the range; only the label follows, and the
			// slider is repositioned on the next show().
			if (SoundEngine.tempo < SoundEngine.TEMPO_MAX) {
				SoundEngine.tempo ++;
				SoundEngine.updateEngineTicks();
				tempoLabel.setText(SoundEngine.tempo + " BPM");
			}
		}
		else if (button == minusTempoButton) {
			if (SoundEngine.tempo > SoundEngine.TEMPO_MIN) {
				SoundEngine.tempo --;
				SoundEngine.updateEngineTicks();
				tempoLabel.setText(SoundEngine.tempo + " BPM");
			}
		}
	}

	@Override
	public void onToggle(Button button, boolean checked) {
		// The checked argument is ignored, so unchecking the current button selects that same type
		// again.
		if (button == signatureButton1) {
			SoundEngine.timeSignatureType = 0;
		}
		else if (button == signatureButton2) {
			SoundEngine.timeSignatureType = 1;
		}
		else if (button == signatureButton3) {
			SoundEngine.timeSignatureType = 2;
		}
		// Rebuilding the checks from the engine value re-checks the button just unchecked and
		// unchecks the others.
		updateSignatureButtons();
		
		SoundEngine.updateEngineTicks();
		
		// Called without a null check, so setListener must come before any signature button is
		// toggled.
		listener.onSignatureChanged();
	}
	
	public void setListener(TempoListener listener) {
		this.listener = listener;
	}
}
