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

/**
 * The special date/time convertor for x seconds increasing whithin one minute
 */
public class SecondOfMinuteConvertor extends AbstractDateTimeConvertor {

	private static final Logger log = Logger.getLogger(SecondOfMinuteConvertor.class);
	
	/**the seconds to increase each time*/
	private final int INCREASED_SECONDS;
	
	/**
	 * For normal case: mapping from second step (seconds since start / increments) to index
	 */
	protected Map<Integer, Integer> time2IndexMap = null;
		
	/**
	 * For large data set: the first index of each non-broken time range
	 */
	protected List<Integer> time2IndexList = null;
	
	/**
	 * mapping from index to float time; time2Index and index2Time are inverse functions
	 */
	protected List<Double> index2TimeList = null;

	/**all valid days and hours of builtin settings*/
	protected Map<Integer, Set<Integer>> validDayHourMap = new HashMap<Integer, Set<Integer>>();

	/**
	 * Indicate whether the time series are regular time series. 
	 * For second of minute series, regular means to divide 60 with no remainder, 
	 * and not one day time duration.
	 */
	protected boolean isRegular = false;
	
	/**
	 * Indicate whether there are too many time points within the time duration, 
	 * which may cause out of memory problem
	 */
	protected boolean isTooManyTimePoints = false;

	
	/**
	 * @param startArg the start time to map
	 * @param endArg the end time to map
	 * @param settings the AC settings
	 */
	public SecondOfMinuteConvertor(final double startArg, final double endArg, final ConvertorSettings settings) {
		super(startArg, endArg, settings);
		INCREASED_SECONDS = settings.getIncrements();
		// Regular means the increment divides a minute evenly and the span is not within one day;
		// for example, 15 gives 60%15 == 0, while 7 does not.
		if (!isInOneDay() && 60%INCREASED_SECONDS == 0) {
			isRegular = true;
		}
		if (isRegular) {
			validDayHourMap = ConvertorUtils.createValidDayHourMap(settings);
			// For large spans, only the first index of each unbroken range is stored, not one map
			// entry per point.
			isTooManyTimePoints = ConvertorUtils.isTooManyTimePoints(start, end, settings);
			if (isTooManyTimePoints) {
				time2IndexList = new ArrayList<Integer>(); 
			} else {
				time2IndexMap = new HashMap<Integer, Integer>(); 
			}
			index2TimeList = new ArrayList<Double>();
			numOfPoints = initialize(start, end);
		} else {
			// Irregular series have evenly spaced points with no gaps. For example, start 0, end
			// 100 and increment 15 give 100/15 + 1 = 7 points.
			numOfPoints = (int)(end-start)/INCREASED_SECONDS + 1;
		}
	}

	
	@Override
	public int mapTime2Index(final double timeVal) {
		//the past time or the missing value or the time that not exist
		if (!isValid(timeVal)) {
			// -1 marks a missing time, a time before the first point, or a day and hour outside
			// the valid set.
			return -1;
		}
		
		if (!isRegular) {
			return (int)(timeVal - start) / INCREASED_SECONDS;
		}
		
		if (!isTooManyTimePoints) {
			// The key is the step count since start, computed the same way as when the map was
			// filled.
			int seconds = TimeUtils.getSeconds(timeVal, start)/settings.getIncrements(); 
			Integer index = time2IndexMap.get(seconds);
			if (index == null) {
				//the time is larger than current time
				if (timeVal >= getLastTime()) { //reach the last
					//create more time points on demand
					initialize(getLastTime(), timeVal);
					// Points are generated lazily up to timeVal, then the lookup is retried.
					index = time2IndexMap.get(seconds);
				}
				// run out of valid time windows!
				if (index == null) {
					// A time that is not a stored step key falls back to searching the stored
					// times.
					index = ConvertorUtils.binarySearch(index2TimeList, timeVal);
				}
			}
			return index;
		} else {
			//time2IndexList holds the first index of each non-broken time range and
			//index2TimeList the corresponding start time; step from the closest range start
			double lastTime = getLastTime();
			if (timeVal > lastTime) {
				//create more time points on demand
				initialize(lastTime, timeVal);
			}
		
			int lastIndex = index2TimeList.size() - 1;
			// curIndex is a position in the range-start lists, and closeIndex is the first series
			// index of that range.
			int curIndex = ConvertorUtils.binarySearch(index2TimeList, timeVal);
			int closeIndex = time2IndexList.get(curIndex);
			double closeTime = index2TimeList.get(curIndex);
			// Walk one increment at a time from the range start until the step containing timeVal
			// is reached, or until the next range's first index is hit.
			do {
				if (closeTime <= timeVal) {
					closeTime += INCREASED_SECONDS;
					if (closeTime > timeVal) {
						return closeIndex;
					} else {
						++closeIndex;
					} 
				} else {
					return closeIndex - 1;
				}
			} while (curIndex>=lastIndex || closeIndex!=time2IndexList.get(curIndex + 1));
			//return the last index before the next time range
			return closeIndex - 1; 
		}
	}

