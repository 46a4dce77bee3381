// Stand-in for Adhan's DateComponents: a calendar day (month 1-12) in the device's time zone.
package com.batoulapps.adhan.data;

import java.util.Calendar;
import java.util.Date;

public class DateComponents {

    public final int year;
    public final int month;
    public final int day;

    public DateComponents(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static DateComponents from(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new DateComponents(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
