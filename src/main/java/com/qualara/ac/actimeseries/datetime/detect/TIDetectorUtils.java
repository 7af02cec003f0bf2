package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.PeriodCalculateRule;
import com.qualara.ac.actimeseries.datetime.TimeFuns;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.datetime.detect.samples.TimeSample;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * General utility functions for Time detector
 *
 */
public class TIDetectorUtils {

	/**
	 * Calculate mean, standard deviation and maximum value for a sample list
	 */
	public static Tuple3<Double, Double, Double> calcMeanStdDev(List<TimeSample> sampleList) {
		// Single pass: mean and mx2, the sum of squared deviations, are updated per sample. For
		// counts 2, 4 and 6 this gives mean 4, mx2 8, stdDev 2 and maximum 6.
		double mean = 0;
		double stdDev = 0;
		double maxCount = 0;
		double wx = 0;
		double mx2 = 0;
		double wxp = 0;

		for (int i = 0; i < sampleList.size(); i++) {
			double value = sampleList.get(i).getCount();
			if (maxCount < value) {
				maxCount = value;
			}
			wxp = wx;
			wx += 1;
			double v = (value - mean) / wx;
			mean += v;
			// v*v*wx*wxp equals (value - previous mean)^2 * (n - 1) / n.
			mx2 += v * v * wx * wxp;
		}

		// Divides by n - 1, so a single sample gives NaN.
		stdDev = Math.sqrt(mx2 / (sampleList.size() - 1));
		Tuple3<Double, Double, Double> meanStdDev = new Tuple3<Double, Double, Double>(mean, stdDev, maxCount);

		return meanStdDev;
	}

	/**
	 * Calculate tao given sample parameters and sample size
	 *
	 * @param params
	 *            including sample mean, sample standard deviation and sample
	 *            maximum value
	 * @param n
	 *            sample size
	 *
	 * @return tao
	 */
	public static double calcTao(Tuple3<Double, Double, Double> params, int n) {

		// For example, mean 4, max 6 and n 3 give about 0.87. A zero mean with a larger maximum
		// gives infinity, which is capped to 1.
		double tao = 3 * Math.sqrt(((params.third - params.first) * (n - 1)) / (Math.pow(params.first, 2) * n));

		return Math.min(tao, 1);
	}

	/**
	 * Calculate the value with the maximum count. If several values share the
	 * maximum count, either the smallest or the largest of them is chosen.
	 *
	 * @param values
	 * @return the value with the maximum count
	 */
	public static double calcArgMax(double[] values) {
		// values must not be empty, because with no keys the tie list is empty and get(0) throws.
		double argMax = MissingValue.getMissing();
		Map<Double, Integer> diffMap = new HashMap<Double, Integer>();

		for (int i = 0; i < values.length; i++) {
			if (diffMap.containsKey(values[i])) {
				int count = diffMap.get(values[i]);
				count++;
				diffMap.put(values[i], count);
			} else {
				diffMap.put(values[i], 1);
			}
		}

		List<Double> valuesWithMaxCount = new ArrayList<Double>();
		Iterator<Double> it = diffMap.keySet().iterator();
		double maxCount = MissingValue.getMissing();

		while (it.hasNext()) {
			double key = it.next();
			int diffCount = diffMap.get(key);
			if (MissingValue.isMissing(maxCount)) {
				maxCount = diffCount;
				valuesWithMaxCount.add(key);
			} else {
				if (maxCount < diffCount) {
					maxCount = diffCount;
					valuesWithMaxCount.clear();
					valuesWithMaxCount.add(key);
				} else {
					if (maxCount == diffCount) {
						valuesWithMaxCount.add(key);
					}
				}
			}
		}

		if (valuesWithMaxCount.size() == 1) {
			argMax = valuesWithMaxCount.get(0);
		} else {
			// Only the smallest and largest tied values matter, so the HashMap iteration order
			// does not change the result.
			double max = valuesWithMaxCount.get(0);
			double min = valuesWithMaxCount.get(0);
			for (int i = 1; i < valuesWithMaxCount.size(); i++) {
				double d = valuesWithMaxCount.get(i);
				if (max < d) {
					max = d;
				}
				if (min > d) {
					min = d;
				}
			}
			// This reduces to (max - min) / (max + min), so max wins once it is at least 3 * min.
			// Ties 1 and 3 give 0.5 and pick 3; ties 1 and 2 give 1/3 and pick 1.
			double div = ((max / min - 1) * maxCount) / (maxCount + max * maxCount / min);

			if (div < 0.5) {
				argMax = min;
			} else {
				argMax = max;
			}

		}
		return argMax;
	}

	/**
	 * Are these values multiples of a base number?
	 *
	 * @param values
	 * @return true if values are all multiples of a base number(including one
	 *         of these values equals with base) else false
	 */
	public static boolean isMultiples(double[] values, double base) {
		boolean isMtp = true;

		for (int i = 0; i < values.length; i++) {
			// The remainder is exact in floating point, so 0.3 with base 0.1 is not a multiple. An
			// empty array gives true.
			if (values[i] % base != 0) {
				return false;
			}
		}

		return isMtp;
	}

