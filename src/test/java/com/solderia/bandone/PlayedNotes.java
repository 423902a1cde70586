/*
 * Replaces Instrument's static startNote and stopNote under Robolectric so each call appends one
 * line, "<handle> on <pitch> <velocity>" or "<handle> off <pitch>", to a shared list in call
 * order.
 */
package com.solderia.bandone;

import com.solderia.bandone.engine.Instrument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.engine.ShadowInstrument;

/** The engine stand-in, keeping which track started and stopped which note. */
@Implements(Instrument.class)
public class PlayedNotes extends ShadowInstrument
{
    /**
     * Copy-on-write, so appends from other threads never disturb a test iterating it; nothing here
     * clears it.
     */
    public static final List<String> notes = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void startNote(long trackHandle, int pitch, int velocity)
    {
        notes.add(trackHandle + " on " + pitch + " " + velocity);
    }

    @Implementation
    protected static void stopNote(long trackHandle, int pitch)
    {
        notes.add(trackHandle + " off " + pitch);
    }
}