	@Override
	public double mapIndex2Time(final int index) {
		if (index < 0) {
			return MissingValue.getMissing();
		}
		
		if (!isRegular) {
			return start + index*INCREASED_SECONDS;
		}
		
		if (!isTooManyTimePoints) {
			if (index < index2TimeList.size()) {
				return index2TimeList.get(index); 
			} else {
				increaseIndex(index);
				return index2TimeList.get(index);
			} 
		} else {
			// The last entry always holds the highest index generated so far, because initialize
			// closes the list with it.
			int lastIndex = time2IndexList.get(time2IndexList.size()-1);
			if (index > lastIndex) {
				increaseIndex(index);
			}
			int curIndex = ConvertorUtils.binarySearch(time2IndexList, index);
			int closeIndex = time2IndexList.get(curIndex);
			double closeTime = index2TimeList.get(curIndex);
			// The offset within the range is multiplied by the increment. A range starting at
			// index 10 at time T puts index 13 at T + 3*INCREASED_SECONDS.
			return closeTime + (index-closeIndex)*INCREASED_SECONDS;
		}
	}
	
	/**
	 * @param time a time
	 * @return whether the time is valid(not a missing value) or
	 * a valid time point within the non-break time period
	 */
	@Override
	public boolean isValid(final double time) {
		//the past time or the missing value or the time that not exist
		boolean result = super.isValid(time);
		if (result && isRegular) {
			timeFuns.setTime(time);
			int dayOfWeek = timeFuns.getDayOfWeek();
			int hourOfDay = timeFuns.getHourOfDay();
			result = isValid(dayOfWeek, hourOfDay);
			// Times before the first generated point are rejected even when their day and hour are
			// valid.
			if (result && index2TimeList.size()>0 && index2TimeList.get(0)>time) {
				result = false;
			} 
		}
		return result;
	}
	
