/*
 * Edits the volume and pan of either SoundEngine.editingChannel or SoundEngine.editingTrack
 * through a slider and a knob. show picks the target with its flag, loads the target's current
 * values into the controls, then opens the dialog. The control listeners then write each change
 * straight to that same target. show must therefore run before any control moves.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.R;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.widget.Knob;
import com.solderia.bandone.widget.Slider;

public class MixerDialog {
    private Dialog dialog;
    /**
     * True targets the drum channel and false targets the track; both control listeners read it on
     * every change.
     */
    private boolean editingChannel;

    private Slider volumeSlider;
    private Knob panKnob;

    public MixerDialog(Context context) {
        this.dialog = new Dialog(context, R.style.DialogStyle);
        View rootView = View.inflate(context, R.layout.dialog_mixer, null);
        dialog.addContentView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.volumeSlider = rootView.findViewById(R.id.volumeSlider);
        volumeSlider.setListener(new Slider.SliderListener() {
            @Override
            public void onValueChanged(Slider slider, float value) {
                if (editingChannel) {
                    SoundEngine.editingChannel.setVolume(value);
                }
                else {
                    SoundEngine.editingTrack.setVolume(value);
                }
            }

            @Override
            public void onTouchReleased(Slider slider, float value) { }
        });

        this.panKnob = rootView.findViewById(R.id.panKnob);
        panKnob.setBalanced(true);
        // The knob's norm value goes unchanged to setPan, and show feeds getPan back through
        // setValue, so both directions use one scale.
        panKnob.setListener(new Knob.KnobListener() {
            @Override
            public void onValueChanged(Knob knob, int touchId, float norm) {
                if (editingChannel) {
                    SoundEngine.editingChannel.setPan(norm);
                }
                else {
                    SoundEngine.editingTrack.setPan(norm);
                }
            }
        });
    }

    public void show(boolean forChannel) {
        this.editingChannel = forChannel;

        float volume = forChannel ?
                SoundEngine.editingChannel.getVolume() :
                SoundEngine.editingTrack.getVolume();
        // The controls are set from the target before the dialog opens, so they start at its
        // stored values.
        volumeSlider.setValue(volume);

        float pan = forChannel ?
                SoundEngine.editingChannel.getPan() :
                SoundEngine.editingTrack.getPan();
        panKnob.setValue(pan);

        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
