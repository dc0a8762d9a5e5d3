/*
 * Converts clock values between hhmm integers, milliseconds and seconds, and tests whether a
 * moment falls inside daily time windows. Time of day is taken at a fixed UTC+8 offset by adding
 * eight hours to epoch milliseconds.
 */
package com.rennetra.lddsidc.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * An out-of-range hour or minute is set to 0 on its own. Example: 930 gives (9*60+30)*60000 =
     * 34,200,000, and 2575 gives 0.
     */
    public static int hhmmToMillis(int hhmm) {
        int h = hhmm / 100;
        if (h < 0 || h >= 24)
            h = 0;
        int m = hhmm % 100;
        if (m < 0 || m >= 60)
            m = 0;

        return (h * 60 + m) * 60 * 1000;
    }

    public static int toDayMillis(long millis) {
        // -1 stands for the current time.
        if (millis == -1) {
            millis = System.currentTimeMillis();
        }
        // Adding eight hours before taking the remainder of a day gives milliseconds since
        // midnight at UTC+8. Example: epoch 0 gives 28,800,000, which is 08:00.
        millis = (millis + 3600L * 8 * 1000);
        millis %= (24 * 3600L * 1000);
        return (int) millis;
    }

    public static int secondsToMillis(int multiply) {
        return multiply * 1000;
    }

    public static int millisToSeconds(int multiply) {
        return multiply / 1000;
    }

    /**
     * Starts and ends are milliseconds of the day paired by index, so endTimes needs at least as
     * many entries as startTimes. Equal start and end means open all day. Windows with start below
     * end are checked first and include both ends. Windows with start above end wrap past
     * midnight, so 22:00 to 02:00 matches both 23:00 and 01:00.
     */
    public static boolean isInTimeRanges(long millis, ArrayList startTimes, ArrayList endTimes) {
        int timeOfDay = toDayMillis(millis);
        for (int i = 0; i < startTimes.size(); i++) {
            int startTime = (Integer) startTimes.get(i);
            int endTime = (Integer) endTimes.get(i);

            if (startTime == endTime) return true;

            if (startTime < endTime) {
                if (timeOfDay >= startTime && timeOfDay <= endTime)
                    return true;
            }
        }

        for (int i = 0; i < startTimes.size(); i++) {
            int startTime = (Integer) startTimes.get(i);
            int endTime = (Integer) endTimes.get(i);

            if (startTime > endTime) {
                if (timeOfDay >= startTime || timeOfDay <= endTime)
                    return true;
            }
        }
        return false;
    }

    /**
     * Treats millis as milliseconds since midnight and prefixes today's local date. Example:
     * 3,723,000 gives hours 1, minutes 2, seconds 3, printed as 01:02:03. A value over one day
     * shows hours above 23.
     */
    public static String formatTime(long millis) {
        int s = (int) millis;
        Date date = new Date();
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");

        int ss = s / 1000;
        int mm = ss / 60;
        int hh = mm / 60;
        ss = ss % 60;
        mm = mm % 60;

        return String.format("%s %02d:%02d:%02d",
                sdFormatter.format(date), hh, mm, ss);
    }

    /**
     * Packs the local date as year*10000 + month*100 + day, the same form that formatDatePattern
     * takes as dateint.
     */
    public static int currentDateInt() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) * 10000 +
                (cal.get(Calendar.MONTH) + 1) * 100 +
                cal.get(Calendar.DATE);
    }
}
