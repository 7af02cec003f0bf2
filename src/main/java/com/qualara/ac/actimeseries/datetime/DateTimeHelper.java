package com.qualara.ac.actimeseries.datetime;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between string representations, Java millisecond values and
 * "cf" values (seconds for time/timestamp, days for date).
 */
@SuppressWarnings("serial")
public class DateTimeHelper {

	private static final String YEAR_ZERO="^0000.*";

	/**
	 * Average month and year lengths. A month is 365.25/12 = 30.4375 days, so the week, month and
	 * year conversions are approximate.
	 */
	private static final double dPerMonth=365.25/12;
	private static final double dPerYear=365.25;

	private static final double msPerSec=1000d;
	private static final double msPerMin=1000*60d;
	private static final double msPerHour=1000*60*60d;
	private static final double msPerDay=1000*60*60*24d;
	private static final double msPerWeek=msPerDay*7;
	private static final double msPerMonth=msPerDay*dPerMonth;
	private static final double msPerYear=msPerDay*dPerYear;

	private static final double secondsPerDay=60*60*24d;

	public static final double MAX_CF_SECONDS =  157722624424800d;
	public static final double MAX_CF_DAYS    =  1825493338.25d;
	public static final double MIN_CF_SECONDS = -157850104212564d;
	public static final double MIN_CF_DAYS    = -1826968798.7565277d;

	/**
	 * Determines if the given value is within the max/min cf values for time/timestamp.
	 * 
	 * @param cfSeconds The value
	 * @return Whether the value is within the valid range for cf time and timestamp
	 */
	public static boolean isInCFSecondsRange(double cfSeconds) {
		return (MAX_CF_SECONDS>=cfSeconds && MIN_CF_SECONDS<=cfSeconds);
	}

	/**
	 * Determines if the given value is within the max/min cf values for date.
	 * 
	 * @param cfDays The value
	 * @return Whether the value is within the valid range for cf date.
	 */
	public static boolean isInCFDaysRange(double cfDays) {
		return (MAX_CF_DAYS>=cfDays && MIN_CF_DAYS<=cfDays);
	}

	/**
	 * These formats are not shared between threads, because each thread gets its own instance.
	 */
	private SimpleDateFormat inputDateFormat=createSimpleDateFormat("yy-MM-dd");
	private SimpleDateFormat esriDateFormat=createSimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat outputDateFormat=createSimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat=createSimpleDateFormat("HH':'mm':'ss");
	private SimpleDateFormat outputTimestampFormat=createSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private SimpleDateFormat outputTimestampFormatForSql=createSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private DecimalFormat timeNumberFormat;
	private DecimalFormat timestampNumberFormat;

	/* definition of a zero value date inside JAVA. Any value below this is for negative dates (BCE)
	 */
	private static final double GREGORIAN_ZERO_DATE=-62135596800000.0;

	private DateTimeHelper() {
		initialize();
	}

	// One instance per thread, since the formats are not thread-safe.
	private static final ThreadLocal<DateTimeHelper> threadSafeInstance =  new ThreadLocal<DateTimeHelper>() {
		@Override
		protected DateTimeHelper initialValue() {
			return new DateTimeHelper();
		}
	};

	public static DateTimeHelper getInstance() {
		return threadSafeInstance.get();
	}

	/**
	 * Creates a SimpleDateFormat using the given locale, a UTC proleptic Gregorian calendar
	 * and strict parsing.
	 * 
	 * @param pattern Is what you'd pass to SimpleDateFormat, eg "yyyy-MM-dd"
	 * @param locale used to construct the format.
	 * @return the standardized format
	 */
	public static SimpleDateFormat createSimpleDateFormat(String pattern, Locale locale) {
		SimpleDateFormat format=new SimpleDateFormat(pattern, locale);
		return standardizeFormat(format);
	}

	/**
	 * Creates a SimpleDateFormat using the default locale, a UTC proleptic Gregorian calendar
	 * and strict parsing.
	 * 
	 * @param pattern Is what you'd pass to SimpleDateFormat, eg "yyyy-MM-dd"
	 * @return the standardized format
	 */
	public static SimpleDateFormat createSimpleDateFormat(String pattern) {
		SimpleDateFormat format=new SimpleDateFormat(pattern);
		return standardizeFormat(format);
	}

