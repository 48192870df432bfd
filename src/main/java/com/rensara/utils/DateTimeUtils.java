package com.rensara.utils;

import java.util.Calendar;

/**
 * Unix times in seconds, as the SDK saves them (advert "don't show again", bind times).
 */
public class DateTimeUtils {

    public static long getCurrentUnixTimestamp() {
        // Integer division drops the milliseconds: 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The start of today (00:00 local time); a saved time before it is from an earlier day.
     */
    public static long getCurrentYMDUnixTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Midnight in the device's default time zone, so the value moves if the zone changes.
        return calendar.getTimeInMillis() / 1000;
    }
}
