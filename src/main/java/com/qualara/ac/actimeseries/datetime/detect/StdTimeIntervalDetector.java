package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.datetime.TimeUtils;
import com.qualara.ac.actimeseries.datetime.detect.samples.TimeSample;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Detection for standard time fields (dates, times, timestamps, all in seconds): the interval is
 * the coarsest candidate unit in which no two sampled times fall into the same unit; the
 * increment is the greatest common divisor of the gaps between consecutive sampled units; the
 * series is regular when at least the alpha threshold share of the gaps equal the increment. For
 * days the used days of the week, for hours the used hours of the day are found as well.
 */
abstract class StdTimeIntervalDetector extends AbstractTimeIntervalDetector {

    StdTimeIntervalDetector(TIDetectorSettings settings) {
        super(settings);
    }

    /**
     * The intervals this kind of field can have, coarsest first.
     */
    abstract TimeInterval[] candidateIntervals();

    @Override
    public TIDetectorResult detect(SamplesProvider samples, VarList varList) {
        TIDetectorResult result = new TIDetectorResult();
        TreeSet<Double> distinct = new TreeSet<Double>();
        for (TimeSample sample : samples.getTimeSamples()) {
            if (sample.getSampleValue() != null && !MissingValue.isMissing(sample.getSampleValue().getStdValue()))
                distinct.add(sample.getSampleValue().getStdValue());
        }
        if (distinct.isEmpty())
            return result;
        double[] times = new double[distinct.size()];
        int k = 0;
        for (Double t : distinct)
            times[k++] = t;

        TimeInterval[] candidates = candidateIntervals();
        TimeInterval interval = candidates[candidates.length - 1];
        for (TimeInterval candidate : candidates) {
            if (distinctUnits(times, candidate)) {
                interval = candidate;
                break;
            }
        }
        long[] units = new long[times.length];
        for (int i = 0; i < times.length; i++)
            units[i] = unitIndex(times[i], interval);
        long increment = 0;
        for (int i = 1; i < units.length; i++)
            increment = gcd(increment, units[i] - units[i - 1]);
        if (increment <= 0)
            increment = 1;
        int regularGaps = 0;
        for (int i = 1; i < units.length; i++)
            if (units[i] - units[i - 1] == increment)
                regularGaps++;
        boolean regular = units.length < 2 || (double) regularGaps / (units.length - 1) >= settings.getThresholdAlpha();

        ConvertorSettings.Builder builder = new ConvertorSettings.Builder();
        builder.setTimeInterval(interval);
        builder.setIncrements((int) Math.min(Integer.MAX_VALUE, increment));
        builder.setPeriodRule(settings.getPeriodRule());
        if (interval == TimeInterval.DAY && increment == 1 && times.length > 1) {
            Tuple2<Integer, DayOfWeek> days = getNumOfDaysAndStartDayOfWeek(times);
            builder.setNumOfDaysPerWeek(days.first);
            builder.setStartDayOfWeek(days.second);
        }
        if (interval == TimeInterval.HOUR && times.length > 1) {
            Tuple2<Integer, Integer> hours = getNumOfHoursAndStartHourOfDay(times, true, (int) Math.min(24, increment));
            builder.setNumOfHoursPerDay(hours.first);
            builder.setStartHourOfDay(hours.second);
        }
        result.setIntervalResult(builder.getSettings());
        result.setRegular(regular);
        result.setPeriod(period(interval, increment));
        detectMetaInfo(result, samples, varList);
        return result;
    }

    /**
     * The number of points in the natural cycle of the interval (7 days a week, 12 months a
     * year ...) when the increment divides it, otherwise 1 (no season).
     */
    static int period(TimeInterval interval, long increment) {
        int cycle;
        switch (interval) {
        case SECOND:
        case MINUTE:
            cycle = 60;
            break;
        case HOUR:
            cycle = 24;
            break;
        case DAY:
            cycle = 7;
            break;
        case WEEK:
            cycle = 52;
            break;
        case MONTH:
            cycle = 12;
            break;
        case QUARTER:
            cycle = 4;
            break;
        default:
            cycle = 1;
            break;
        }
        return increment > 0 && cycle % increment == 0 ? (int) (cycle / increment) : 1;
    }

    private boolean distinctUnits(double[] times, TimeInterval interval) {
        List<Long> units = new ArrayList<Long>(times.length);
        for (double t : times)
            units.add(unitIndex(t, interval));
        Collections.sort(units);
        for (int i = 1; i < units.size(); i++)
            if (units.get(i).equals(units.get(i - 1)))
                return false;
        return true;
    }

    /**
     * The number of the unit a time falls in, counted from 1970-01-01 (weeks from Monday).
     */
    long unitIndex(double time, TimeInterval interval) {
        switch (interval) {
        case YEAR:
            timeFuns.setTime(time);
            return timeFuns.getYear();
        case QUARTER:
            timeFuns.setTime(time);
            return timeFuns.getYear() * 4L + timeFuns.getQuarter();
        case MONTH:
            timeFuns.setTime(time);
            return timeFuns.getYear() * 12L + timeFuns.getMonth();
        case WEEK:
            // 1970-01-01 was a Thursday; shifting by three days starts weeks on Monday.
            return (long) Math.floor((time + 3 * TimeUtils.SECONDS_PER_DAY) / TimeUtils.SECONDS_PER_WEEK);
        case DAY:
            return (long) Math.floor(time / TimeUtils.SECONDS_PER_DAY);
        case HOUR:
            return (long) Math.floor(time / TimeUtils.SECONDS_PER_HOUR);
        case MINUTE:
            return (long) Math.floor(time / TimeUtils.SECONDS_PER_MINUTE);
        default:
            return (long) Math.floor(time);
        }
    }

    private static long gcd(long a, long b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
