/*
 * Picks a DateTimeConvertor implementation from the settings' time interval and builds it with the
 * same start, end and settings, so callers get one convertor per interval kind.
 */
package com.qualara.ac.actimeseries.datetime;

public class DateTimeConvertorFactory {
	public static DateTimeConvertor create(double start, double end, ConvertorSettings settings) {
		// Stays null when the interval matches no case, so the caller can receive null.
		DateTimeConvertor result = null;
		
		switch(settings.getTimeInterval()) {
			case SECOND :
				result = new SecondOfMinuteConvertor(start, end, settings);
				break;
			case MINUTE :
				result = new MinuteOfHourConvertor(start, end, settings);
				break;
			case HOUR :
				result = new HourOfDayConvertor(start, end, settings);
				break;
			case DAY :
				result = new DayOfWeekConvertor(start, end, settings);
				break;
			case WEEK :
				result = new WeekConvertor(start, end, settings);
				break;
			case MONTH :
				result = new MonthDateTimeConvertor(start, end, settings);
				break;
			case QUARTER :
				result = new QuarterConvertor(start, end, settings);
				break ;
			case YEAR :
				result = new YearDateTimeConvertor(start, end, settings);
				break ;
			// This last case has no break, but nothing follows it, so there is no fall-through.
			case CYCLIC_PERIOD :
				result = new CyclicsConvertor(start, end, settings);
		}
		
		return result;
	}
}
