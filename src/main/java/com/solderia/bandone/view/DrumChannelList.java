/*
 * Shows a vertical column of pads, one for each channel of the drum track being edited, above a
 * fixed add button. rebuild replaces the pads from SoundEngine.editingTrack, which must be a Drum
 * when it runs. A click on a pad plays that channel's sample. A long click makes that channel
 * SoundEngine.editingChannel and asks the callback to edit it. Pads and channels are matched by
 * list index, so the channel list must stay the same between rebuild and a tap.
 */
package com.solderia.bandone.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.NoteEditor;
import com.solderia.bandone.R;
import com.solderia.bandone.engine.Drum;
import com.solderia.bandone.engine.DrumChannel;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.widget.Button;

import app.util.FileUtils;

import java.util.ArrayList;

public class DrumChannelList extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    public interface DrumChannelCallback {
        void onAddChannel();
        void onEditChannel();
    }

    /**
     * Pad views in channel order. They occupy child indices 0 to size-1, ahead of the add button.
     */
    private ArrayList<TextView> pads = new ArrayList<>();
    private DrumChannelCallback callback = null;

    public DrumChannelList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        Button addBtn = new Button(context);
        addBtn.setIcon(R.drawable.add, AppConfig.dpToPx(8));
        addBtn.setListener(new Button.ButtonListener() {
            @Override
            public void onButtonClick(Button b) {
                // The callback must be set through setCallback before the add button is tapped.
                callback.onAddChannel();
            }
            @Override
            public void onToggle(Button b, boolean isToggleOn) {}
        });
        LayoutParams params = new LayoutParams(AppConfig.dpToPx(46),AppConfig.dpToPx(30));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, AppConfig.dpToPx(10),0,AppConfig.dpToPx(10));
        addView(addBtn,params);
    }

    public void rebuild() {
        // Removes only the old pads at the front of the child list. The add button, added in the
        // constructor, stays in place at the end.
        removeViews(0, pads.size());
        pads.clear();

        for (DrumChannel channel : ((Drum)SoundEngine.editingTrack).channels) {
            TextView channelName = new TextView(getContext());
            channelName.setGravity(Gravity.CENTER);
            channelName.setTextSize(AppConfig.dpToPx(4));
            channelName.setSingleLine();
            channelName.setBackgroundResource(R.drawable.drum_item_bg);
            channelName.setOnClickListener(this);
            channelName.setOnLongClickListener(this);
            // A channel with no loaded sample shows a placeholder string instead of a file name.
            if (channel.sampleName != null) {
                channelName.setText(FileUtils.getFileName(channel.sampleName, true, true));
            }
            else {
                channelName.setText(R.string.sound_not_loaded);
            }
            int spaceY = getContext().getResources().getDimensionPixelSize(R.dimen.line_normal);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, NoteEditor.sideButtonHeight);
            params.setMargins(0,0,0,spaceY);
            // Inserting at index pads.size() keeps the pads in channel order and above the add
            // button.
            addView(channelName, pads.size(),params);

            pads.add(channelName);
        }
    }

    public void setCallback(DrumChannelCallback cb) {
        callback = cb;
    }

    @Override
    public void onClick(View view) {
        // The pad's position in pads is used as the channel index.
        for (int i=0; i<pads.size(); i++) {
            if (view == pads.get(i)) {
                ((Drum)SoundEngine.editingTrack).channels.get(i).playSample();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        for (int i=0; i<pads.size(); i++) {
            if (view == pads.get(i)) {
                // Set before the callback runs so the edit handler can read the chosen channel.
                SoundEngine.editingChannel = ((Drum)SoundEngine.editingTrack).channels.get(i);
                callback.onEditChannel();
                break;
            }
        }

        // Returning true consumes the long click, so no plain click follows it.
        return true;
    }
}
