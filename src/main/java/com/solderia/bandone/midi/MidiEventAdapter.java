/*
 * Forwards four callbacks from its superclass to a single MidiEventListener: device attached,
 * device detached, note off and note on. Cable and channel are dropped along the way. Every other
 * overridden callback has an empty body, so those messages stop here. The listener must be set
 * with setListener before the superclass starts calling in, because each forwarding method uses it
 * directly.
 */
package com.solderia.bandone.midi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;

public class MidiEventAdapter extends cc.d_2 {
	public interface MidiEventListener {
        void onDeviceAttached(ca.b_2 device);
        void onDeviceDetached(ca.b_2 device);
        void onNoteOff(ca.b_2 device, int note);
        void onNoteOn(ca.b_2 device, int note, int velocity);
    }

    /**
     * Only one listener is held, and a later setListener call replaces it. The four forwarding
     * overrides call it with no null check.
     */
    private MidiEventListener listener;

    public MidiEventAdapter(@NonNull Context context) {
        super(context);
    }

    public void setListener(MidiEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(@NonNull ca.b_2 device) {
        listener.onDeviceAttached(device);
    }

    @Override
    public void b(@NonNull ca.b_2 device) {
        listener.onDeviceDetached(device);
    }

    /**
     * Cable, channel and release velocity are dropped, so only the device and the note number
     * reach onNoteOff.
     */
    @Override
    public void c(@NonNull ca.b_2 device, int cable, int channel, int note, int velocity) {
        listener.onNoteOff(device, note);
    }

    /**
     * Cable and channel are dropped, so the same note number on different channels reaches the
     * listener as the same call.
     */
    @Override
    public void d(@NonNull ca.b_2 device, int cable, int channel, int note, int velocity) {
        listener.onNoteOn(device, note, velocity);
    }

    /**
     * Both UsbDevice overloads have empty bodies and nothing reaches the listener from them.
     */
    @Deprecated
    @Override
    public void a(@NonNull UsbDevice usbDevice) {
    }
    @Deprecated
    @Override
    public void b(@NonNull UsbDevice usbDevice) {
    }

    /**
     * This overload and all the ones below it have empty bodies, so these messages from the
     * superclass are ignored.
     */
    @Override
    public void a(@NonNull ca.b_2 device, int i) {
    }

    @Override
    public void a(@NonNull ca.b_2 device, int i, int i2) {
    }

    @Override
    public void a(@NonNull ca.b_2 device, int i, int i2, int i3) {
    }

    @Override
    public void a(@NonNull ca.b_2 device, int i, int i2, int i3, int i4) {
    }

    @Override
    public void a(@NonNull ca.b_2 device, int i, byte[] bytes) {
    }

    @Override
    public void a(@NonNull ca.c_2 outputDevice) {
    }

    @Override
    public void b(@NonNull ca.b_2 device, int i) {
    }

    @Override
    public void b(@NonNull ca.b_2 device, int i, int i2) {
    }

    @Override
    public void b(@NonNull ca.b_2 device, int i, int i2, int i3) {
    }

    @Override
    public void b(@NonNull ca.b_2 device, int i, int i2, int i3, int i4) {
    }

    @Override
    public void b(@NonNull ca.b_2 device, int i, byte[] bytes) {
    }

    @Override
    public void b(@NonNull ca.c_2 outputDevice) {
    }

    @Override
    public void c(@NonNull ca.b_2 device, int i) {
    }

    @Override
    public void c(@NonNull ca.b_2 device, int i, int i2) {
    }

    @Override
    public void c(@NonNull ca.b_2 device, int i, int i2, int i3) {
    }

    @Override
    public void d(@NonNull ca.b_2 device, int i) {
    }

    @Override
    public void d(@NonNull ca.b_2 device, int i, int i2) {
    }

    @Override
    public void e(@NonNull ca.b_2 device, int i) {
    }

    @Override
    public void e(@NonNull ca.b_2 device, int i, int i2, int i3, int i4) {
    }

    @Override
    public void f(@NonNull ca.b_2 device, int i) {
    }

    @Override
    public void f(@NonNull ca.b_2 device, int i, int i2, int i3, int i4) {
    }

    @Override
    public void g(@NonNull ca.b_2 device, int i) {
    }
}