	/**
	 * initialize the object
	 * @param begin the begining time for initialization
	 * @param end the end time for lazy initialization
	 * @return th number of time points
	 */
	protected int initialize(final double begin, final double end) {
		int len = 0;
		// Numbering continues after the last stored index, so indexes stay contiguous across lazy
		// extensions.
		if (isTooManyTimePoints && time2IndexList.size() > 0) {
			//continue after the last known index
			len = time2IndexList.get(time2IndexList.size()-1) + 1; 
		}
		double time = begin;
		timeFuns.setTime(time);
		DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());
		int hourOfDay = timeFuns.getHourOfDay();
		int minute = timeFuns.getMinute();
		int second = timeFuns.getSecond();
		if (isTooManyTimePoints) { //use time2IndexList only
			double lastTime = MissingValue.getMissing();
			boolean isNewDay = true;
			while (time <= end) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					int lastValidIndex = len;
					// A new range opens at the very first valid point and at the start hour of
					// each new day.
					if (len == 0 || (isNewDay && hourOfDay == settings.getStartHourOfDay())) {
						isNewDay = false;
						time2IndexList.add(lastValidIndex);
						index2TimeList.add(time);
					}
					lastTime = time;
					// This check stops len from overflowing before it is incremented.
					if (len == Integer.MAX_VALUE) {
						throw new ACException(ACMessages.INTERNAL_ERROR);
					}
					//the number of time indexs till now
					len++;
					if (log.isDebugEnabled()) {
						log.debug(" " + lastValidIndex + " " + timeFuns.time2String(time));
					}
				}
				time += INCREASED_SECONDS;
				// The calendar fields are advanced by carrying, so timeFuns is not re-read on
				// every step. The fields must stay in step with time.
				second += settings.getIncrements();
				if (second >= 60) {
					int curSecond = second;
					second = curSecond%60;
					minute += curSecond/60;
				}
				if (minute >= 60) {
					int curMinute = minute;
					minute = curMinute%60;
					hourOfDay += curMinute/60;
					if (hourOfDay >= 24) {
						isNewDay = true;
						hourOfDay %= 24;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
			// The closing pair records the last valid index and its time, so later calls can read
			// the highest index from the list end.
			if (!MissingValue.isMissing(lastTime)) {
				time2IndexList.add(len-1);
				index2TimeList.add(lastTime);
			}
		} else { //scaling: use mapping from time to index(time2IndexMap)
			while (time <= end) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					int seconds = TimeUtils.getSeconds(time, start)/settings.getIncrements(); 
					int lastValidIndex = time2IndexMap.size();
					time2IndexMap.put(seconds, lastValidIndex); //may be replace
					index2TimeList.add(time);
					//the number of time indexs till now
					len++;
					if (log.isDebugEnabled()) {
						log.debug(" " + lastValidIndex + " " + timeFuns.time2String(time));
					}
				}
				time += INCREASED_SECONDS;
				second += settings.getIncrements();
				if (second >= 60) {
					int curSecond = second;
					second = curSecond%60;
					minute += curSecond/60;
				}
				if (minute >= 60) {
					int curMinute = minute;
					minute = curMinute%60;
					hourOfDay += curMinute/60;
					if (hourOfDay >= 24) {
						hourOfDay %= 24;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
		}
		return len; 
	}
	
	/**
	 * @return whether the day of week and hour of day are valid
	 */
	protected boolean isValid(final int dayOfWeek, final int hourOfDay) {
		// A day that is absent from the map has no valid hours.
		boolean result = false;
		Set<Integer> hourSet = validDayHourMap.get(dayOfWeek);
		if (hourSet != null && hourSet.contains(hourOfDay)) {
			result = true;
		} 
		return result;
	}
	
	/**
	 * @param index the index to increase to
	 */
	protected void increaseIndex(final int index) {
		int curIndex = index2TimeList.size();
		if (isTooManyTimePoints) {
			// In large mode the next index is one past the last recorded index, not the size of
			// the list.
			curIndex = time2IndexList.get(time2IndexList.size() - 1) + 1;
		}
		
		// Generation resumes one increment after the last stored point.
		double time = getLastTime();
		timeFuns.setTime(time);
		DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());
		int hourOfDay = timeFuns.getHourOfDay();
		int minute = timeFuns.getMinute();
		int second = timeFuns.getSecond();
		boolean isNewDay = true;
		
		if (isTooManyTimePoints) {
			while (curIndex <= index) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					// at the begining of each non-braken time range
					if (isNewDay && hourOfDay == settings.getStartHourOfDay()) {
						time2IndexList.add(curIndex);
						index2TimeList.add(time);
					}
					if (log.isDebugEnabled()) {
						log.debug(" " + curIndex + " " + timeFuns.time2String(time));
					}
					curIndex++;
				}
				time += INCREASED_SECONDS;
				second += settings.getIncrements();
				if (second >= 60) {
					int curSecond = second;
					second = curSecond%60;
					minute += curSecond/60;
				}
				if (minute >= 60) {
					int curMinute = minute;
					minute = curMinute%60;
					hourOfDay += curMinute/60;
					if (hourOfDay >= 24) {
						isNewDay = true;
						hourOfDay = 0;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
		} else { //scaling
			while (curIndex <= index) {
				if (isValid(dayOfWeek.getVal(), hourOfDay)) {
					int seconds = TimeUtils.getSeconds(time, start)/settings.getIncrements();
					int lastValidIndex = time2IndexMap.size();
					time2IndexMap.put(seconds, lastValidIndex); //may be replace
					index2TimeList.add(time);
					if (log.isDebugEnabled()) {
						log.debug(" " + lastValidIndex + " " + timeFuns.time2String(time));
					}
					curIndex++;
				}
				time += INCREASED_SECONDS;
				second += settings.getIncrements();
				if (second >= 60) {
					int curSecond = second;
					second = curSecond%60;
					minute += curSecond/60;
				}
				if (minute >= 60) {
					int curMinute = minute;
					minute = curMinute%60;
					hourOfDay += curMinute/60;
					if (hourOfDay >= 24) {
						hourOfDay = 0;
						dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
					}
				}
			}
		}
	}

	/**
	 * @return the current time to extend to
	 */
	protected double getLastTime() {
		double time = 0;
		if (index2TimeList.isEmpty()) {
			time = start;
		} else {
			// This is one step past the last stored point; for example, last 120 with increment 15
			// gives 135.
			time = index2TimeList.get(index2TimeList.size()-1) + INCREASED_SECONDS;
		}
		return time;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SecondOfMinuteConvertor [INCREASED_SECONDS=");
		builder.append(INCREASED_SECONDS);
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
