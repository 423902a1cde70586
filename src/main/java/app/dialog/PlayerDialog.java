/*
 * Plays one audio file in a dialog, with a toggle button for play and pause and a slider that both
 * shows and sets the position. play() resets the controls, builds a fresh MediaPlayer, prepares it
 * asynchronously, starts it once prepared and shows the dialog; dismissing the dialog stops and
 * releases the player. The shared `playing` flag gates the progress runnable, which reposts itself
 * every 500 ms only while the flag is true, so clearing it ends the updates.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;
import com.solderia.bandone.widget.Button;
import com.solderia.bandone.widget.Slider;

import app.util.ToastHelper;

import java.io.IOException;

public class PlayerDialog {
	
	private Dialog dialog;
	
	private Button playButton;
	private Slider playSlider;
	
	private boolean playing;
	
	private MediaPlayer mediaPlayer;
	private Handler handler = new Handler();
	
	/**
	 * Maps the current position to a 0..1 slider value; at 30000 ms of a 120000 ms file the slider
	 * is set to 0.25.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (playing) {
				// Reposting happens only while playing, so one false flag ends the chain after at
				// most one more tick.
				handler.postDelayed(this, 500); // Queue next update
				
				float pos = (float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
				playSlider.setValue(pos);
			}
		}
	};
	
	public PlayerDialog(Context context) {
		dialog = new Dialog(context, R.style.DialogStyle);

		View content = View.inflate(context, R.layout.dialog_player, null);
		dialog.addContentView(content, new ViewGroup.LayoutParams(AppConfig.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT));
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The flag is cleared before the player is released and nulled, so a pending
				// progress tick returns without reading the released player.
				playing = false;
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		});
		
		playButton = content.findViewById(R.id.playButton);
		playButton.setListener(new Button.ButtonListener() {
			@Override
			public void onToggle(Button button, boolean checked) {
				// Starting playback also restarts the progress chain, which stopped when the flag
				// went false on pause.
				if (checked) {
					playing = true;
					handler.postDelayed(progressUpdater, 500);
					mediaPlayer.start();
				}
				else {
					playing = false;
					mediaPlayer.pause();
				}
			}

			@Override
			public void onButtonClick(Button button) {				
			}
		});
		
		playSlider = content.findViewById(R.id.playSlider);
		playSlider.setListener(new Slider.SliderListener() {
			@Override
			public void onValueChanged(Slider slider, float progress) {
			}

			@Override
			public void onTouchReleased(Slider slider, float progress) {
				// The slider fraction becomes milliseconds; releasing at 0.5 on a 120000 ms file
				// seeks to 60000.
				int pos = (int) (progress * mediaPlayer.getDuration());
				mediaPlayer.seekTo(pos);
			}
		});
	}
	
	public void play(String filePath) {
		reset();
		
		mediaPlayer = new MediaPlayer();
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion unchecks the button, zeroes the slider and clears the flag, which
				// stops the progress updates.
				reset();
			}
		});

		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
		} catch (IOException e) {
			e.printStackTrace();
			// The player never got a source, so it is released and no dialog opens.
			mediaPlayer.release();
			mediaPlayer = null;
			new ToastHelper(dialog.getContext()).showShort(R.string.load_failed);
			return;
		}
		
		// Preparation is asynchronous; playback starts in onPrepared, not here, and the play button
		// waits for it.
		playButton.setEnabled(false);
		mediaPlayer.prepareAsync();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer mp) {
				playButton.setEnabled(true);
				playButton.setChecked(true);
				
				playing = true;
				handler.postDelayed(progressUpdater, 500);
				mediaPlayer.start();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Only the controls and the flag are reset; the player itself is left as it is.
	 */
	private void reset() {
		playing = false;
		playButton.setChecked(false);
		playSlider.setValue(0);
	}
}
