/*
 * Tests MIDI import, export and quantize through MainActivity, MidiFile reading on its own, and
 * notes from a USB MIDI keyboard. Standard MIDI files are built byte by byte with bytes and chunk,
 * saved to temp files and passed to onFileSelected with request code 2. The entry chosen from the
 * track list dialog lands in the editing track's clip. Each test starts MainActivity through
 * TestApp.startMain and settles after every step that works off the main thread.
 */
package com.solderia.bandone.midi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.bandone.MainActivity;
import com.solderia.bandone.PlayedNotes;
import com.solderia.bandone.R;
import com.solderia.bandone.TestApp;
import com.solderia.bandone.engine.Note;
import com.solderia.bandone.engine.SoundEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MidiJobsTest {

    /**
     * Joins the parts in order: a String as its bytes, a byte[] whole, and an Integer as one byte.
     * write(int) keeps only the low eight bits, so 0xff gives 255.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.write(((String) part).getBytes(), 0, ((String) part).length());
            } else if (part instanceof byte[]) {
                out.write((byte[]) part, 0, ((byte[]) part).length);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /**
     * A MIDI chunk is a four-character id, the data length as a big-endian 32-bit number, then the
     * data. For example, 6 bytes of header data give the length bytes 0, 0, 0, 6.
     */
    private static byte[] chunk(String id, byte[] data) {
        int n = data.length;
        return bytes(id, n >> 24, (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff, data);
    }

    /** Format 1 at 96 ticks per beat: a tempo track, then a bass track with running status. */
    private static byte[] twoTrackSong() {
        // Each event starts with a delta time of 0. Meta 03 names the track, 58 sets 4/4 time, 51
        // sets a tempo of 0x07A120 = 500000 microseconds per beat, and 2F ends the track.
        byte[] tempoTrack = chunk("MTrk", bytes(0, 0xff, 0x03, 4, "Song", 0, 0xff, 0x58, 4, 4, 2, 24, 8,
                0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20, 0, 0xff, 0x2f, 0));
        // The bass track has a name, a system exclusive message, program 33, controller 7 at 100,
        // and note-on 60 at 100. Running status then gives note-on 64 at 80; after 0x60 = 96
        // ticks, note 60 at velocity 0 (an off); a centred pitch bend; and after 0x81 0x40 = 192
        // ticks, note-off 64.
        byte[] bassTrack = chunk("MTrk", bytes(0, 0xff, 0x03, 4, "Bass", 0, 0xf0, 5, 0x7e, 0x7f, 9, 1, 0xf7,
                0, 0xc0, 33, 0, 0xb0, 7, 100, 0, 0x90, 60, 100, 0, 64, 80, 0x60, 60, 0,
                0, 0xe0, 0, 0x40, 0x81, 0x40, 0x80, 64, 64, 0, 0xff, 0x2f, 0));
        // The header data means format 1, two tracks, 96 ticks per beat.
        return bytes(chunk("MThd", bytes(0, 1, 0, 2, 0, 96)), tempoTrack, bassTrack);
    }

    private static String save(byte[] data) throws IOException {
        // Makes a new temp file on each call, so tests never read each other's songs.
        File file = File.createTempFile("song", ".mid");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file.getPath();
    }

    private static ListView optionList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.optionList);
    }

    /** Imports through the file chooser's answer and the track list that names every track. */
    private static ArrayList<Note> importTrack(MainActivity activity, String path, int pick, String... names) {
        // Clears the clip first, so only imported notes are counted; the clip's own notes list is
        // returned once the chosen track has loaded.
        SoundEngine.editingTrack.clip.clearNotes();
        activity.onFileSelected(2, path);
        TestApp.settle();
        assertEquals(activity.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        ListView list = optionList();
        // The dialog must list exactly one row per expected name, in file order.
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.itemLabel)).getText().toString());
        }
        shadowOf(list).performItemClick(pick);
        TestApp.settle();
        return SoundEngine.editingTrack.clip.notes;
    }

    /**
     * Ticks and pitch must match exactly. Velocity may differ by half of 1/127, the rounding that
     * a MIDI velocity of 0 to 127 allows.
     */
    private static void assertNote(Note note, int start, int end, int pitch, float velocity) {
        assertEquals(Arrays.asList(start, end, pitch), Arrays.asList(note.startTick, note.endTick, note.pitch));
        assertEquals(velocity, note.velocity, 0.5f / 127);
    }

    @Test
    public void importOffersTracksByInstrumentAndLandsTheChosenOnesNotes() throws IOException {
        MainActivity activity = TestApp.startMain();
        ArrayList<Note> notes = importTrack(activity, save(twoTrackSong()), 1,
                MidiInstruments.NAMES[0], MidiInstruments.NAMES[33]);

        // Row 1 is the bass track; the tempo track has no program change and shows instrument 0.
        assertEquals(2, notes.size());
        // 96 ticks per beat scale by 5 to the engine's 480; keys drop by 24.
        assertNote(notes.get(0), 0, 480, 36, 100 / 127f);
        // Note 64 lasts 96 + 192 = 288 file ticks, and times 5 that gives 1440.
        assertNote(notes.get(1), 0, 1440, 40, 80 / 127f);
    }

    @Test
    public void brokenFilesAreRefused() throws IOException {
        MainActivity activity = TestApp.startMain();
        byte[] song = twoTrackSong();
        SoundEngine.editingTrack.clip.clearNotes();
        // Dropping the last 9 bytes cuts the bass track short, so the import fails with its toast
        // and the clip stays empty.
        activity.onFileSelected(2, save(Arrays.copyOf(song, song.length - 9)));
        TestApp.settle();
        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SoundEngine.editingTrack.clip.notes.size());

        byte[] header = chunk("MThd", bytes(0, 0, 0, 1, 0, 96));
        // Each of these must be refused: a RIFF prefix before the header, a format 2 file, and
        // data bytes with no status byte before them.
        byte[][] broken = {
                bytes("RIFF", song),
                bytes(chunk("MThd", bytes(0, 2, 0, 1, 0, 96)), chunk("MTrk", bytes(0, 0xff, 0x2f, 0))),
                bytes(header, chunk("MTrk", bytes(0, 60, 100, 0, 0xff, 0x2f, 0))),
        };
        for (byte[] data : broken) {
            try {
                new MidiFile().read(save(data));
                fail("read " + Arrays.toString(data));
            } catch (MidiFileException expected) {
            }
        }
        try {
            // A path that cannot be opened also ends in MidiFileException.
            new MidiFile().read("/nonexistent/song.mid");
            fail();
        } catch (MidiFileException expected) {
        }

        // Format 0, all channels in one track: a first note on channel 10 makes it a drum kit.
        MidiFile drums = new MidiFile();
        // Program 5 on channel 1; note-on 36 at 90 on channel 10 (0x99) and note-on 60 at 70 on
        // channel 1. 48 ticks later 36 gets velocity 0, and 48 ticks after that 60 is released.
        drums.read(save(bytes(header, chunk("MTrk", bytes(0, 0xc0, 5, 0, 0x99, 36, 90, 0, 0x90, 60, 70,
                0x30, 0x89, 36, 0, 0x30, 0x80, 60, 0, 0, 0xff, 0x2f, 0)))));
        assertEquals(Arrays.asList(0, 96), Arrays.asList(drums.format, drums.resolution));
        assertEquals(MidiInstruments.NAMES[128], drums.tracks.get(0).getInstrumentName());
        // Durations stay in the file's 96-tick units, 48 and 96, with no scaling to the engine.
        assertEquals(Arrays.asList(48, 96), Arrays.asList(drums.tracks.get(0).notes.get(0).duration,
                drums.tracks.get(0).notes.get(1).duration));
    }

    @Test
    public void exportedTrackImportsBackWithTheSameNotes() {
        MainActivity activity = TestApp.startMain();
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        SoundEngine.editingTrack.clip.clearNotes();
        SoundEngine.editingTrack.clip.insertNote(0, 240, 36, 1f);
        SoundEngine.editingTrack.clip.insertNote(240, 240, 36, 0.5f);
        // The far start at 100000 ticks checks that long delta times survive the round trip.
        SoundEngine.editingTrack.clip.insertNote(100000, 960, 50, 0.3f);
        ArrayList<Note> before = new ArrayList<>(SoundEngine.editingTrack.clip.notes);

        // Option 1 of list 2 asks for a file name in an alert whose view is the name field; OK
        // writes song.mid to the MIDI folder.
        activity.onOptionSelected(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("song");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        // A tempo track comes first, then the notes.
        ArrayList<Note> after = importTrack(activity, storage.StoragePaths.midiDir + "song.mid", 1,
                MidiInstruments.NAMES[0], MidiInstruments.NAMES[0]);
        // Notes are compared in order, and the velocities 1, 0.5 and 0.3 get assertNote's rounding
        // allowance.
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            Note note = before.get(i);
            assertNote(after.get(i), note.startTick, note.endTick, note.pitch, note.velocity);
        }
    }

    @Test
    public void quantizeMovesNotesOntoTheChosenGrid() {
        MainActivity activity = TestApp.startMain();
        SoundEngine.editingTrack.clip.clearNotes();
        // The note starts at 70 with length 100, so it spans 70 to 170.
        Note note = SoundEngine.editingTrack.clip.insertNote(70, 100, 36, 1f);

        activity.onOptionSelected(2, 2);
        shadowOf(optionList()).performItemClick(0); // 1/16: 120 ticks
        TestApp.settle();

        // On the 120-tick grid, the start of 70 is past half a step, so it moves to 120, and the
        // note ends one step later at 240.
        assertEquals(Arrays.asList(120, 240), Arrays.asList(note.startTick, note.endTick));
    }

    @Test
    @Config(shadows = PlayedNotes.class)
    public void usbMidiKeyboardAttachesPlaysAndDetaches() throws Exception {
        MainActivity activity = TestApp.startMain();
        PlayedNotes.notes.clear();
        // Interface class 1 with subclass 3 is USB MIDI streaming. Its two bulk endpoints
        // (attributes 2) are 0x02 out and 0x81 in, 8 bytes each.
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", 1, 3, 0);
        midi.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, 2, 8, 0), new UsbEndpoint(0x81, 2, 8, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        // An audio control interface, class 1 subclass 1, with no endpoints, comes first, so the
        // MIDI interface is not the first one on the device.
        UsbInterface control = new UsbInterface(0, 0, "Audio", 1, 1, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        config.setInterfaces(new UsbInterface[] {control, midi});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "keys", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        // Passing true grants the app permission for the device, so opening it needs no request.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // The attach broadcast makes the app take up the device and show the attached toast.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        TestApp.settle();
        assertEquals(activity.getString(R.string.midi_attached), ShadowToast.getTextOfLatestToast());

        // Reaches into the activity's MIDI input for this device's open connection, keyed by
        // device name, so data can be fed in as if it came from the keyboard.
        Map<String, ca.b_2> devices = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "midiInput"), "devices");
        ShadowUsbDeviceConnection connection = shadowOf(devices.get(device.getDeviceName()).connection);
        // Note-on 60 on cable 0, note-on 64 on cable 1 channel 2; then note-off 60 and note-on 64 at velocity 0.
        connection.writeIncomingData(bytes(0x09, 0x90, 60, 100, 0x19, 0x92, 64, 90));
        connection.writeIncomingData(bytes(0x08, 0x80, 60, 0, 0x09, 0x90, 64, 0));
        long keys = SoundEngine.instance().keyboardInstrument.nativeHandle;
        // Pitches drop by 24 as on import and velocities stay in 0 to 127. Cable and channel make
        // no difference, and a note-on at velocity 0 plays as an off.
        List<String> expected = Arrays.asList(keys + " on 36 100", keys + " on 40 90", keys + " off 36", keys + " off 40");
        // Input arrives off the main thread, so this polls up to 200 times at 10 ms, two seconds
        // in all, until the four entries are there.
        for (int i = 0; i < 200 && PlayedNotes.notes.size() < 4; i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, PlayedNotes.notes);

        // Detaching is reported with its own toast once the app's threads have settled.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        TestApp.settle();
        assertEquals(activity.getString(R.string.midi_detached), ShadowToast.getTextOfLatestToast());
    }
}
