/*
 * Maps time values to indexes of consecutive calendar quarters, starting from the quarter of
 * startTime, and maps indexes back to the first month of a quarter. The % 4 arithmetic treats
 * quarters as 0..3, with quarter q starting at month q * 3.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.math.MissingValue;

public class QuarterConvertor extends AbstractDateTimeConvertor {
	private int startYear;
	private int startQuarter;

	public QuarterConvertor(double startTime, double endTime, ConvertorSettings settings) {
		super(startTime, endTime, settings);
		timeFuns.setTime(startTime);
		startYear = timeFuns.getYear();
		startQuarter = timeFuns.getQuarter();
		timeFuns.setTime(endTime);
		int endYear = timeFuns.getYear();
		int endQuarter = timeFuns.getQuarter();
		// Inclusive count of quarters: start quarter 2 and end quarter 1 of the next year give 4 +
		// (1 - 2) + 1 = 4.
		numOfPoints = (endYear - startYear) * 4 + (endQuarter - startQuarter) + 1;
	}

	@Override
	public int mapTime2Index(double timeVal) {
		if (!isValid(timeVal)) {
			return -1;
		}
		timeFuns.setTime(timeVal);
		int curtYear = timeFuns.getYear();
		int curQuarter = timeFuns.getQuarter();
		// Quarters elapsed since the start quarter; times that fail isValid return -1 above.
		return (curtYear - startYear) * 4 + (curQuarter - startQuarter);
	}

	@Override
	public double mapIndex2Time(int index) {
		if (index < 0) {
			return MissingValue.getMissing();
		}
		// Start quarter 3 and index 2 give 5, so the next year and quarter 1, whose first month is
		// 3.
		int year = startYear + (startQuarter + index) / 4;
		int quarter = (startQuarter + index) % 4;
		int month = quarter * 3;
		return timeFuns.getTime(year, month);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("QuarterConvertor [startYear=");
		builder.append(startYear);
		builder.append(", startQuarter=");
		builder.append(startQuarter);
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
}
