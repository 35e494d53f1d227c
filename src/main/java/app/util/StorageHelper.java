package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppContext;

/**
 * The storages the app can write to: the app's folder on each of the device's storages
 * ("/storage/X/Android/data/pkg/files"), internal first, SD cards and USB drives after it.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    /** One storage. The two names of the path and of the free space are the same value. */
    public static final class StorageEntry {
        public final String path;
        public final String name;
        /** Free bytes. */
        public final long freeSpace;
        public final long size;
        public final long sizeBytes;
        /** An SD card or a USB drive (not the built-in storage). */
        public final boolean removable;
        /** Not mounted for writing now: not offered as a default place. */
        public final boolean excluded;

        StorageEntry(String path, long freeSpace, boolean removable, boolean excluded) {
            this.path = path;
            this.name = path;
            this.freeSpace = freeSpace;
            this.size = freeSpace;
            this.sizeBytes = freeSpace;
            this.removable = removable;
            this.excluded = excluded;
        }
    }

    /** Each storage the app has a folder on (the ones that cannot be read now are left out). */
    public static List<StorageEntry> listStorages() {
        List<StorageEntry> result = new ArrayList<>();
        Context context = AppContext.getAppContext();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String state = Environment.getExternalStorageState(dir);
            boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
            if (!mounted && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                continue;
            }
            boolean removable = Environment.isExternalStorageRemovable(dir);
            result.add(new StorageEntry(dir.getAbsolutePath(), dir.getUsableSpace(), removable, !mounted));
        }
        return result;
    }

    // Names some callers use for listStorages.

    public static List<StorageEntry> getStorageVolumes() {
        return listStorages();
    }

    public static List<StorageEntry> getStorageEntries() {
        return listStorages();
    }

    public static List<StorageEntry> getEntries() {
        return listStorages();
    }
}
