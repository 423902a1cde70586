package com.solderia.bandone.midi;

import java.util.ArrayList;

public class MidiTrack {
    public ArrayList <NoteEvent> notes; //all notes in a track(Note start tick + note duration)
    public int instrument;
    int trackIndex;

    MidiTrack(int index) {
        notes = new ArrayList<>(20);
        instrument = 0;
        trackIndex = index;
    }

    MidiTrack(ArrayList<MidiEvent> events, int index) {
        notes = new ArrayList<>(events.size());
        instrument = 0;
        trackIndex = index;

        // Events are scanned in list order, so an end event only closes a note already added
        // before it.
        for (MidiEvent event : events){
            // Status is compared as the signed byte; the channel is kept separately in
            // event.channel.
            if ((event.status==(byte)0x90) && event.velocity>0){
                /*set duration=0 now, later event will be set duration correctly
                * according to Note start/end time-tick*/
                addNote(new NoteEvent(
                        event.tick,0,event.note,event.velocity,event.channel));
            }else if ((event.status==(byte)0x90) && event.velocity==0){
                endNote(event.channel,event.note,event.tick); //endNote will set duration
            }else if (event.status==(byte)0x80) {
                endNote(event.channel,event.note,event.tick); //endNote will set duration
            }else if (event.status==(byte)0xc0) {
                // A later program change overwrites an earlier one, so the last in the track wins.
                instrument = event.program;
            }
        }
        /*when the first note is on channel 9, use instrument 128*/
        if (0<notes.size() && notes.get(0).channel==9){
            // Overrides any program change, giving index 128 past the normal 0-127 range.
            instrument = 128;
        }
    }

    /**
     * Append note to note list.
     */
    public void addNote(NoteEvent note){
        notes.add(note);
    }

    public String getInstrumentName() {
        if (instrument < MidiInstruments.NAMES.length) {
            return MidiInstruments.NAMES[instrument];
        }
        else {
            return "Unknown Instrument";
        }
    }

    /**
     * Find the latest note in track that has same channel, note.pitch,
     * and still not get duration, set it's endTick.
     */
    private void endNote(int channel, int note, int tickToEnd){
        // Scanning backwards closes the most recent open note of that pitch and channel first.
        for (int cnt = notes.size()-1; cnt >= 0; cnt--){
            NoteEvent n = notes.get(cnt);
            // An end event landing on the start tick yields duration 0, leaving the note open to
            // later end events.
            if (n.channel==channel && n.note==note && 0==n.duration){
                n.setEndTick(tickToEnd);
                break;
            }
        }
    }
}
