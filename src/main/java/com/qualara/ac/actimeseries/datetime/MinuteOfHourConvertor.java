/*
 * Maps time values to point indexes and back, for series stepped by a whole number of minutes.
 * When the range spans more than one day and the step divides an hour, only points whose weekday
 * and hour appear in validDayHourMap get indexes. In that case the tables are built by initialize
 * and grown on demand when a caller asks past the last built point. Otherwise both directions are
 * plain arithmetic from start. The regular tables take one of two shapes, chosen once in the
 * constructor: a full key-to-index map with one stored time per point, or, for long ranges, a
 * sparse list of anchor indexes and times from which other points are found by stepping.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MinuteOfHourConvertor extends AbstractDateTimeConvertor {
	private final static Logger log = Logger.getLogger(MinuteOfHourConvertor.class);
	/**
	 * Step between consecutive points: settings.getIncrements() multiplied by 60, added to a time
	 * value once per point.
	 */
	private final int INCREASED_MINIUTES;
	protected Map<Integer, Integer> time2IndexMap = null;
	protected List<Integer> time2IndexList = null;
	protected List<Double> index2TimeList = null;
	/**
	 * Weekday mapped to its allowed hours of day; isValid(int,int) rejects any weekday with no
	 * entry.
	 */
	protected Map<Integer, Set<Integer>> validDayHourMap = new HashMap<Integer, Set<Integer>>();
	/**
	 * Set only in the constructor; when false the tables stay unused and both mappings are linear
	 * in INCREASED_MINIUTES.
	 */
	protected boolean isRegular = false;
	/**
	 * Chooses the sparse anchor form (time2IndexList plus index2TimeList) over the full form
	 * (time2IndexMap plus index2TimeList); fixed for the object's life.
	 */
	protected boolean isTooManyTimePoints = false;

	public MinuteOfHourConvertor(double startTime, double endTime, ConvertorSettings settings) {
		super(startTime, endTime, settings);
		INCREASED_MINIUTES = settings.getIncrements() * 60;
		// A step of 15 qualifies because 60 % 15 == 0; a step of 7 does not and falls back to the
		// linear mapping.
		if (!isInOneDay() && 60 % settings.getIncrements() == 0) {
			isRegular = true;
		}
		if (isRegular) {
			this.validDayHourMap = ConvertorUtils.createValidDayHourMap(settings);
			isTooManyTimePoints = ConvertorUtils.isTooManyTimePoints(start, end, settings);
			if (isTooManyTimePoints) {
				time2IndexList = new ArrayList<Integer>();
			} else {
				time2IndexMap = new HashMap<Integer, Integer>();
			}
			index2TimeList = new ArrayList<Double>();
			numOfPoints = initialize(start, end);
		} else {
			// Linear count of steps between start and end, counting both ends.
			numOfPoints = (int) (end - start) / INCREASED_MINIUTES + 1;
		}
	}

	@Override
	public int mapTime2Index(double timeVal) {
		if (!isValid(timeVal)) {
			return -1;
		}
		if (!isRegular) {
			return (int) (timeVal - start) / INCREASED_MINIUTES;
		}
		if (!isTooManyTimePoints) {
			// Same key that initialize stored, so a point already built is found directly.
			int days = TimeUtils.getMinuts(timeVal, start) / settings.getIncrements();
			Integer index = time2IndexMap.get(days);
			if (index == null) {
				// Past the built tables: extend them up to timeVal, then retry the lookup.
				if (timeVal >= getLastTime()) {
					initialize(getLastTime(), timeVal);
					index = time2IndexMap.get(days);
				}
				// Still unmapped, for example a time between step boundaries, so fall back to a
				// search over the stored times.
				if (index == null) {
					index = ConvertorUtils.binarySearch(index2TimeList, timeVal);
				}
			}
			return index;
		} else {
			// Sparse form: start at the anchor found by the search and step forward one
			// INCREASED_MINIUTES at a time, counting indexes, until the next step would pass
			// curTime. With anchor index 10 at time T and curTime at T plus 2.5 steps, closeTime
			// moves to T+1, T+2 and T+3 steps, and 12 is returned. If stepping reaches the index
			// where the next anchor begins, the time lies in a gap of invalid hours, and the last
			// index before that anchor is returned.
			double curTime = timeVal;
			double lastTime = getLastTime();
			if (curTime > lastTime) {
				initialize(lastTime, curTime);
			}
			int lastIndex = index2TimeList.size() - 1;
			int curIndex = ConvertorUtils.binarySearch(index2TimeList, curTime);
			int closeIndex = time2IndexList.get(curIndex);
			double closeTime = index2TimeList.get(curIndex);
			while (true) {
				if (closeTime <= curTime) {
					closeTime += INCREASED_MINIUTES;
					if (closeTime > curTime) {
						return closeIndex;
					}
					closeIndex++;
					if (curIndex < lastIndex && closeIndex == time2IndexList.get(curIndex + 1)) {
						return (closeIndex - 1);
					}
				} else {
					return (closeIndex - 1);
				}
			}
		}
	}

	@Override
	public double mapIndex2Time(int index) {
		if (index < 0) {
			return MissingValue.getMissing();
		}
		if (!isRegular) {
			return start + (index * INCREASED_MINIUTES);
		}
		if (!isTooManyTimePoints) {
			// The full form stores every point's time, so extend the list when index is past its
			// end.
			if (index < index2TimeList.size()) {
				return index2TimeList.get(index);
			} else {
				increaseIndex(index);
				return index2TimeList.get(index);
			}
		} else {
			// Sparse form: grow the anchors if index is beyond the last one, then add whole steps
			// to the nearest anchor's time; anchor index 10 at time T gives index 13 at T plus 3
			// steps.
			int lastIndex = time2IndexList.get(time2IndexList.size() - 1);
			if (index > lastIndex) {
				increaseIndex(index);
			}
			int curIndex = ConvertorUtils.binarySearch(time2IndexList, index);
			int closeIndex = time2IndexList.get(curIndex);
			double closeTime = index2TimeList.get(curIndex);
			return closeTime + (index - closeIndex) * INCREASED_MINIUTES;
		}
	}

	/**
	 * Walks from begin to end in INCREASED_MINIUTES steps, gives each point with a valid weekday
	 * and hour the next index, and returns the count. Weekday, hour and minute are read from
	 * timeFuns once, then advanced by hand each step.
	 */
	protected int initialize(double begin, double end) {
		int len = 0;
		// Continue numbering after the last anchor so extensions keep indexes consecutive.
		if (isTooManyTimePoints && time2IndexList.size() > 0) {
			len = time2IndexList.get(time2IndexList.size() - 1) + 1;
		}
		double time = begin;
		timeFuns.setTime(time);
		DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());
		int hourOfDay = timeFuns.getHourOfDay();
		int minuteOfHour = timeFuns.getMinute();
		if (isTooManyTimePoints) {
			double lastTime = MissingValue.getMissing();
			boolean isNewDay = true;
			while (time <= end) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					int lastValidIndex = len;
					// An anchor is stored for the very first point and for the first valid point
					// at the configured start hour of each new day; the points in between are
					// recovered by stepping.
					if (len == 0 || (isNewDay && hourOfDay == settings.getStartHourOfDay())) {
						isNewDay = false;
						time2IndexList.add(Integer.valueOf(lastValidIndex));
						index2TimeList.add(Double.valueOf(time));
					}
					lastTime = time;
					// Guard against int overflow of the index counter.
					if (len == Integer.MAX_VALUE) {
						throw new ACException(ACMessages.INTERNAL_ERROR);
					}
					len++;
					if (log.isDebugEnabled()) {
						log.debug(" " + lastValidIndex + " " + timeFuns.time2String(time));
					}
				}
				time += INCREASED_MINIUTES;
				minuteOfHour += settings.getIncrements();
				// With step 15, minute 45 becomes 60, so minute resets to 0 and the hour rises by
				// one; hour 24 wraps to 0 on the next weekday.
				if (minuteOfHour >= 60) { // next hour
					int curMinOfHour = minuteOfHour;
					minuteOfHour = curMinOfHour % 60;
					hourOfDay += curMinOfHour / 60;
					if (hourOfDay >= 24) {
						isNewDay = true;
						hourOfDay = hourOfDay % 24;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
			// Also record the last valid point as an anchor, so that getLastTime resumes right
			// after it.
			if (!MissingValue.isMissing(lastTime)) {
				time2IndexList.add(len - 1);
				index2TimeList.add(lastTime);
			}
			return len;
		} else {
			while (time <= end) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					// Key is the number of steps from start; mapTime2Index computes the same key
					// for its lookup.
					int minutes = TimeUtils.getMinuts(time, start) / settings.getIncrements();
					// Indexes follow the map size, so each new valid point gets the next
					// consecutive index.
					int lastValidIndex = time2IndexMap.size();
					time2IndexMap.put(minutes, lastValidIndex);
					index2TimeList.add(Double.valueOf(time));
					len++;
					if (log.isDebugEnabled()) {
						log.debug(" " + lastValidIndex + " " + timeFuns.time2String(time));
					}
				}
				time += (INCREASED_MINIUTES);
				minuteOfHour += settings.getIncrements();
				if (minuteOfHour >= 60) { // next hour
					int curMinOfHour = minuteOfHour;
					minuteOfHour = curMinOfHour % 60;
					hourOfDay += curMinOfHour / 60;
					if (hourOfDay >= 24) {
						hourOfDay = hourOfDay % 24;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
			return len;
		}
	}

	/**
	 * Grows the tables from getLastTime until a point with the given index exists, advancing
	 * weekday, hour and minute the same way initialize does.
	 */
	void increaseIndex(int index) {
		int curIndex = index2TimeList.size();
		if (isTooManyTimePoints) {
			// Sparse form: the next index to assign is one past the last anchor's index.
			curIndex = time2IndexList.get(time2IndexList.size() - 1) + 1;
		}
		double time = getLastTime();
		timeFuns.setTime(time);
		DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());
		int hourOfDay = timeFuns.getHourOfDay();
		long minuteOfHour = timeFuns.getMinute();
		boolean isNewDay = true;
		if (isTooManyTimePoints) {
			while (curIndex <= index) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					if (isNewDay && hourOfDay == settings.getStartHourOfDay()) {
						isNewDay = false;
						time2IndexList.add(Integer.valueOf(curIndex));
						index2TimeList.add(Double.valueOf(time));
						if (log.isDebugEnabled()) {
							log.debug(" " + curIndex + " " + timeFuns.time2String(time));
						}
					}
					curIndex++;
				}
				time += INCREASED_MINIUTES;
				minuteOfHour += settings.getIncrements();
				if (minuteOfHour >= 60) { // next hour
					long curMinOfHour = minuteOfHour;
					minuteOfHour = curMinOfHour % 60;
					hourOfDay += curMinOfHour / 60;
					if (hourOfDay >= 24) {
						isNewDay = true;
						hourOfDay = hourOfDay % 24;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
		} else {
			while (curIndex <= index) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					int hours = TimeUtils.getMinuts(time, start) / settings.getIncrements();
					int lastValidIndex = time2IndexMap.size();
					time2IndexMap.put(hours, lastValidIndex);
					index2TimeList.add(Double.valueOf(time));
					curIndex++;
					if (log.isDebugEnabled()) {
						log.debug(" " + lastValidIndex + " " + timeFuns.time2String(time));
					}
				}
				time += INCREASED_MINIUTES;
				minuteOfHour += settings.getIncrements();
				if (minuteOfHour >= 60) { // next hour
					long curMinOfHour = minuteOfHour;
					minuteOfHour = curMinOfHour % 60;
					hourOfDay += curMinOfHour / 60;
					if (hourOfDay >= 24) {
						isNewDay = true;
						hourOfDay = hourOfDay % 24;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
		}
	}

	/**
	 * Time one step after the last stored time, or start when nothing is stored yet; extensions
	 * begin here so no point is added twice.
	 */
	protected double getLastTime() {
		double time;
		if (index2TimeList.isEmpty()) {
			time = start;
		} else {
			time = index2TimeList.get(index2TimeList.size() - 1) + INCREASED_MINIUTES;
		}
		return time;
	}

	/**
	 * In regular mode a time is valid only if its weekday and hour are allowed and it is not
	 * earlier than the first stored point.
	 */
	@Override
	public boolean isValid(double time) {
		boolean result = super.isValid(time);
		if (result && isRegular) {
			this.timeFuns.setTime(time);
			int dayOfWeek = this.timeFuns.getDayOfWeek();
			int hourOfDay = this.timeFuns.getHourOfDay();
			result = isValid(dayOfWeek, hourOfDay);
			if (result) { // times before the first mapped point are invalid
				if (index2TimeList.size() > 0 && index2TimeList.get(0) > time) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * False when the weekday has no entry or the hour is not in that weekday's set.
	 */
	protected boolean isValid(int dayOfWeek, int hourOfDay) {
		boolean result = false;
		Set<Integer> hourSet = validDayHourMap.get(dayOfWeek);
		if (hourSet != null && hourSet.contains(hourOfDay)) {
			result = true;
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MinuteOfHourConvertor [INCREASED_MINIUTES=");
		builder.append(INCREASED_MINIUTES);
		builder.append(", time2IndexList=");
		builder.append(time2IndexList);
		builder.append(", index2TimeList=");
		builder.append(index2TimeList);
		builder.append(", validDayHourMap=");
		builder.append(validDayHourMap);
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
