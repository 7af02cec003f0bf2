/*
 * Holds one UTC calendar that uses the Gregorian rules for every date, and keeps a time in seconds
 * since the Java epoch, stored internally as milliseconds. setTime or setDate loads that calendar,
 * and the field getters then read it. The floorTo* methods reload the calendar, zero the smaller
 * fields and return seconds again. The calendar is shared mutable state, so each getter reports
 * whatever time was loaded last, whether by a setter, a floor method, getTime(year, ...) or
 * time2String.
 */
package com.qualara.ac.actimeseries.datetime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeFuns {
	// jtime = afTime * 1000
	private final Calendar calendar;

	private static final double msPerSec = 1000;
	private static final double msPerMin = msPerSec * 60;
	private static final double msPerHour = msPerMin * 60;
	private static final double msPerDay = msPerHour * 24;
	private static final double GREGORIAN_ZERO_DATE = -62135596800000.0;

	/**
	 * Milliseconds since the epoch, as a double; getTime divides it back to seconds.
	 */
	private double time;
	private DayOfWeek startDayOfWeek = DayOfWeek.MONDAY; //from Monday

	public TimeFuns() {
		calendar = this.getGregorianCalendar();
	}

	public GregorianCalendar getGregorianCalendar() {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// use the proleptic Gregorian calendar for all dates
		c.setGregorianChange(new Date(Long.MIN_VALUE));
		return c;
	}

	public double getTime() {
		// Return Java time reduced to generic time.
		return time/1000.0;
	}

	/**
	 * Takes a day count, not seconds: convertFromCFDate multiplies by msPerDay, so a date of 1.5
	 * loads 129600000 ms, and getTime then returns 129600.
	 */
	public void setDate(double date) {
		this.time = convertFromCFDate(date);
		calendar.clear();
		calendar.setTimeInMillis((long)this.time);
	}

	/**
	 * Builds a separate calendar from a day count and leaves this instance's calendar and time
	 * untouched.
	 */
	public static Calendar fromCFDate(double cfDate) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// use the proleptic Gregorian calendar for all dates
		c.setGregorianChange(new Date(Long.MIN_VALUE));
		c.set(1970, 0, 1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.setTimeInMillis(Double.valueOf(convertFromCFDate(cfDate)).longValue());
		return c;
	}

	public static double convertFromCFDate(double d) {
		return d * msPerDay;
	}

	/**
	 * The cast truncates toward zero, so sub-millisecond parts are dropped, for example 1.0009 s
	 * becomes 1000 ms.
	 */
	public void setTime(double time) {
		this.time = toJavaTime(time);
		calendar.clear();
		calendar.setTimeInMillis((long)this.time);
	}
	
	public void setStartDayOfWeek(DayOfWeek startDayOfWeek) {
		this.startDayOfWeek = startDayOfWeek;
	}

	/**
	 * Before GREGORIAN_ZERO_DATE, the calendar's era year counts down from 1, so this maps 1 BC to
	 * 0 and 2 BC to -1, the inverse of getTime(year, ...).
	 */
	public int getYear() {
		if (calendar.getTimeInMillis() < GREGORIAN_ZERO_DATE) {
			int year = -calendar.get(Calendar.YEAR) + 1;
			return year;
		} else {
			return calendar.get(Calendar.YEAR);
		}
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getQuarter() {
		// Calendar months are zero-based, so August (7) gives quarter 2.
		return calendar.get(Calendar.MONTH) / 3;
	}

	public int getDayOfWeek() {
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHourOfDay() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}
	
	public int getWeekOfYear() {
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

	public double getTime(int year, int month)	{
		calendar.clear();
		// Years of zero or below are read as BC, so 0 becomes 1 BC and -1 becomes 2 BC, matching
		// getYear.
		if (year <= 0)
		{
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
			calendar.set(-year + 1, month, 1);
		}
		else
		{
			calendar.set(year, month, 1);
		}

		return toAFTime(calendar.getTimeInMillis());
	}

	public double getTime(int year, int month, int day, int hour, int minute, int second) {
		calendar.clear();
		if (year <= 0)
		{
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
			calendar.set(-year + 1, month, day, hour, minute, second);
		}
		else
		{
			calendar.set(year, month, day, hour, minute, second);
		}
		
		return toAFTime(calendar.getTimeInMillis());
	}

	public double floorToYear(double time) {
		setTime(time);
		
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return toAFTime(calendar.getTimeInMillis());
	}

	public double floorToQuarter(double time) {
		setTime(time);

		// Quarter 2 maps to month 6, so an August time floors to July 1 at 00:00.
		calendar.set(Calendar.MONTH, getQuarter() * 3);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return toAFTime(calendar.getTimeInMillis());
	}

	public double floorToMonth(double time) {
		setTime(time);

		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return toAFTime(calendar.getTimeInMillis());
	}

	/**
	 * Results are in seconds, so each step back is one day of 86400 s. It steps back until the day
	 * matches startDayOfWeek, which is Monday by default, so a Wednesday floors to the Monday two
	 * days earlier.
	 */
	public double floorToWeek(double time) {
		double result = floorToDay(time);
		setTime(result);
		DayOfWeek curDayOfWeek = DayOfWeek.fromValue(getDayOfWeek());
		while (startDayOfWeek != curDayOfWeek) {
			result -= 86400;
			curDayOfWeek = DayOfWeek.prevDayOfWeek(curDayOfWeek);
		}
		return result;
	}

	public double floorToDay(double time) {
		setTime(time);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return toAFTime(calendar.getTimeInMillis());
	}

	public double floorToHour(double time) {
		setTime(time);

		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return toAFTime(calendar.getTimeInMillis());
	}

	public double floorToMinute(double time) {
		setTime(time);

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return toAFTime(calendar.getTimeInMillis());
	}

	public double floorToSecond(double time) {
		// A negative time rounds down as well; for example, -1.5 gives
		// -2.
		return Math.floor(time);
	}
	
	/**
	 * UNKNOWN and CYCLIC_PERIOD fall to the default and return the time unchanged.
	 */
	public double floorTime(double time, TimeInterval interval) {
		double result = Double.NaN;
		
		switch (interval) {
			case SECOND : 
				result = floorToSecond(time);
				break;
			case MINUTE: 
				result = floorToMinute(time);
				break;
			case HOUR: 
				result = floorToHour(time);
				break;
			case DAY: 
				result = floorToDay(time);
				break;
			case WEEK: 
				result = floorToWeek(time);
				break;
			case MONTH: 
				result = floorToMonth(time);
				break;
			case QUARTER : 
				result = floorToQuarter(time);
				break;
			case YEAR : 
				result = floorToYear(time);
				break;
			default: 
				result = time;
		}
		
		return result;
	}

	/**
	 * Loads the shared calendar without updating the time field. getMonth is zero-based, so 1 is
	 * added. The year can be 0 or negative for BC times.
	 */
	public String time2String(double time) {
		long jtime = toJavaTime(time);
		calendar.setTimeInMillis(jtime);
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d", getYear(), getMonth()+1, getDayOfMonth(), 
				getHourOfDay(), getMinute(), getSecond());
	}
	
	public String time2String(double time, TimeInterval interval) {
		// Cyclic-period values are not calendar times, so they are printed as a truncated whole
		// number.
		if (TimeInterval.isNonStdDateTime(interval)) {
			return Long.toString((long)time);
		} else {
			return time2String(time);
		}
	}

	private long toJavaTime(double afTime) {
		return (long)(afTime * msPerSec);
	}

	private double toAFTime(long jtime) {
		double result = jtime / msPerSec;
		return result;
	}
}
