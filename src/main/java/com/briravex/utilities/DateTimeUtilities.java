package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates and times in local time unless utc is asked for.
 */
public class DateTimeUtilities {
	private static final String LOG_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The local midnight that starts the day of the given time.
	 */
	public static long toMidnightTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static String format(java.text.DateFormat format, long time, boolean utc) {
		if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/**
	 * The date in the device's medium date format.
	 */
	public static String getStringDate(Context context, long time) {
		return format(DateFormat.getMediumDateFormat(context), time, false);
	}

	/**
	 * The time of day in the device's 12 or 24 hour format.
	 */
	public static String getStringTime(Context context, long time, boolean utc) {
		return format(DateFormat.getTimeFormat(context), time, utc);
	}

	/**
	 * pattern_id names a string holding a SimpleDateFormat pattern.
	 */
	public static String getStringDateTime(Context context, int pattern_id, long time, boolean utc) {
		return format(new SimpleDateFormat(context.getString(pattern_id)), time, utc);
	}

	public static String getTimeString(long time) {
		return format(new SimpleDateFormat(LOG_TIME_PATTERN), time, false);
	}

	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}
}
