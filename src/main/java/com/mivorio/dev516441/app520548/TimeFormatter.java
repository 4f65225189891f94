package com.mivorio.dev516441.app520548;

/**
 * A playback position in milliseconds as m:ss, or h:mm:ss from an hour up
 */
public class TimeFormatter {

    public static String format(int position) {
        int seconds = Math.max(position, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
