package com.mivorio.dev516441.app520548;

/**
 * The stations' cache options: this build keeps no downloaded files and queues no downloads
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return false;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
