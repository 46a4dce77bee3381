/*
 * Turns timestamps into display strings and measures gaps between dates. formattedDate and
 * formattedDateWithTime parse a UTC timestamp string and hand the result to javaDateToTimeSpan,
 * which picks a relative phrase by age. formattedDay labels a calendar day, and the *Between
 * helpers each build on millisecondsBetween.
 */
package com.renronix.utils;

import android.text.format.DateUtils;

import com.renronix.AppApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
	public static String formattedDate(String createdAt) {
		return formatDate(createdAt, false);
	}

	public static String formattedDateWithTime(String createdAt) {
		return formatDate(createdAt, true);
	}

	private static String formatDate(String createdAt, boolean includeTime) {
		// Accepts only strings of the form yyyy-MM-ddTHH:mm:ss followed by a literal Z; anything
		// else, such as fractional seconds, makes parse fail and the method return an empty
		// string.
		SimpleDateFormat utcFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		try {
			date = utcFormat.parse(createdAt);
			return javaDateToTimeSpan(date, includeTime);
		} catch (ParseException e) {
			return "";
		}
	}

	public static String javaDateToTimeSpan(Date date, boolean includeTime) {
		String timeSpan = "";

		if (date == null) {
			return timeSpan;
		}
		long time = date.getTime();
		long now = System.currentTimeMillis();
		SimpleDateFormat postDateWithTime = new SimpleDateFormat("h:mm a",
				Locale.US);
		String postTime = postDateWithTime.format(date);

		// The value is divided in place inside each else-if test, so each branch sees it in its
		// own unit; e.g. 5400 seconds becomes 90 minutes, fails the minute test, becomes 1 hour
		// and yields "1 hour ago".
		long difference = (now - time) / 1000; // time diff in seconds
		if (difference < 60) { // less than a minute
			// A date in the future gives a negative difference and also lands here as "1 second
			// ago".
			if (difference <= 1) {
				timeSpan = "1 second ago";
			} else {
				timeSpan = String.valueOf(difference) + " seconds ago";
			}
		} else if ((difference /= 60) < 60) { // minutes
			if (difference <= 1) {
				timeSpan = "A minute ago";
			} else {
				timeSpan = String.valueOf(difference) + " minutes ago";
			}
		} else if ((difference /= 60) < 24) { // hours
			if (difference <= 1) {
				timeSpan = String.valueOf(difference) + " hour ago";
			} else {
				timeSpan = String.valueOf(difference) + " hours ago";
			}
		} else if ((difference /= 24) < 7) { // days
			if (difference <= 1) {
				timeSpan = includeTime ? String.format("Yesterday at %s", postTime) : "Yesterday";
			} else {
				timeSpan = String.valueOf(difference) + " days ago";
				if (includeTime) {
					timeSpan = String.format("%s at %s", timeSpan, postTime);
				}
			}
		} else {
			// A week or older falls back to the platform's localized date with an abbreviated
			// month, formatted with the application context.
			timeSpan = DateUtils.formatDateTime(AppApplication.getContext(), time,
					DateUtils.FORMAT_ABBREV_MONTH);
			if (includeTime) {
				timeSpan = String.format("%s at %s", timeSpan, postTime);
			}
		}
		return timeSpan;
	}
	
	public static String formattedDay(Date day) {
		String formatDatetime = "";
		
		if (day == null) {
			return formatDatetime;
		}
		
		long time = day.getTime();
		long now = System.currentTimeMillis();
		// Whole days by truncation, used only for the weekday-name range; Today and Yesterday come
		// from calendar-day comparisons instead.
		long difference = (now - time) / 1000 / 60 / 60 / 24; // time diff in days
		if (DateFormatter.isSameDay(day, new Date())) {
		    formatDatetime = "Today"; // today
		} else {
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DATE, -1);
			if (DateFormatter.isSameDay(day, yesterday.getTime())) {
				formatDatetime = "Yesterday"; // yesterday
			} else if (difference < 6){
			    formatDatetime = (new SimpleDateFormat("EEEE", Locale.ENGLISH)).format(day); // thursday
			} else {
				formatDatetime = (new SimpleDateFormat("dd/MM/yyyy", Locale.US)).format(day); // 19/05/2014
			}
		} 
		
		return formatDatetime;
	}
	
	public static Date nowUTC() {
		return localDateToUTC(new Date());
	}
	
	/**
	 * Shifts the instant back by the zone's raw offset plus any daylight saving in effect; e.g. in
	 * a zone at +2 hours with 1 hour of daylight saving active, the result is 3 hours earlier.
	 */
	public static Date localDateToUTC(Date dt) {
		if (dt == null) {
			return null;
		}
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getRawOffset();
		if (tz.inDaylightTime(dt)) {
			offset += tz.getDSTSavings();
		}
		return new Date(dt.getTime() - offset);
	}
	
	/**
	 * Each level truncates toward zero from the one below, so 47 hours gives 1 day.
	 */
	public static int daysBetween(Date d1, Date d2) {
		 long hours = hoursBetween(d1, d2);
		 
		 if (hours == 0)
			 return 0;
		 else
			 return (int)(hours / 24);
	}
	
	public static int hoursBetween(Date d1, Date d2) {
		long minutes = minutesBetween(d1, d2);
		 
		 if (minutes == 0)
			 return 0;
		 else
			 return (int)(minutes / 60);
	}
	
	public static int minutesBetween(Date d1, Date d2) {
		long millis = millisecondsBetween(d1, d2);
		 
		 if (millis == 0)
			 return 0;
		 else
			 return (int)(millis / (1000 * 60));
	}
	
	public static int secondsBetween(Date d1, Date d2) {
		long millis = millisecondsBetween(d1, d2);
		 
		 if (millis == 0)
			 return 0;
		 else
			 return (int)(millis / 1000);
	}
	
	/**
	 * Returns d1 minus d2 only when d1 is not earlier than d2; a null date or an earlier d1 gives
	 * 0, so every *Between helper returns 0 in those cases.
	 */
	public static long millisecondsBetween(Date d1, Date d2) {
		if (d1 != null && d2 != null) {
		    long l1 = d1.getTime();
		    long l2 = d2.getTime();
		    
		    if (l1 < l2)
		    	return 0;
		    
		    return Math.abs(l1 - l2);
		} else {
			return 0;
		}
	}
}