	/**
	 * See notes for createSimpleDateFormat(String, Locale).
	 * 
	 * @return A SimpleDateFormat with the default locale.
	 */
	public static SimpleDateFormat createSimpleDateFormat() {
		SimpleDateFormat format=new SimpleDateFormat();
		return standardizeFormat(format);
	}

	private static SimpleDateFormat standardizeFormat(SimpleDateFormat formatter) {
		formatter.setCalendar(getGregorianCalendar());
		formatter.setLenient(false);
		return formatter;
	}

	private void initialize() {
		timeNumberFormat = getNumberFormat("00.###");
		timestampNumberFormat = getNumberFormat("###.###");
	}

	private DecimalFormat getNumberFormat(String pattern) {
		// The locale is fixed to en-US so the decimal separator is always '.', whatever the
		// default locale.
		DecimalFormat format=(DecimalFormat)NumberFormat.getInstance(new Locale("en", "US"));
		format.setDecimalSeparatorAlwaysShown(false);
		format.applyLocalizedPattern(pattern);
		
		// Make sure values between 1 and -1 print properly.
		format.setMinimumIntegerDigits(0);
		// With no integer digits and no minus sign, a fraction prints as ".25". It can then be
		// appended straight after the seconds. Callers pass only non-negative fractions.
		format.setNegativePrefix("");
		return format;
	}

	/**
	 * Parse string representation of time to internal representation.
	 * 
	 * @param s string representation
	 * @return internal representation
	 * @throws ParseException Invalid date/time data 
	 */
	public double parseTime(String s) throws ParseException {
		try {
			return convertToCFTimeTimestamp(parseTimeImpl(s));
		} catch (ParseException pe) {
			// This is the fallback for a plain number of seconds in [0, 86400). A non-numeric
			// string escapes as NumberFormatException, not ParseException.
			double doubleForm = Double.parseDouble(s);
			if (doubleForm>=0d && doubleForm<secondsPerDay) {
				return doubleForm;
			} else {
				throw new ParseException("Could not parse string "+s+
						": out of range", 0);
			}
		}
	}

	private double parseTimeImpl(String s) throws ParseException {

		double retVal;
		try {

			// Parsing reads only the leading HH:mm:ss. Any suffix (fraction, offset) is handled
			// below.
			Date d=timeFormat.parse(s);
			double adjust;
			// A trailing 'Z' alone is not found here, so it adds no adjustment.
			int pos=endOfNormalTime(s);
			if (pos>0) {
				adjust=calculateAdjustment(s, pos, false);
			} else {
				adjust=0;
			}
			// The adjustment is in ms. For example, "12:00:00+02:00" gives 10:00 UTC = 36,000,000
			// ms.
			d.setTime((long)(d.getTime()+adjust));
			retVal=d.getTime();

		} catch (ParseException pe) {

			// Strict parsing rejects hour 24, so "24:00:00" is read as one full day (86,400,000
			// ms) plus any suffix.
			if (!s.contains("24:00:00")) {
				throw new ParseException("Unable to parse "+s+" as time", 0);
			}

			int endPos=endOfNormalTime(s);
			if (endPos<0) {
				retVal=msPerDay;
			} else {
				Date d=getDate(msPerDay);
				double adjust;
				if (endPos>0) {
					adjust=calculateAdjustment(s, endPos, false);
				} else {
					adjust=0;
				}
				retVal=d.getTime()+adjust;
			}
		}
		return retVal;
	}

	/**
	 * Parse string representation of date to internal representation.
	 * 
	 * @param s string representation
	 * @return internal representation
	 * @throws ParseException Invalid date/time data 
	 */
	public double parseDate(String s) throws ParseException {
		try {
			return convertToCFDate(parseDateImpl(s, inputDateFormat));
		} catch (ParseException pe) {
			// The fallback accepts a raw number of days inside the cf date range.
			double cfDays = Double.parseDouble(s);
			if (isInCFDaysRange(cfDays)) {
				return cfDays;
			} else {
				throw new ParseException("Not a valid number of days.", 0);
			}
		}
	}

