/*
 * Holds one parsed MIDI event as public fields covering note, controller, pitch-bend, sysex and
 * meta data, and orders events by tick, then status byte, then note number.
 */
package com.solderia.bandone.midi;

public class MidiEvent implements Comparable {
    public int deltaTime;
    public int tick;
    public byte status;
    public byte channel;
    public byte note;
    public byte program;
    public byte velocity;
    public byte pressure;
    public byte controller;
    public byte controllerValue;
    public short pitchBend;
    public boolean isSysex;
    public byte[] payload;
    public byte metaType;
    public int tempo;
    public byte numerator;
    public byte denominator;
    public byte clocksPerClick;
    public int length;

    @Override
    public int compareTo(Object o) {
        return compareOrder((MidiEvent) o);
    }

    public int compareOrder(MidiEvent e2){
        if (tick == e2.tick){
            // Status compares as signed bytes, so 0x80 (-128) sorts before 0x90 (-112) and a
            // note-off comes before a note-on at the same tick.
            return (status==e2.status)?note-e2.note:status-e2.status;
        }else {
            return tick-e2.tick;
        }
    }
}
