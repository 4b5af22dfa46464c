/*
 * Finds the primary shared storage volume through the platform StorageManager and wraps it for
 * mount checks and its root path. getDefaultStorage rescans on every call and stores the result in
 * the shared static field.
 */
package storage;

import android.app.ActivityThread;
import android.os.Environment;
import android.os.storage.StorageVolume;

import java.io.File;

/** The device's default (primary) shared storage. */
public class StorageManager {
    public static Storage defaultStorage;

    /** The primary storage volume, or null where there is none. */
    public static Storage getDefaultStorage() {
        android.os.storage.StorageManager sm = ActivityThread.currentApplication().getSystemService(android.os.storage.StorageManager.class);
        // Reset first, so that on a device without a primary volume the field ends as null rather
        // than keeping an older result.
        defaultStorage = null;
        for (StorageVolume volume : sm.getStorageVolumes()) {
            // If several volumes report primary, the last one listed wins.
            if (volume.isPrimary()) defaultStorage = new Storage(volume);
        }
        return defaultStorage;
    }

    public static class Storage {
        public final StorageVolume volume;

        Storage(StorageVolume volume) {
            this.volume = volume;
        }

        public boolean isMounted() {
            // Only the exact mounted state counts; read-only and unmounted volumes both report
            // false.
            return Environment.MEDIA_MOUNTED.equals(volume.getState());
        }

        /** The storage's root folder. */
        public StorageFile root() {
            return new StorageFile(volume.getPathFile());
        }
    }

    public static class StorageFile {
        public final File file;

        StorageFile(File file) {
            this.file = file;
        }

        public String getRealPath() {
            return file.getAbsolutePath();
        }
    }
}
