package ca;

/**
 * Stand-in for the USB-MIDI driver's output device type, which only appears in callbacks that
 * MidiEventAdapter leaves empty; this stand-in opens inputs only and never reports one.
 */
public class c_2 {
}
