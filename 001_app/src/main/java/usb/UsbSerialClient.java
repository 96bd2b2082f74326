package usb;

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

import java.nio.charset.StandardCharsets;

import app.core.Logger2;

/**
 * Writes commands to the USB serial controller (a CDC-ACM device) that drives the store lights:
 * each command is one text line. init opens the first attached device that has a CDC data
 * interface with a bulk OUT endpoint (permission already granted), sets 9600 8N1, and opens again
 * when a device is attached later.
 */
public class UsbSerialClient {
    private static final String TAG = "UsbSerialClient";
    private static final int BAUD_RATE = 9600;
    private static final int TIMEOUT_MS = 1000;
    private static final UsbSerialClient sInstance = new UsbSerialClient();

    UsbSerialClient() {
    }

    private Context context;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint outEndpoint;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                close();
            }
            open();
        }
    };

    public static UsbSerialClient get() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(usbReceiver, filter);
        }
        open();
    }

    public synchronized boolean isOpen() {
        return connection != null;
    }

    /**
     * Sends the command as one line. Returns false when no device is open or the write fails.
     */
    public synchronized boolean notifyXY(String command) {
        if (connection == null) {
            open();
        }
        if (connection == null) {
            Logger2.warn(TAG, "notifyXY(" + command + ") without device");
            return false;
        }
        byte[] line = (command + "\n").getBytes(StandardCharsets.UTF_8);
        int written = connection.bulkTransfer(outEndpoint, line, line.length, TIMEOUT_MS);
        if (written != line.length) {
            Logger2.warn(TAG, "notifyXY(" + command + ") wrote " + written);
            return false;
        }
        return true;
    }

    private synchronized void open() {
        if (context == null || connection != null) {
            return;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbInterface control = null;
            UsbInterface data = null;
            UsbEndpoint out = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    control = iface;
                } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    for (int e = 0; e < iface.getEndpointCount(); e++) {
                        UsbEndpoint endpoint = iface.getEndpoint(e);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            data = iface;
                            out = endpoint;
                        }
                    }
                }
            }
            if (out == null || !manager.hasPermission(device)) {
                continue;
            }
            UsbDeviceConnection conn = manager.openDevice(device);
            if (conn == null || !conn.claimInterface(data, true)) {
                if (conn != null) conn.close();
                continue;
            }
            if (control != null) {
                // SET_LINE_CODING: baud rate (little endian), 1 stop bit, no parity, 8 data bits.
                byte[] coding = {(byte) BAUD_RATE, (byte) (BAUD_RATE >> 8), (byte) (BAUD_RATE >> 16),
                        (byte) (BAUD_RATE >> 24), 0, 0, 8};
                conn.controlTransfer(0x21, 0x20, 0, control.getId(), coding, coding.length, TIMEOUT_MS);
            }
            connection = conn;
            dataInterface = data;
            outEndpoint = out;
            Logger2.info(TAG, "opened " + device.getDeviceName());
            return;
        }
    }

    private synchronized void close() {
        if (connection == null) {
            return;
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        dataInterface = null;
        outEndpoint = null;
    }
}
