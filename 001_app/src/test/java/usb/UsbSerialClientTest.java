package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import usb.device.SerialLightController;

/**
 * UsbSerialClient writing to the light controller stand-in over an attached CDC serial device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbSerialClientTest {

    private static UsbDevice cdcDevice() {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 100);
        config.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 2, 0, 0, "Acme", "Light",
                "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    @Test
    public void commandsReachTheLightControllerAsLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbSerialClient client = new UsbSerialClient();
        assertFalse(client.notifyXY("init"));

        UsbDevice device = cdcDevice();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        client.init(app);
        assertTrue(client.isOpen());

        assertTrue(client.notifyXY("init"));
        assertTrue(client.notifyXY("start"));

        Object connection = ReflectionHelpers.getField(client, "connection");
        ShadowUsbDeviceConnection link = shadowOf((android.hardware.usb.UsbDeviceConnection) connection);
        SerialLightController lights = new SerialLightController();
        lights.readFrom(link.getOutgoingDataStream());
        assertEquals(Arrays.asList("init", "start"), lights.getCommands());
        assertEquals(SerialLightController.RUNNING, lights.getState());
    }
}
