/*
 * Shows a full-height side panel that browses folders for importable files of one kind
 * (instrument, audio or MIDI) and hands the chosen path to a FileSelectListener. showForType sets
 * the mode, the starting folder and the title, then updateLabels and refreshFileList fill the UI.
 * The mode field is shared state that the file filter, the row icons and the callback all read.
 * refreshFileList rebuilds the files list that FileAdapter reads, and tapping a folder or the back
 * button changes currentFolder and rebuilds the list again.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import storage.StoragePaths;
import app.util.FileUtils;
import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;
import com.solderia.bandone.engine.DrumChannel;
import com.solderia.bandone.engine.Instrument;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.widget.Button;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ImportPopup implements AdapterView.OnItemClickListener {
    public static final int TYPE_INSTRUMENT = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_MIDI = 2;

    private PopupWindow popupWindow;
    private View anchorView;

    private TextView titleLabel;
    private TextView currentFolderLabel;
    private TextView fileNameLabel;
    private FileAdapter adapter;

    private File currentFolder;
    private ArrayList<File> files = new ArrayList<>();
    private int mode;

    private FileSelectListener listener = null;

    public ImportPopup(Context context, View anchor) {
        View rootView = View.inflate(context, R.layout.popup_import, null);
        // Width is 360 times the screen density, e.g. 360 * 2.0 = 720 px on a density-2 screen;
        // height fills the parent.
        int width = (int) (context.getResources().getDisplayMetrics().density * 360);
        this.popupWindow = new PopupWindow(rootView, width, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.PopupRightAnim);

        // Partly transparent black (alpha 0xb0) behind the popup content.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        this.anchorView = anchor;

        this.titleLabel = rootView.findViewById(R.id.titleLabel);
        this.currentFolderLabel = rootView.findViewById(R.id.currentFolderLabel);
        this.fileNameLabel = rootView.findViewById(R.id.fileNameLabel);
        Button backButton = rootView.findViewById(R.id.backButton);
        backButton.setListener(new Button.ButtonListener() {
            @Override
            public void onButtonClick(Button button) {
                // Going up stops at the storage root: at rootPath the tap does nothing, so the
                // back button never moves currentFolder above it. The check compares absolute path
                // strings, so it depends on rootPath being in that same absolute form.
                if (!currentFolder.getAbsolutePath().equals(StoragePaths.rootPath)) {
                    currentFolder = currentFolder.getParentFile();
                    refreshFileList();
                }
            }

            @Override
            public void onToggle(Button button, boolean on) { }
        });

        ListView assetList = rootView.findViewById(R.id.assetList);
        this.adapter = new FileAdapter(context);
        assetList.setAdapter(adapter);
        assetList.setOnItemClickListener(this);
    }

    /**
     * type selects the starting folder and the title. Any value other than TYPE_MIDI or
     * TYPE_INSTRUMENT, not only TYPE_AUDIO, opens the drum folder. The labels and the list are
     * filled before the popup appears.
     */
    public void showForType(int type) {
        this.mode = type;
        if (type == TYPE_MIDI) {
            this.currentFolder = new File(StoragePaths.midiDir);
            titleLabel.setText(R.string.import_midi_title);
        }
        else if (type == TYPE_INSTRUMENT) {
            this.currentFolder = new File(StoragePaths.instrumentDir);
            titleLabel.setText(R.string.load_instrument_title);
        }
        else {
            this.currentFolder = new File(StoragePaths.drumDir);
            titleLabel.setText(R.string.load_audio_title);
        }
        updateLabels();
        refreshFileList();

        popupWindow.showAtLocation(anchorView, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Shows which sound the edited track or drum channel has loaded; the label is hidden in MIDI
     * mode. It reads SoundEngine.editingTrack, cast to Instrument, in instrument mode and
     * SoundEngine.editingChannel otherwise, so the matching one must be set before this runs.
     */
    @SuppressLint("SetTextI18n")
    public void updateLabels() {
        if (mode == TYPE_MIDI) {
            fileNameLabel.setVisibility(View.INVISIBLE);
        }
        else if (mode == TYPE_INSTRUMENT) {
            fileNameLabel.setVisibility(View.VISIBLE);
            Instrument track = (Instrument) SoundEngine.editingTrack;
            if (track.soundFontName != null) {
                // A nonzero load status is used as an index into AppConfig.resultTexts to show the
                // error text.
                if (track.loadStatus != 0) {
                    fileNameLabel.setTextColor(Color.RED);
                    fileNameLabel.setText("根目录" + track.soundFontName + " (" +
                            AppConfig.resultTexts[track.loadStatus] + ")");
                }
                else {
                    fileNameLabel.setTextColor(Color.WHITE);
                    fileNameLabel.setText("根目录" + track.soundFontName);
                }
            }
            else {
                // A null sound font name means nothing is loaded, and the text is shown in red
                // like an error.
                fileNameLabel.setText(R.string.sound_not_loaded);
                fileNameLabel.setTextColor(Color.RED);
            }
        }
        else {
            fileNameLabel.setVisibility(View.VISIBLE);
            DrumChannel channel = SoundEngine.editingChannel;
            if (channel.sampleName != null) {
                // Same rule as for instruments: a nonzero loadResult indexes
                // AppConfig.resultTexts, and that text is shown in red after the sample name.
                if (channel.loadResult != 0) {
                    fileNameLabel.setTextColor(Color.RED);
                    fileNameLabel.setText("鼓音色/" + channel.sampleName + " (" +
                            AppConfig.resultTexts[channel.loadResult] + ")");
                }
                else {
                    fileNameLabel.setTextColor(Color.WHITE);
                    fileNameLabel.setText("鼓音色/" + channel.sampleName);
                }
            }
            else {
                fileNameLabel.setText(R.string.sound_not_loaded);
                fileNameLabel.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Sets the folder label, where the root gets a fixed string instead of its name. It then
     * replaces the list with the folder's accepted entries, sorted folders first. listFiles
     * returns null when the folder cannot be read, which leaves the list empty instead of failing.
     */
    private void refreshFileList() {
        if (currentFolder.getAbsolutePath().equals(StoragePaths.rootPath)) {
            currentFolderLabel.setText(R.string.root_path);
        }
        else {
            currentFolderLabel.setText(currentFolder.getName());
        }

        files.clear();
        File[] folderFiles = currentFolder.listFiles(new ImportFileFilter());
        if (folderFiles != null) {
            Arrays.sort(folderFiles, new FileComparator());
            Collections.addAll(files, folderFiles);
        }
        // The adapter reads files directly, so it must be told to redraw after every rebuild.
        adapter.notifyDataSetChanged();
    }

    /**
     * A folder row opens that folder; a file row reports the mode and the file's absolute path.
     * The popup stays open after a file is picked, and closing it is left to the caller through
     * dismiss. The listener must be set before any tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        String path = file.getAbsolutePath();
        if (file.isDirectory()) {
            this.currentFolder = file;
            refreshFileList();
        }
        else {
            listener.onFileSelected(mode, path);
            adapter.notifyDataSetChanged();
        }
    }

    public interface FileSelectListener {
        void onFileSelected(int type, String path);
    }

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Cached child views of one row, kept in the row's tag so recycled rows skip findViewById.
     */
    private class FileRowHolder {
        ImageView icon;
        TextView label;
    }

    private class FileAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        FileAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FileRowHolder holder;
            if (view == null) {
                holder = new FileRowHolder();
                view = inflater.inflate(R.layout.option_item, parent, false);
                holder.icon = view.findViewById(R.id.itemIcon);
                holder.label = view.findViewById(R.id.itemLabel);
                view.setTag(holder);
            }
            else {
                holder = (FileRowHolder) view.getTag();
            }

            File file = files.get(position);
            if (file.isDirectory()) {
                holder.icon.setImageResource(R.drawable.folder);
            }
            else {
                if (mode == TYPE_AUDIO) {
                    holder.icon.setImageResource(R.drawable.audio);
                }
                else {
                    holder.icon.setImageResource(R.drawable.keyboard);
                }
            }
            holder.label.setText(file.getName());
            return view;
        }
    }

    // Folders first, then by name.
    private static class FileComparator implements Comparator<File> {
        @Override
        public int compare(File object1, File object2) {
            return compareFiles(object1, object2);
        }

        /**
         * Directories sort before files; two entries of the same kind compare by name with
         * String.compareTo, which is case-sensitive, so "Zed" sorts before "abc".
         */
        public int compareFiles(File file1, File file2) {
            if (file1.isDirectory() && file2.isFile()) {
                return -1;
            }
            else if (file1.isFile() && file2.isDirectory()) {
                return 1;
            }

            return file1.getName().compareTo(file2.getName());
        }
    }

    /**
     * Hides names starting with a dot and keeps every folder so navigation can continue. A file is
     * kept only when FileUtils.getFileExtension returns an extension that matches the mode: wav,
     * mp3 or pcm for audio, mid for MIDI, sf2 for instruments. The check uses equals, so the case
     * must match exactly.
     */
    private class ImportFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            if (file.getName().startsWith(".")) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            String extname = FileUtils.getFileExtension(file.getName());
            if (extname != null) {
                if (mode == TYPE_AUDIO) {
                    return extname.equals("wav") || extname.equals("mp3") || extname.equals("pcm");
                }
                else if (mode == TYPE_MIDI) {
                    return extname.equals("mid");
                }
                else if (mode == TYPE_INSTRUMENT) {
                    return extname.equals("sf2");
                }
            }

            return false;
        }
    }
}
