/*
 * Shows one reusable list dialog whose rows are rebuilt for each use: track or drum-channel edit
 * actions, MIDI file actions, quantize levels, an instrument list or the tracks of a MIDI file.
 * Each show method clears items, adds OptionItem rows, stores the mode, opens the dialog and then
 * sizes its window. A tap is routed by that stored mode. MIDI track selection calls
 * onMidiTrackSelected with the saved MidiFile and the row position; any other mode calls
 * onOptionSelected with the mode and the row's value code.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;
import com.solderia.bandone.midi.MidiFile;
import com.solderia.bandone.midi.MidiTrack;

import java.util.ArrayList;

public class OptionDialog implements AdapterView.OnItemClickListener {
    public static final int MODE_TRACK = 0;
    public static final int MODE_CHANNEL = 1;
    public static final int MODE_MIDI_FILE = 2;
    public static final int MODE_QUANTIZE = 3;
    public static final int MODE_PRESET = 4;
    /**
     * Private, and only showMidiTracks sets it, so callers cannot pass it to showOptions.
     */
    private static final int MODE_SELECT_TRACK = 5;

    private TextView titleLabel;
    private Dialog dialog;
    private OptionAdapter adapter;

    private class OptionRowHolder {
        View icon;
        TextView label;
    }

    /**
     * One row: its icon drawable, its text and the code reported when it is tapped, which can
     * differ from the row's position.
     */
    private class OptionItem {
        int iconRes;
        String text;
        int value;

        OptionItem(int iconRes, String text, int value) {
            super();
            this.iconRes = iconRes;
            this.text = text;
            this.value = value;
        }
    }

    private ArrayList<OptionItem> items = new ArrayList<>();

    public OptionDialog(Context context) {
        this.dialog = new Dialog(context, R.style.DialogStyle);
        View rootView = View.inflate(context, R.layout.dialog_option, null);
        // Width is 320 times the screen density, e.g. 640 px at density 2.
        int width = (int) (context.getResources().getDisplayMetrics().density * 320);
        dialog.addContentView(rootView, new ViewGroup.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.adapter = new OptionAdapter(context);
        ListView optionList = rootView.findViewById(R.id.optionList);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener(this);

        this.titleLabel = rootView.findViewById(R.id.titleLabel);
    }

    /**
     * Only the four modes tested below add rows here.
     */
    public void showOptions(int mode) {
        items.clear();
        if (mode == MODE_TRACK) {
            titleLabel.setText(R.string.edit_track);
            Resources resources = dialog.getContext().getResources();
            String[] titles = resources.getStringArray(R.array.edit_track_option);

            // Instrument tracks get options 0 and 2; other types get option 1. The value holds the
            // original array index, so gaps in the list do not shift the codes.
            if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_INSTRUMENT) {
                items.add(new OptionItem(R.drawable.midi_note, titles[0], 0));
                items.add(new OptionItem(R.drawable.keyboard, titles[2], 2));
            }
            else {
                items.add(new OptionItem(R.drawable.midi_note, titles[1], 1));
            }
            items.add(new OptionItem(R.drawable.mixer, titles[3], 3));
            items.add(new OptionItem(R.drawable.fx, titles[4], 4));
            items.add(new OptionItem(R.drawable.edit, titles[5], 5));
            items.add(new OptionItem(R.drawable.trash, titles[6], 6));
        }
        else if (mode == MODE_CHANNEL) {
            titleLabel.setText(R.string.edit_channel);
            Resources resources = dialog.getContext().getResources();
            String[] titles = resources.getStringArray(R.array.drum_channel_option);

            items.add(new OptionItem(R.drawable.audio, titles[0], 0));
            items.add(new OptionItem(R.drawable.mixer, titles[1], 1));
            items.add(new OptionItem(R.drawable.trash, titles[2], 2));
        }
        else if (mode == MODE_MIDI_FILE) {
            titleLabel.setText(R.string.midi_more);
            items.add(new OptionItem(R.drawable.keyboard, dialog.getContext().getString(R.string.import_midi), 0));
            items.add(new OptionItem(R.drawable.keyboard, dialog.getContext().getString(R.string.export_midi), 1));
            items.add(new OptionItem(R.drawable.midi_note, dialog.getContext().getString(R.string.quantize), 2));
        }
        else if (mode == MODE_QUANTIZE) {
            titleLabel.setText(R.string.quantize);
            Resources resources = dialog.getContext().getResources();
            String[] titles = resources.getStringArray(R.array.quantize_level);

            // Values start at 1, so an array of n quantize titles reports the codes 1 to n.
            for (int i = 0; i < titles.length; i++) {
                items.add(new OptionItem(R.drawable.midi_note, titles[i], i+1));
            }
        }

        adapter.notifyDataSetChanged();
        this.mode = mode;
        dialog.show();
        // The same Dialog is reused, so this undoes the non-cancelable state that showMidiTracks
        // leaves behind.
        dialog.setCancelable(true);
        updateWindowHeight();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Lists caller-supplied names with values 0, 1, 2 and so on in list order, under the given
     * mode. With MODE_PRESET the dialog stays open after each pick, so several entries can be
     * chosen in turn.
     */
    public void showInstrumentList(int mode, ArrayList<String> instruments) {
        items.clear();

        titleLabel.setText(R.string.select_instrument);

        int i = 0;
        for (String instrument : instruments) {
            items.add(new OptionItem(R.drawable.keyboard, instrument, i));
            i++;
        }
        adapter.notifyDataSetChanged();
        this.mode = mode;
        dialog.show();
        dialog.setCancelable(true);
        updateWindowHeight();
    }

    /**
     * Lists each track of midiFile by instrument name and keeps midiFile for the tap callback. It
     * is not cancelable, so the dialog closes only when a track is picked.
     */
    public void showMidiTracks(MidiFile midiFile) {
        items.clear();
        titleLabel.setText(R.string.select_miditrack);

        int i = 0;
        for (MidiTrack track : midiFile.tracks) {
            items.add(new OptionItem(R.drawable.keyboard, track.getInstrumentName(), i));
            i++;
        }
        adapter.notifyDataSetChanged();
        this.mode = MODE_SELECT_TRACK;
        this.midiFile = midiFile;
        dialog.show();
        dialog.setCancelable(false);
        updateWindowHeight();
    }

    /**
     * index is a row position in the current list, not a value code; an index out of range throws
     * IndexOutOfBoundsException.
     */
    public String getItemText(int index) {
        return items.get(index).text;
    }

    /**
     * Caps the window at 70% of screen height, at dpToPx(40) per row. If that gives 40 px, 30 rows
     * need 1200 px, above 0.7 * 1600 = 1120 on a 1600 px tall screen, so the height becomes 1120
     * and the list scrolls. Fewer rows wrap their content.
     */
    private void updateWindowHeight() {
        int realHeight = items.size() * AppConfig.dpToPx(40);
        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        int maxHeight = (int) (dm.heightPixels * 0.7f);
        Window window = dialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // Removes the decor view's padding so the content fills the window.
            decorView.setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();

            if (realHeight > maxHeight) {
                params.height = maxHeight;
            }
            else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(params);
        }
    }

    public interface OptionListener {
        void onOptionSelected(int mode, int value);
        void onMidiTrackSelected(MidiFile midiFile, int trackIndex);
    }

    private int mode;
    private MidiFile midiFile;

    private OptionListener listener;

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        OptionAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return OptionDialog.this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through the holder stored in the view tag; the icon is applied as a
         * background drawable, not as an image source.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            OptionRowHolder holder;
            if (view == null) {
                holder = new OptionRowHolder();
                view = inflater.inflate(R.layout.option_item, viewGroup, false);
                holder.icon = view.findViewById(R.id.itemIcon);
                holder.label = view.findViewById(R.id.itemLabel);
                view.setTag(holder);
            }
            else {
                holder = (OptionRowHolder) view.getTag();
            }

            OptionItem item = items.get(i);
            holder.icon.setBackgroundResource(item.iconRes);
            holder.label.setText(item.text);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // In preset mode the dialog stays open after a pick; every other mode closes it before
        // the callback.
        if (mode != MODE_PRESET) {
            dialog.dismiss();
        }
        if (mode == MODE_SELECT_TRACK) {
            listener.onMidiTrackSelected(this.midiFile, i);
        }
        else {
            // Reports the value code, not the position, so on an instrument track the second row
            // reports 2.
            listener.onOptionSelected(mode, items.get(i).value);
        }
    }
}
