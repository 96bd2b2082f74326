package app.device;

import android.os.Build;

import com.dorsazo.prop.DeviceProp;

/**
 * The device properties of this device: its build identity (manufacturer, brand, device, product,
 * model, incremental version), with the playback limits at DeviceProp's defaults.
 */
public final class DeviceRepo {
    private static DeviceRepo instance;

    private DeviceProp prop;

    public static synchronized DeviceRepo getInstance() {
        if (instance == null) {
            instance = new DeviceRepo();
        }
        return instance;
    }

    private DeviceRepo() {
    }

    public synchronized DeviceProp getProp() {
        if (prop == null) {
            prop = new DeviceProp(Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.MODEL,
                    Build.VERSION.INCREMENTAL);
        }
        return prop;
    }
}
