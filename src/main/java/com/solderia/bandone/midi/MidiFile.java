/*
 * Reads and writes Standard MIDI Files through byte positions kept in MidiFileReader and bytes
 * built in memory. read checks the header and then collects the events of each MTrk chunk, turning
 * delta times into absolute ticks and handling running status, meta, sysex and channel messages.
 * addTrack converts editor notes to NoteEvents, and write turns each NoteEvent into a note-on and
 * note-off pair. The pairs are sorted and written with delta times, after a header and a tempo
 * track made from setTempo, and the file is written in one step at the end.
 */
package com.solderia.bandone.midi;

import com.solderia.bandone.engine.Note;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A Standard MIDI File: read() takes format 0 and 1 into one MidiTrack per MTrk chunk; write()
 * stores a tempo track followed by the tracks given to addTrack, as format 1.
 */
public class MidiFile {
    /**
     * read replaces its contents, and addTrack appends to it in the order the tracks will be
     * written.
     */
    public ArrayList<MidiTrack> tracks = new ArrayList<>();
    public int resolution = 480; // ticks per quarter note
    public int format = 1;
    private int tempo = 120; // beats per minute

    public void read(String filePath) {
        MidiFileReader reader = new MidiFileReader(filePath);
        if (reader.data == null) {
            throw new MidiFileException("Cannot read file", 0);
        }
        if (!reader.readChunkId().equals("MThd")) {
            throw new MidiFileException("Not a MIDI file", 0);
        }
        // The end is measured from the position just after the length field, so any header bytes
        // past the six read here are skipped.
        int headerEnd = reader.readInt() + reader.position;
        format = reader.readShort();
        int trackCount = reader.readShort();
        resolution = reader.readShort();
        // Format 2 and SMPTE time division (top bit set) are not supported.
        if (format > 1 || resolution == 0 || (resolution & 0x8000) != 0) {
            throw new MidiFileException("Unsupported format " + format + ", division " + resolution, reader.position);
        }
        reader.position = headerEnd;

        tracks.clear();
        // Only MTrk chunks count toward the header's track count, so skipped chunks of other types
        // do not end the loop.
        while (tracks.size() < trackCount) {
            String id = reader.readChunkId();
            int end = reader.readInt() + reader.position;
            // Chunks of other types are skipped, as the standard asks.
            if (id.equals("MTrk")) {
                tracks.add(new MidiTrack(readEvents(reader, end), tracks.size()));
            }
            // Jumping to the chunk end skips any bytes that follow an end-of-track event.
            reader.position = end;
        }
    }

    private static ArrayList<MidiEvent> readEvents(MidiFileReader reader, int end) {
        ArrayList<MidiEvent> events = new ArrayList<>();
        // Example: delta times 0, 96 and 96 give ticks 0, 96 and 192.
        int tick = 0;
        int runningStatus = 0;
        while (reader.position < end) {
            MidiEvent event = new MidiEvent();
            event.deltaTime = reader.readVarLength();
            tick += event.deltaTime;
            event.tick = tick;

            // The byte is only peeked at, so that under running status a data byte is left to be
            // read as the first data byte.
            int status = reader.peekByte() & 0xff;
            if (status >= 0x80) {
                reader.position++;
            } else if (runningStatus == 0) {
                throw new MidiFileException("Data byte without status", reader.position);
            } else {
                status = runningStatus;
            }

            if (status == 0xff) {
                event.status = (byte) 0xff;
                event.metaType = reader.readByte();
                event.length = reader.readVarLength();
                event.payload = reader.readBytes(event.length);
                // Tempo is three big-endian bytes of microseconds per quarter note; for example
                // 500000 means 120 beats per minute.
                if (event.metaType == 0x51 && event.length == 3) {
                    event.tempo = ((event.payload[0] & 0xff) << 16) + ((event.payload[1] & 0xff) << 8) + (event.payload[2] & 0xff);
                } else if (event.metaType == 0x58 && event.length >= 3) {
                    // Stored as in the file: the denominator is the power-of-two exponent that the
                    // standard uses.
                    event.numerator = event.payload[0];
                    event.denominator = event.payload[1];
                    event.clocksPerClick = event.payload[2];
                } else if (event.metaType == 0x2f) {
                    events.add(event);
                    break;
                }
            } else if (status == 0xf0 || status == 0xf7) {
                event.status = (byte) status;
                event.isSysex = true;
                event.length = reader.readVarLength();
                event.payload = reader.readBytes(event.length);
            } else if (status < 0xf0) {
                // Only channel messages set the running status.
                runningStatus = status;
                event.status = (byte) (status & 0xf0);
                event.channel = (byte) (status & 0x0f);
                int data1 = reader.readByte();
                switch (status & 0xf0) {
                    case 0x80:
                    case 0x90:
                        event.note = (byte) data1;
                        event.velocity = reader.readByte();
                        break;
                    case 0xa0:
                        event.note = (byte) data1;
                        event.pressure = reader.readByte();
                        break;
                    case 0xb0:
                        event.controller = (byte) data1;
                        event.controllerValue = reader.readByte();
                        break;
                    case 0xc0:
                        event.program = (byte) data1;
                        break;
                    case 0xd0:
                        event.pressure = (byte) data1;
                        break;
                    default:
                        // Pitch bend is 14 bits with the low 7 bits sent first: data bytes 0x00
                        // and 0x40 give 8192, the centre.
                        event.pitchBend = (short) ((data1 & 0x7f) + ((reader.readByte() & 0x7f) << 7));
                        break;
                }
            } else {
                // Reached for the system status bytes 0xf1 to 0xfe.
                throw new MidiFileException("Unknown status " + status, reader.position);
            }
            events.add(event);
        }
        return events;
    }