	public double parseEsriDate(String s) throws ParseException {
		try {
			return convertToCFDate(parseDateImpl(s, esriDateFormat));
		} catch (ParseException pe) {
			// Here the numeric fallback is milliseconds, converted to days.
			double milliseconds= Double.parseDouble(s);
			double cfDays = milliseconds / msPerDay;
			if (isInCFDaysRange(cfDays)) {
				return cfDays;
			} else {
				throw new ParseException("Not a valid number of days.", 0);
			}
		}
	}

	// UTC calendar that uses Gregorian rules for all dates.
	public static GregorianCalendar getGregorianCalendar() {
		GregorianCalendar c=new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Moving the Julian-to-Gregorian switch to the earliest instant makes the calendar
		// proleptic Gregorian.
		c.setGregorianChange(new Date(Long.MIN_VALUE));
		return c;
	}

	// A leading "-" marks a BCE date.
	private double parseDateImpl(String s, SimpleDateFormat dateFormat) throws ParseException {

		if (s.matches(YEAR_ZERO)) {
			throw new ParseException("Cannot parse year 0000.", 0);
		}

		Date d=null;
		Calendar c;

		// The calendar is lenient, so year -5 resolves to 6 BCE. The check below then shifts it
		// one year later, to 5 BCE.
		if (s.startsWith("-")) {
			// Let's start with a format for positive dates.
			String s2=s.substring(1);
			d=dateFormat.parse(s2);

			// Now let's convert to a negative date.
			c=getGregorianCalendar();
			c.setTime(d);
			c.set(Calendar.YEAR, -1*c.get(Calendar.YEAR)); // So we make it be a negative year.
			c.getTimeInMillis(); // Spin the calendar so it gets calculated.
			d=c.getTime(); // And now we've got a JAVA negative date.

		} else {

			d=dateFormat.parse(s);
			c=getGregorianCalendar();
			c.setTime(d);

		}

		if (d.getTime()<GREGORIAN_ZERO_DATE) {
			// It's a negative date, so convert to CF date value.
			d=adjustNegativeDate(d);
			c=getGregorianCalendar();
			c.setTime(d);

		}
		return d.getTime();
	}

	public Date adjustNegativeDateIfNeeded(Date originalDate) {
		if (originalDate.getTime()<GREGORIAN_ZERO_DATE) {
			return adjustNegativeDate(originalDate);
		} else {
			return originalDate;
		}
	}

	/**
	 * Parse string representation of timestamp to internal representation.
	 * 
	 * @param s string representation
	 * @return internal representation
	 * @throws ParseException Invalid date/time data 
	 */
	public double parseTimestamp(String s) throws ParseException {
		try {
			// The date part and the time part are each in ms and are summed. A string without "T"
			// fails on split[1] and falls back to a number of seconds.
			String[] split=s.split("T");
			return convertToCFTimeTimestamp(parseDateImpl(split[0], inputDateFormat)+parseTimeImpl(split[1]));
		} catch (Exception e) {
			double cfSeconds=Double.parseDouble(s);
			if (isInCFSecondsRange(cfSeconds)) {
				return cfSeconds;
			} else {
				throw new ParseException("Timestamp value is out of range.", 0);
			}
		}
	}

	// Returns the position of the first '+', '-' or '.' after the first character.
	private int endOfNormalTime(String str) {
		// The first character is skipped, and -1 means no suffix was found.
		for(int i=1; i<str.length(); i++) {
			char current=str.charAt(i);
			if (current=='+' || current=='-' || current=='.') {
				return i;
			}
		}
		return -1; // None found.
	}

	// Milliseconds into the day.
	public double getTime(double timestamp) {
		// Java's % keeps the sign, so timestamps before the epoch give a negative result.
		return timestamp % (1000 * 60 * 60 * 24);
	}

	public String cfToTime(double d) {
		// A value outside the cf range gives an empty string rather than an exception.
		return isInCFSecondsRange(d) ? doubleToTime(convertFromCFTimeTimestamp(d)) : "";
	}

	public String cfToDate(double d) {
		return isInCFDaysRange(d) ? doubleToDate(convertFromCFDate(d)) : "";
	}

