/*
 * Converts epoch milliseconds to whole day numbers and back using the default zone's raw offset,
 * which excludes daylight saving, so fromDays maps a day back to its local midnight.
 */
package com.ixtafen.util;

import java.util.TimeZone;

public final class DateUtils {
    public static final DateUtils INSTANCE = new DateUtils();

    private DateUtils() {
    }

    // Day index since the epoch, shifted by the default zone's raw offset
    public static final int toDays(long time) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        return (int) ((time + ((long) defaultTimeZone.getRawOffset())) / 86400000);
    }

    public static final long fromDays(int days) {
        long millisPerDay = 86400000;
        long dayCount = (long) days;
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // With a raw offset of 3600000, day 1 gives 86400000 - 3600000 = 82800000.
        return (dayCount * millisPerDay) - ((long) defaultTimeZone.getRawOffset());
    }
}
