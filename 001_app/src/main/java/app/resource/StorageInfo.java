/*
 * Describes one storage location: a numeric type, a directory, a minimum free-space threshold, a
 * display name and an enabled flag. Total space is measured once through StatFs in the
 * constructor. getLeftSpace queries StatFs on every call, so it reflects the current free space.
 * parseType and typeToString convert between type names and codes. They do not fully round-trip:
 * "extra-sdcard" parses to 2, but 2 prints as "ext-sd". equals and hashCode use type, directory,
 * threshold and name, and ignore enabled and the measured sizes.
 */
package app.resource;

import android.os.StatFs;

import app.core.StringUtils;

import java.io.File;
import java.util.Locale;

public class StorageInfo {
    public final int type;
    public final File storeDir;
    public final long minLeftSpace;
    /**
     * Mutable and outside equals and hashCode, so toggling it does not change equality.
     */
    public boolean enabled;
    public final String name;
    public final long totalSpace;

    public StorageInfo(int type, File storageDir, long minLeftSpace, String name) {
        this.type = type;
        this.storeDir = storageDir;
        this.minLeftSpace = minLeftSpace;
        this.name = name;
        // Must come after storeDir is assigned, because getTotalSpace reads it; a failed
        // measurement stores -1.
        totalSpace = getTotalSpace();
    }

    public static int parseType(String type) {
        if (null == type) {
            // A null name maps to 4, the same code as any name that is not recognised.
            return 4;
        }
        if (type.equals("all")) {
            return -1;
        } else if (type.equals("data")) {
            return 0;
        } else if (type.equals("extra-sdcard")) {
            return 2;
        } else if (type.equals("sdcard")) {
            return 1;
        } else if (type.equals("udisk")) {
            return 3;
        }
        type.equals("unknow");
        return 4;
    }

    public static String typeToString(int type) {
        switch (type) {
            case 4:
                return "unknow";
            case 0:
                return "data";
            case 1:
                return "sdcard";
            case 3:
                return "udisk";
            case 2:
                return "ext-sd";
            case -1:
                return "all";
        }
        return "unknow-" + type;
    }

    public long getLeftSpace() {
        try {
            StatFs stat = new StatFs(this.storeDir.getAbsolutePath());
            // Free bytes are available blocks times block size. For example, 1000 blocks of 4096
            // bytes give 4,096,000. Any failure, such as a null or missing directory, falls
            // through to -1.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Throwable ignore) {
        }
        return -1;
    }

    public long getTotalSpace() {
        try {
            StatFs stat = new StatFs(this.storeDir.getAbsolutePath());
            // Uses the total block count rather than the available count, so it measures capacity,
            // not free space.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Throwable ignore) {
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument also fails this test, so null is never equal.
        if (!(o instanceof StorageInfo)) {
            return false;
        }
        StorageInfo that = (StorageInfo) o;
        return this.type == that.type
                && StringUtils.areEqual(this.storeDir, that.storeDir)
                && this.minLeftSpace == that.minLeftSpace
                && StringUtils.areEqual(this.name, that.name);
    }

    @Override
    public int hashCode() {
        int result = this.type;
        result = 31 * result + (this.storeDir != null ? this.storeDir.hashCode() : 0);
        result = 31 * result + (int) (this.minLeftSpace ^ (this.minLeftSpace >>> 32));
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Both sizes are measured again here through StatFs, so the text can differ from the
        // totalSpace field captured at construction.
        long leftSpace = getLeftSpace();
        long totalSpace = getTotalSpace();
        // A fixed locale keeps the number formatting independent of the device default; a failed
        // measurement prints as -1.
        return String.format(Locale.CHINA,
                "{type:%s, name:%s, storeDir:%s, totalSpace:%d(%s), left:%d(%s), minLeftSpace:%d(%s)}",
                typeToString(this.type),
                this.name,
                this.storeDir,
                totalSpace,
                StringUtils.formatSize(totalSpace),
                leftSpace,
                StringUtils.formatSize(leftSpace),
                this.minLeftSpace,
                StringUtils.formatSize(this.minLeftSpace));
    }
}