	public String cfToTimestamp(double d) {
		return isInCFSecondsRange(d) ?  doubleToTimestamp(convertFromCFTimeTimestamp(d)) : "";
	}

	/**
	 * Decodes ending portion of a date/time format and returns number of ms to adjust time by
	 * 
	 * @param start position ot start parsing at
	 * @param isFractionalSeconds Handling fractional seconds now?
	 * @return Number of ms to adjust time by
	 */
	private double calculateAdjustment(String source, int start, boolean isFractionalSeconds) throws ParseException {
		try {

			switch(source.charAt(start)) {
			case '+' :
				// A '+' offset means local time is ahead of UTC, so it is subtracted. For example,
				// "+05:30" gives -19,800,000 ms.
				return calculateTZDAdjustment(source, start, -1);
			case '-' :
				return calculateTZDAdjustment(source, start,1);
			case '.' :
				// Decode fractional seconds from .
				if (isFractionalSeconds) {
					throw new ParseException("Invalid format for "+source, start);
				} else {
					return calculateFractionalSeconds(source, start);
				}
			case 'Z' :
				return 0d;
			default :            
				throw new ParseException("Unable to parse "+source,start);
			}

		} catch (StringIndexOutOfBoundsException e) {
			throw new ParseException("Unable to parse "+source,start);
		}
	}

	// sign is designed to be +1 or -1
	private double calculateTZDAdjustment(String source, int pos, int sign) throws ParseException {
		// This is how we handle things that JUST end in Z.
		if (pos>=source.length()||source.charAt(pos)=='Z') {
			return 0d;
		}

		int start=pos+1;
		double hrs=0;
		double mins=0;

		// Look for hours
		while(source.charAt(++pos)!=':'&&pos-start<2) {
			if (!Character.isDigit(source.charAt(pos))) {
				throw new ParseException("Invalid symbol "+source.charAt(pos)+" in input "+source+" at "+pos, pos);
			}
		}
		hrs=Double.parseDouble(source.substring(start,pos));

		pos++;
		start=pos;

		// Just look for numbers for minutes.
		while(pos<source.length()&&Character.isDigit(source.charAt(pos))) {
			if (!Character.isDigit(source.charAt(pos))) {
				throw new ParseException("Invalid symbol "+source.charAt(pos)+" in input "+source+" at "+pos, pos);
			}
			pos++;
		}
		mins=Double.parseDouble(source.substring(start,pos));

		// && binds tighter than ||. Hours 0–13 with minutes 0–59 are accepted, or exactly 14:00.
		if (hrs>=0&&mins>=0&&(hrs<14&&mins<60)||(hrs==14&&mins==0)) {
			return sign*((hrs*msPerHour)+(mins*msPerMin));
		}

		throw new ParseException("Hours or minutes in date time TZD field out of range.",start);
	}

	private double calculateFractionalSeconds(String source, int start) throws ParseException {
		int pos=start+1;
		while(pos < source.length()) {
			if (!Character.isDigit(source.charAt(pos))) {
				break;
			}
			pos++;
		}

		// The substring keeps the '.', so ".25" parses as 0.25, which is 250 ms. Passing true
		// below allows an offset after the fraction but not a second fraction.
		double frac=Double.parseDouble(source.substring(start, pos));
		frac*=1000;
		return frac+(pos<source.length() ? calculateAdjustment(source, pos, true) : 0);
	}

	public String doubleToDate(double d) {
		if(d<GREGORIAN_ZERO_DATE) {
			return "-"+outputDateFormat.format(getDate(d));
		} else {
			return outputDateFormat.format(getDate(d));
		}
	}

	private Date getDate(double d) {
		GregorianCalendar c=getGregorianCalendar();
		c.setTimeInMillis((long)d);
		return c.getTime();
	}

	public String doubleToTime(double d) {
		StringBuilder sb = new StringBuilder();
		// Rounding to whole ms first keeps the formatted seconds and the appended fraction
		// consistent.
		d=Math.floor(d+0.5);
		sb.append(timeFormat.format(getDate(d)));
		// Before the epoch the remainder is negative, and 1 + d/1000 gives the fraction the
		// formatter rounded down from. For example, -250 ms prints "23:59:59.75".
		if ((d %= 1000) != 0) {
			if (d < 0) {
				sb.append(timeNumberFormat.format(1 + (d/1000)));
			} else {
				sb.append(timeNumberFormat.format(d / 1000));
			}
		}
		return sb.toString();
	}

