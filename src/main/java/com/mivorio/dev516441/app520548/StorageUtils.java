/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.mivorio.dev516441.app520548;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
