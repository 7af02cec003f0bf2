/*
 * Maps time values to indexes of points spaced a fixed number of calendar months apart, starting
 * from the month of startTime. Both directions use year and month arithmetic through timeFuns, and
 * the % 12 steps treat months as 0..11. The constructor records the start year and month, then
 * counts points with initialize.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

public class MonthDateTimeConvertor extends AbstractDateTimeConvertor {
	private int startYear;
	private int startMonth;
	private int increments;

	public MonthDateTimeConvertor(double startTime, double endTime, ConvertorSettings settings) {
		super(startTime, endTime, settings);
		this.increments = settings.getIncrements();
		timeFuns.setTime(startTime);
		startYear = timeFuns.getYear();
		startMonth = timeFuns.getMonth();
		numOfPoints = initialize(startTime, endTime);
	}

	@Override
	public int mapTime2Index(double timeVal) {
		if (!isValid(timeVal)) {
			return -1;
		}
		timeFuns.setTime(timeVal);
		int curYear = timeFuns.getYear();
		int curMonth = timeFuns.getMonth();
		// Months elapsed divided by the step: with start month 2, a time in month 1 of the next
		// year and step 3, (1 * 12 + (1 - 2)) / 3 = 3.
		return ((curYear - startYear) * 12 + (curMonth - startMonth)) / increments;
	}

	@Override
	public double mapIndex2Time(int index) {
		if (index < 0) {
			return MissingValue.getMissing();
		}
		// Months past the start split into years and month of year: start month 10, index 1 and
		// step 3 give 13, so the next year, month 1.
		int year = startYear + (startMonth + (index * increments)) / 12;
		int month = (startMonth + (index * increments)) % 12;
		return timeFuns.getTime(year, month);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MonthDateTimeConvertor [startYear=");
		builder.append(startYear);
		builder.append(", startMonth=");
		builder.append(startMonth);
		builder.append(", start=");
		builder.append(start);
		builder.append(", end=");
		builder.append(end);
		builder.append(", settings=");
		builder.append(settings);
		builder.append(", timeFuns=");
		builder.append(timeFuns);
		builder.append(", numOfPoints=");
		builder.append(numOfPoints);
		builder.append(", period=");
		builder.append(period);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Counts points from beginTime to endTime inclusive by moving the time forward increments
	 * months at a time, carrying into the year. Throws ACException before the count would overflow
	 * int.
	 */
	private int initialize(double beginTime, double endTime) {
		int len = 0;
		double time = beginTime;
		while (time <= endTime) {
			if (len == Integer.MAX_VALUE) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			len++;
			timeFuns.setTime(time);
			int year = timeFuns.getYear();
			int month = timeFuns.getMonth();
			year = year + (month + increments) / 12;
			month = (month + increments) % 12;
			time = timeFuns.getTime(year, month);
		}
		return len;
	}
}