    public void setTempo(int bpm) {
        tempo = bpm;
    }

    /**
     * Adds the notes of an edited track, undoing MainActivity.onMidiTrackImported: the MIDI key is
     * the pitch plus 24, and velocity 0..1 becomes 1..127 (0 would read back as a note-off).
     */
    public void addTrack(ArrayList<Note> notes) {
        MidiTrack track = new MidiTrack(tracks.size());
        for (Note note : notes) {
            // Example: velocity 0.8 gives round(101.6) = 102, and 0 gives 1.
            int velocity = Math.max(1, Math.min(127, Math.round(note.velocity * 127)));
            track.addNote(new NoteEvent(note.startTick, note.endTick - note.startTick, note.pitch + 24, velocity, 0));
        }
        tracks.add(track);
    }

    public void write(String filePath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The track count is two big-endian bytes and includes the tempo track written first; the
        // division is the resolution field.
        writeChunk(out, "MThd", new byte[] {0, 1, (byte) ((tracks.size() + 1) >> 8), (byte) (tracks.size() + 1),
                (byte) (resolution >> 8), (byte) resolution});

        // Example: 120 bpm gives 500000 microseconds; a tempo of 0 throws ArithmeticException.
        int microsPerBeat = 60000000 / tempo;
        // Delta 0, set-tempo meta with three data bytes, then delta 0 and end of track.
        writeChunk(out, "MTrk", new byte[] {0, (byte) 0xff, 0x51, 3, (byte) (microsPerBeat >> 16),
                (byte) (microsPerBeat >> 8), (byte) microsPerBeat, 0, (byte) 0xff, 0x2f, 0});

        for (MidiTrack track : tracks) {
            ArrayList<MidiEvent> events = new ArrayList<>();
            for (NoteEvent note : track.notes) {
                events.add(noteEvent(0x90, note, note.startTick, note.velocity));
                // The note-off is written with status 0x80 and velocity 0 at start plus duration.
                events.add(noteEvent(0x80, note, note.startTick + note.duration, 0));
            }
            // MidiEvent's order puts note-offs before note-ons of the same tick.
            Collections.sort(events);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int tick = 0;
            for (MidiEvent event : events) {
                // Delta times depend on the sorted order; each is the gap from the previous
                // event's tick.
                writeVarLength(data, event.tick - tick);
                tick = event.tick;
                // Each event writes its full status byte, so running status is never used when
                // writing.
                data.write(event.status | event.channel);
                data.write(event.note);
                data.write(event.velocity);
            }
            data.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
            writeChunk(out, "MTrk", data.toByteArray());
        }

        // An IOException is printed and not rethrown, so the caller cannot tell that the write
        // failed.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(out.toByteArray());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static MidiEvent noteEvent(int status, NoteEvent note, int tick, int velocity) {
        MidiEvent event = new MidiEvent();
        event.status = (byte) status;
        event.channel = (byte) note.channel;
        event.note = (byte) note.note;
        event.velocity = (byte) velocity;
        event.tick = tick;
        return event;
    }

    private static void writeChunk(ByteArrayOutputStream out, String id, byte[] data) {
        // The id gives four bytes, and the length is written big-endian, with write(int) keeping
        // only the low 8 bits of each shift.
        out.write(id.getBytes(), 0, 4);
        out.write(data.length >> 24);
        out.write(data.length >> 16);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    /**
     * Writes 7 bits per byte, most significant group first, with 0x80 set on every byte but the
     * last; starting at shift 21 allows at most four bytes. Example: 200 becomes 0x81 0x48, and 0
     * becomes a single 0 byte.
     */
    private static void writeVarLength(ByteArrayOutputStream out, int value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >> shift) & 0x7f));
        }
        out.write(value & 0x7f);
    }
}
