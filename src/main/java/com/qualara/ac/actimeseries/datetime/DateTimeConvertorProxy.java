/*
 * Wraps another convertor and limits the times it accepts to the closed range from startTime to
 * endTime. All other calls are forwarded unchanged, and only time-to-index mapping is gated by
 * that check.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.math.MissingValue;

public class DateTimeConvertorProxy implements DateTimeConvertor {
	private DateTimeConvertor convertor;
	private double startTime;
	private double endTime;
	
	public DateTimeConvertorProxy(DateTimeConvertor convertor, double startTime, double endTime) {
		// Rejecting null here lets every forwarding method call the inner convertor without a null
		// check.
		if (convertor == null) {
			throw new IllegalArgumentException();
		}
		
		this.convertor = convertor;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public int getNumOfPoints() {
		return convertor.getNumOfPoints();
	}

	@Override
	public int mapTime2Index(double timeVal) {
		// -1 is returned for a time that is missing, out of range or rejected by the inner
		// convertor.
		int result = -1;
		
		if (isValid(timeVal)) {
			result = convertor.mapTime2Index(timeVal);
		}

		return result;
	}

	@Override
	public double mapIndex2Time(int index) {
		// Not checked against startTime/endTime; the inner convertor decides the result.
		return convertor.mapIndex2Time(index);
	}
	
	@Override
	public int getPeriod() {
		return convertor.getPeriod();
	}
	

	@Override
	public boolean isValid(double timeVal) {
		// Both bounds are inclusive: with range 10 to 20, 20 passes and 20.5 fails, and only
		// passing times reach the inner convertor.
		boolean result = !MissingValue.isMissing(timeVal) && timeVal >= startTime && timeVal <= endTime;
		if (result) {
			if (convertor.isValid(timeVal)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public ConvertorSettings getConvertorSettings() {
		return convertor.getConvertorSettings();
	}
	
	public DateTimeConvertor getInnerConvertor() {
		return convertor;
	}

}
