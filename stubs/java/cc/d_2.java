/*
 * Keeps at most one open device per device name, in a map that open() fills and that the detach
 * branch and stop() empty. Attach and detach callbacks run on the broadcast receiver. Note
 * callbacks run on each device's own reader thread, which loops until queue() fails or
 * requestWait() returns null.
 */
package cc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the USB-MIDI host driver that MidiEventAdapter extends: start() watches USB MIDI
 * devices (audio class, MIDI streaming subclass) attach and detach, reported through a() and b(),
 * reads each one's bulk IN endpoint and turns its USB-MIDI event packets into note-on d() and
 * note-off c(); stop() ends that. The other callbacks belong to messages this stand-in does not
 * decode and are never called.
 */
public abstract class d_2 {
    private static final String ACTION_PERMISSION = "cc.d_2.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final HashMap<String, ca.b_2> devices = new HashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                ca.b_2 device = devices.remove(usbDevice.getDeviceName());
                if (device != null) {
                    device.close();
                    b(device);
                }
            } else {
                // A refused permission answer is not asked again.
                open(usbDevice, UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()));
            }
        }
    };

    public d_2(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void start() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            open(usbDevice, true);
        }
    }

    public void stop() {
        context.unregisterReceiver(receiver);
        for (ca.b_2 device : devices.values()) {
            device.close();
        }
        devices.clear();
    }

    /**
     * Opens the first bulk IN endpoint of a MIDI streaming interface (class 1 audio, subclass 3)
     * and reads it on its own thread; other devices are left alone.
     */
    private void open(UsbDevice usbDevice, boolean askPermission) {
        if (devices.containsKey(usbDevice.getDeviceName())) {
            return;
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || usbInterface.getInterfaceSubclass() != 3
                        || endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                    continue;
                }
                if (!usbManager.hasPermission(usbDevice)) {
                    if (askPermission) {
                        Intent intent = new Intent(ACTION_PERMISSION).setPackage(context.getPackageName());
                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                    }
                    return;
                }
                UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                if (connection == null || !connection.claimInterface(usbInterface, true)) {
                    return;
                }
                final ca.b_2 device = new ca.b_2(usbDevice, connection, usbInterface, endpoint);
                devices.put(usbDevice.getDeviceName(), device);
                a(device);
                new Thread() {
                    @Override
                    public void run() {
                        ByteBuffer buffer = ByteBuffer.allocate(device.endpoint.getMaxPacketSize());
                        while (device.request.queue(buffer, buffer.capacity()) && device.connection.requestWait() != null) {
                            decode(device, buffer.array());
                            Arrays.fill(buffer.array(), (byte) 0);
                            buffer.clear();
                        }
                    }
                }.start();
                return;
            }
        }
    }

    /**
     * Each 4-byte USB-MIDI event packet holds the cable number (high nibble) and code index (low
     * nibble), then the MIDI message. Code index 9 is a note-on, 8 a note-off; a note-on with
     * velocity 0 is a note-off. Empty packets (code index 0) fill the rest of a transfer.
     */
    private void decode(ca.b_2 device, byte[] data) {
        for (int i = 0; i + 3 < data.length; i += 4) {
            int cable = (data[i] >> 4) & 0x0f;
            int codeIndex = data[i] & 0x0f;
            int channel = data[i + 1] & 0x0f;
            int note = data[i + 2] & 0x7f;
            int velocity = data[i + 3] & 0x7f;
            if (codeIndex == 0x9 && velocity > 0) {
                d(device, cable, channel, note, velocity);
            } else if (codeIndex == 0x8 || codeIndex == 0x9) {
                c(device, cable, channel, note, velocity);
            }
        }
    }

    public abstract void a(ca.b_2 device);

    public abstract void b(ca.b_2 device);

    public abstract void c(ca.b_2 device, int cable, int channel, int note, int velocity);

    public abstract void d(ca.b_2 device, int cable, int channel, int note, int velocity);

    public abstract void a(UsbDevice usbDevice);

    public abstract void b(UsbDevice usbDevice);

    public abstract void a(ca.b_2 device, int i);

    public abstract void a(ca.b_2 device, int i, int i2);

    public abstract void a(ca.b_2 device, int i, int i2, int i3);

    public abstract void a(ca.b_2 device, int i, int i2, int i3, int i4);

    public abstract void a(ca.b_2 device, int i, byte[] bytes);

    public abstract void a(ca.c_2 device);

    public abstract void b(ca.b_2 device, int i);

    public abstract void b(ca.b_2 device, int i, int i2);

    public abstract void b(ca.b_2 device, int i, int i2, int i3);

    public abstract void b(ca.b_2 device, int i, int i2, int i3, int i4);

    public abstract void b(ca.b_2 device, int i, byte[] bytes);

    public abstract void b(ca.c_2 device);

    public abstract void c(ca.b_2 device, int i);

    public abstract void c(ca.b_2 device, int i, int i2);

    public abstract void c(ca.b_2 device, int i, int i2, int i3);

    public abstract void d(ca.b_2 device, int i);

    public abstract void d(ca.b_2 device, int i, int i2);

    public abstract void e(ca.b_2 device, int i);

    public abstract void e(ca.b_2 device, int i, int i2, int i3, int i4);

    public abstract void f(ca.b_2 device, int i);

    public abstract void f(ca.b_2 device, int i, int i2, int i3, int i4);

    public abstract void g(ca.b_2 device, int i);
}
