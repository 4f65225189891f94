/*
 * Checks TimeFormatter.format on milliseconds: negative gives 0:00, 65999 truncates to 1:05, and
 * 3661000 gains an hour field, 1:01:01.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndSecondsAndHoursFromAnHourUp() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
