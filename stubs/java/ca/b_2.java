package ca;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

/**
 * Stand-in for the USB-MIDI driver's input device: an attached USB MIDI device, opened to read its
 * bulk IN endpoint through one UsbRequest.
 */
public class b_2 {
    public final UsbDevice usbDevice;
    public final UsbDeviceConnection connection;
    public final UsbInterface usbInterface;
    public final UsbEndpoint endpoint;
    public final UsbRequest request = new UsbRequest();

    public b_2(UsbDevice usbDevice, UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.endpoint = endpoint;
        request.initialize(connection, endpoint);
    }

    /** Ends reading: a queued request returns unfilled, so the reading thread stops. */
    public void close() {
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
