package com.renronix.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date comparisons for labels such as "Today" and date separators, in the device time zone.
 */
public class DateFormatter {

    private DateFormatter() {
    }

    /**
     * True when both dates fall on the same calendar day, whatever their times.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }
}
