package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers used when building and checking date-time convertors.
 */
public class ConvertorUtils {
	
	/**
	 * Create map of valid days and hours.
	 * @param settings
	 * @return
	 */
	public static Map<Integer, Set<Integer>> createValidDayHourMap(
		ConvertorSettings settings) {
		Map<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>();

		// For HOUR, points step by increments and numOfValidPointsPerDay is the count. Other
		// intervals walk every hour of numOfHoursPerDay.
		int increment = 1;
		int numOfHours = settings.getNumOfHoursPerDay();
		if(settings.getTimeInterval() == TimeInterval.HOUR){
			increment = settings.getIncrements();
			numOfHours = settings.getNumOfValidPointsPerDay();
		}
		
		DayOfWeek curDay = settings.getStartDayOfWeek();
		for (int i = 0; i < settings.getNumOfDaysPerWeek(); i++) {
			DayOfWeek validDay = curDay;
			int hour = settings.getStartHourOfDay();
			for (int j = 0; j < numOfHours; j++) {
				// Hours past midnight are credited to the next weekday. For example, start hour 22
				// with 4 hours gives 22 and 23 on curDay, and 0 and 1 on the next day.
				if ((hour + j * increment)  >= 24) {
					validDay = DayOfWeek.nextDayOfWeek(curDay);
				}
				Set<Integer> hourSet = result.get(validDay.getVal());
				if(hourSet == null){
					hourSet = new HashSet<Integer>();
					result.put(validDay.getVal(), hourSet);
				}
				// Keys are DayOfWeek values and the stored hours are always 0 to 23.
				hourSet.add((hour + j * increment) % 24);
			}
			curDay = DayOfWeek.nextDayOfWeek(curDay);
		}
		
		return result;
	}

	/**
	 * Find the location in a sorted double list of which the given double
	 * should be inserted.
	 * 
	 * @param list
	 * @param key
	 * @return
	 */
	public static Integer binarySearch(List<Double> list, double key) {
		Integer result = null;
		// Returns the index of the greatest element that is not above key, or null when key is
		// below the first element. For [1,3,5] and key 4, the search returns -3, and 3 - 2 gives
		// 1.
		int index = Collections.binarySearch(list, key);
		if (index < 0) {
			if ((-index - 2) < 0) {
				result = null;
			} else {
				result = -index - 2;
			}
		} else {
			result = index;
		}
		return result;
	}

	/**
	 * Find the location in a sorted integer list of which the given integer
	 * should be inserted.
	 * 
	 * @param list
	 * @param key
	 * @return
	 */
	public static Integer binarySearch(List<Integer> list, int key) {
		// Same rule as the double overload.
		Integer result = null;
		int index = Collections.binarySearch(list, key);
		if (index < 0) {
			if ((-index - 2) < 0) {
				result = null;
			} else {
				result = -index - 2;
			}
		} else {
			result = index;
		}
		return result;
	}
	
	

	/**
	 * Check if there are too many time points constructed by given parameters.
	 * 
	 * @param startTime
	 * @param endTime
	 * @param settings
	 * @return
	 */
	public static boolean isTooManyTimePoints(double startTime, double endTime,
			ConvertorSettings settings) {
		int estimatedNum = 0;
		
		// default settings: every day of the week and every hour of the day is valid
		boolean isDefaultSettings = false;
		if (settings.getNumOfDaysPerWeek() == 7 &&
				settings.getNumOfHoursPerDay() == 24 ){
			isDefaultSettings = true;
		}

		// Both values count in seconds. days holds whole days only, and leftSeconds holds the rest
		// of the final partial day.
		int days = (int) (endTime - startTime) / (60 * 60 * 24);
		double leftSeconds = (endTime - startTime) % (60 * 60 * 24);
		// Each full week adds numOfDaysPerWeek days, and the remaining days are capped at that
		// count. For example, 10 days at 5 per week gives 5 + min(3,5) = 8.
		int validDaysPerWeek = days / 7 * settings.getNumOfDaysPerWeek();
		int leftDays = days % 7;
		validDaysPerWeek += Math.min(leftDays, settings.getNumOfDaysPerWeek());
		int increments = settings.getIncrements();
	
		// DAY, MONTH, YEAR and CYCLIC_PERIOD leave the estimate at 0, so they are never reported
		// as too many.
		switch (settings.getTimeInterval()) {
		case SECOND:
			if(isDefaultSettings){
				estimatedNum = (int) ((endTime - startTime) / increments + 1); 
			}else{
				estimatedNum =(int) ((validDaysPerWeek * settings.getNumOfHoursPerDay() * 60 * 60 + leftSeconds) / increments);
			}
			break;
		case MINUTE:
			if(isDefaultSettings){
				estimatedNum = (int) (endTime - startTime) / 60 / increments + 1; 
			}else{
				estimatedNum =(int) ((validDaysPerWeek * settings.getNumOfHoursPerDay() * 60 + leftSeconds/60) / increments);
			}
			break;
		case HOUR:
			// for hours the default settings are all days of the week with 24 valid points per day
			isDefaultSettings = false;
			if (settings.getNumOfDaysPerWeek() == 7 &&
					settings.getNumOfValidPointsPerDay() == 24 ){
				isDefaultSettings = true;
			}
			if(isDefaultSettings){
				estimatedNum = (int) (endTime - startTime) / 60 / 60 / increments + 1; 
			}else{
				estimatedNum =validDaysPerWeek * settings.getNumOfValidPointsPerDay();
			}	
			break;
		}
		
		//check final results by estimated values
		if(estimatedNum >= Integer.MAX_VALUE){
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}else if (estimatedNum >= 1000000){
			return true;
		}
		return false;
	}
}
