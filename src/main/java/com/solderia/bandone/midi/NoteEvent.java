/*
 * Stores one note's start tick, pitch, velocity and channel, plus a duration that is filled in
 * later from the note's end tick, and orders notes by start tick and then pitch.
 */
package com.solderia.bandone.midi;

import java.util.Comparator;

/**
 * Music note wrap data part of Note On/Off midi event
 */
public class NoteEvent implements Comparator {
    public int channel;
    public int note;
    public int velocity;
    public int duration;

    public int startTick;

    @Override
    public int compare(Object n1, Object n2) {
        return compareNotes((NoteEvent)n1,(NoteEvent)n2);
    }

    NoteEvent(int startTick, int duration, int note, int velocity, int channel) {
        this.startTick = startTick;
        this.channel = channel;
        this.note = note;
        this.duration = duration; //later will update this
        this.velocity = velocity;
    }

    /**
     * Duration is end minus start: a note starting at 480 and ending at 960 gets 480. Ending on
     * its start tick leaves 0, so MidiTrack.endNote still treats the note as open.
     */
    void setEndTick(int tick) {
        duration = tick - startTick;
    }

    public int compareNotes(NoteEvent n1, NoteEvent n2){
        if (n1.startTick == n2.startTick){
            return n1.note-n2.note;
        }
        else {
            return n1.startTick-n2.startTick;
        }
    }
}