	/**
	 * Calculate value of standard alpha percentile
	 *
	 * @return value of standard alpha percentile
	 */
	public static double getStdAlphaPercentile(double[] values, TIDType type, double alpha) {

		// Needs at least two values. Deltas are taken between neighbours in input order, then
		// sorted.
		double[] deltaValues = new double[values.length - 1];
		switch (type) {
		case DATE:
			double t1;
			double t2;

			for (int i = 0; i < values.length - 1; i++) {
				t1 = values[i];
				t2 = values[i + 1];
				// Whole days, truncated: 129600 seconds gives 1. Types other than these three
				// leave every delta at zero.
				deltaValues[i] = (int) ((t2 - t1) / 86400);
			}
			break;
		case TIME:
		case TIMESTAMP:
			for (int i = 0; i < values.length - 1; i++) {
				t1 = values[i];
				t2 = values[i + 1];
				deltaValues[i] = t2 - t1;
			}
			break;
		default:
			break;
		}

		Arrays.sort(deltaValues);
		// Linear interpolation: 5 deltas with alpha 0.9 give position 3.6, so the result is 0.4 *
		// d[3] + 0.6 * d[4].
		double position = (deltaValues.length - 1) * alpha;
		int intPart = (int) position;
		double decPart = position - intPart;

		// at the last position there is no upper neighbour to interpolate with
		double upper = intPart + 1 < deltaValues.length ? deltaValues[intPart + 1] : deltaValues[intPart];
		double pct = (1 - decPart) * deltaValues[intPart] + decPart * upper;

		return pct;
	}

	/**
	 * Calculate the density of a irregular time variable
	 *
	 * @param timeVar
	 *            Irregular time variable
	 * @param timeinterval
	 *            Time interval option
	 * @param settings
	 *            Convertor settings
	 * @return density of the time variable
	 */
	public static double getDensityOfIrreguralTV(double[] timeVar, TimeInterval timeinterval,
			ConvertorSettings settings) {
		// The convertor spans the first and last entries, so timeVar must be non-empty and hold
		// its range ends there.
		DateTimeConvertor convertor = DateTimeConvertorFactory.create(timeVar[0], timeVar[timeVar.length - 1],
				settings);

		int numOfPoints = convertor.getNumOfPoints();
		boolean[] isMissingBin = new boolean[numOfPoints];
		Arrays.fill(isMissingBin, true);
		for (int i = 0; i < timeVar.length; i++) {
			int index = convertor.mapTime2Index(timeVar[i]);
			// -1 means the time falls in no bin and is ignored. Several times in one bin count
			// once, so 7 of 10 bins hit gives density 0.7.
			if (index != -1) {
				if (isMissingBin[index]) {
					isMissingBin[index] = false;
				}
			}
		}

		double missingCount = 0;
		for (int i = 0; i < numOfPoints; i++) {
			if (isMissingBin[i]) {
				missingCount++;
			}
		}
		double density = (numOfPoints - missingCount) / numOfPoints;

		return density;
	}

	/**
	 * Get period given start time, end stamp and time interval settings
	 *
	 * @param startTime
	 * @param endTime
	 * @param settings
	 * @return period calculated
	 */
	public static int getPeriod(double startTime, double endTime, ConvertorSettings settings) {
		TimeInterval interval = settings.getTimeInterval();
		int increments = settings.getIncrements();
		int result = 1;
		switch (interval) {
		case SECOND:
			result = 1;
			// Sub-daily periods apply only when the range crosses a calendar day and the increment
			// divides 60 (24 for hours); otherwise the period stays 1.
			if (!isInOneDay(startTime, endTime)) {
				if (60 % increments == 0) {
					switch (settings.getPeriodRule()) {
					case OPT_0:
						result = 1;
						break;
					case OPT_1:
						result = 60 / increments;
						break;
					case OPT_2:
						result = 3600 / increments;
						break;
					default:
						break;
					}
				}
			}
			break;
		case MINUTE:
			result = 1;
			if (!isInOneDay(startTime, endTime)) {
				if (60 % increments == 0) {
					switch (settings.getPeriodRule()) {
					case OPT_0:
						result = 1;
						break;
					case OPT_1:
						// For example, 15-minute increments give 4.
						result = 60 / increments;
						break;
					case OPT_2:
						result = settings.getNumOfHoursPerDay() * 60 / increments;
						break;
					default:
						break;
					}
				}
			}
			break;
		case HOUR:
			result = 1;
			if (!isInOneDay(startTime, endTime)) {
				if (24 % increments == 0) {
					result = settings.getNumOfValidPointsPerDay();
				}
			}
			break;
		case DAY:
			if (increments == 1) { // day interval
				result = settings.getNumOfDaysPerWeek();
			} else {
				result = 1;
			}
			break;
		case WEEK:
			result = 1;
			break;
		case MONTH:
			// Increments of 3 give 4; 5 does not divide 12, so it gives 1.
			if (12 % increments == 0) {
				result = 12 / increments;
			} else {
				result = 1;
			}
			break;
		case QUARTER:
			result = 4;
			break;
		case YEAR:
			result = 1;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Are these two time stamps in the same day?
	 *
	 * @param start
	 * @param end
	 * @return true or false
	 */
	private static boolean isInOneDay(double start, double end) {
		TimeFuns timeFuns = new TimeFuns();
		timeFuns.setTime(start);
		int y1 = timeFuns.getYear();
		int m1 = timeFuns.getMonth();
		int d1 = timeFuns.getDayOfMonth();
		timeFuns.setTime(end);
		int y2 = timeFuns.getYear();
		int m2 = timeFuns.getMonth();
		int d2 = timeFuns.getDayOfMonth();
		// Compares calendar dates, not elapsed time, so 23:59 and 00:01 the next day are different
		// days.
		if (y1 == y2 && m1 == m2 && d1 == d2) {
			return true;
		} else {
			return false;
		}
	}
}
