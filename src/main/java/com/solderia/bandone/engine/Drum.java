package com.solderia.bandone.engine;

import java.util.ArrayList;

/**
 * A track whose notes address drum channels by pitch: a note's pitch is the index of its channel
 * in channels. Channels are created and deleted both in this list and in native code, and removing
 * one renumbers the notes to keep that mapping.
 */
public class Drum extends Track
{
    public ArrayList<DrumChannel> channels;

    Drum()
    {
        trackType = TRACK_TYPE_DRUM;
        channels = new ArrayList<>();
    }

    public DrumChannel addChannel()
    {
        DrumChannel channel = new DrumChannel();
        channel.nativeHandle = addDrumChannel(nativeHandle);
        channel.owner = this;

        channels.add(channel);
        return channel;
    }

    public void removeChannel()
    {
        DrumChannel channel = SoundEngine.editingChannel;
        int channelIndex = channels.indexOf(channel);

        // Walks backwards so that removing notes does not skip entries. With channels 0 to 3 and
        // channel 1 removed, pitch-1 notes are deleted and deselected, while pitches 2 and 3
        // become 1 and 2.
        for (int index = clip.notes.size() - 1; index >= 0; --index)
        {
            Note note = clip.notes.get(index);
            if (note.pitch == channelIndex)
            {
                clip.removeNote(note);
                for (Note selecting : SoundEngine.instance().selectingNotes)
                {
                    if (selecting == note)
                    {
                        SoundEngine.instance().selectingNotes.remove(note);
                        break;
                    }
                }
            }
            else if (note.pitch > channelIndex)
            {
                --note.pitch;
                note.applyChanges();
            }
        }

        deleteDrumChannel(nativeHandle, channel.nativeHandle);
        channels.remove(channel);
    }

    @Override
    public void resetTrack()
    {
        super.resetTrack();

        channels.clear();
    }

    private static native long addDrumChannel(long handle);

    private static native void deleteDrumChannel(long handle, long channelHandle);
}