	public String doubleToTimestamp(double d) {
		StringBuilder sb = new StringBuilder();
		
		d=Math.floor(d+0.5); // Round to whole milliseconds.
		// The SimpleDateFormat drops the sign of BCE dates, so add it ourselves.
		if (d<GREGORIAN_ZERO_DATE) {
			sb.append("-");
		}
		sb.append(outputTimestampFormat.format(Long.valueOf(((long)d))));
		if (d % 1000 != 0) {
			if (d<0) {
				sb.append(timestampNumberFormat.format(1+((d%1000)/1000)));
			} else {
				sb.append(timestampNumberFormat.format((d%1000)/1000));
			}
		}
		return sb.toString();
	}


	/**
	 * cf time and timestamp values are seconds, and cf dates are days. For example, 1.5 days =
	 * 129,600,000 ms.
	 */
	public double convertFromCFTimeTimestamp(double d) { return d*1000; }
	public double convertFromCFDate(double d) { return d*msPerDay; }

	public double convertToCFTimeTimestamp(double d) { return d/1000; }
	public double convertToCFDate(double d) { return d/msPerDay; }

	// From milliseconds to other units
	public double convertToWeeks(double ms) {return ms/msPerWeek;}
	public double convertToMonths(double ms){return ms/msPerMonth;}
	public double convertToYears(double ms){return ms/msPerYear;}
	public double convertToHours(double ms) { return ms/msPerHour; }
	public double convertToMinutes(double ms) { return ms/msPerMin; }

	/**
	 * Shifts a BCE date one year later. 1 BCE becomes 1 CE.
	 */
	public Date adjustNegativeDate(Date d) {
		Calendar gc=getGregorianCalendar();
		gc.setTime(d);

		if (gc.get(Calendar.YEAR)==1) {
			gc.set(Calendar.ERA,GregorianCalendar.AD);
			gc.set(Calendar.YEAR,1);
		} else {
			gc.set(Calendar.YEAR,gc.get(Calendar.YEAR)-1);
		}
		return gc.getTime();        
	}

	public Date fromCFDate(double cfDate) {
		Calendar c=getGregorianCalendar();
		c.set(1970,0,1,0,0,0);
		c.set(Calendar.MILLISECOND,0);
		c.setTimeInMillis(Double.valueOf(convertFromCFDate(cfDate)).longValue());
		return c.getTime();
	}

	public Date fromCFTimeTimestamp(double cfTime) {
		Calendar c=getGregorianCalendar();
		c.set(1970,0,1,0,0,0);
		c.set(Calendar.MILLISECOND,0);
		c.setTimeInMillis(Double.valueOf(convertFromCFTimeTimestamp(cfTime)).longValue());
		return c.getTime();
	}

	public double toCFDate(Date date) {
		return convertToCFDate(Long.valueOf(date.getTime()).doubleValue());
	}

	public double toCFTimeTimestamp(Date date) {
		return convertToCFTimeTimestamp(Long.valueOf(date.getTime()).doubleValue());
	}

	/*
	 * convert string value of csDateTime to java.sql.Timestamp
	 */
	public Timestamp convertToTimeStamp(String value) throws ParseException{
		Date date = outputTimestampFormat.parse(value);
		// The 'T' form is reformatted with a space because Timestamp.valueOf expects "yyyy-mm-dd
		// hh:mm:ss". Any milliseconds are dropped.
		String time =outputTimestampFormatForSql.format(date);
		Timestamp timeStampValue = Timestamp.valueOf(time);
		return timeStampValue;
		}
	/*
	 * convert string value of csTime to java.sql.Time
	 */
	public java.sql.Time convertToTime(String value) throws ParseException{
		java.sql.Time timeValue = Time.valueOf(value);
		return timeValue;
		}
	/*
	 * convert string value of csDate to java.sql.Date
	 */
	public java.sql.Date convertToDate(String value) throws ParseException{
		java.sql.Date dateValue = java.sql.Date.valueOf(value);
		return dateValue;
		}
}
