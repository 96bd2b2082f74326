package device;

import java.io.File;
import java.util.ArrayList;

/**
 * What this device offers and needs, found from its file system and build.
 */
public final class DeviceCheck {
    // Folders under which boards mount USB sticks and external SD cards, one child per volume.
    private static final String[] USB_ROOTS = {"/mnt/usb_storage", "/mnt/usb", "/storage/usb", "/mnt/media_rw"};
    private static final String[] SDCARD_ROOTS = {"/mnt/external_sd", "/storage/external_sd", "/mnt/extsd"};

    private DeviceCheck() {
    }

    /** The USB mount folders present on this device; empty when there are none. */
    public static File[] findUsbRoots() {
        return existingDirs(USB_ROOTS);
    }

    /** The external SD card mount folders present on this device; empty when there are none. */
    public static File[] findSdCardRoots() {
        return existingDirs(SDCARD_ROOTS);
    }

    private static File[] existingDirs(String[] paths) {
        ArrayList<File> dirs = new ArrayList<>(paths.length);
        for (String path : paths) {
            File dir = new File(path);
            if (dir.isDirectory()) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new File[0]);
    }
}
