/*
 * Builds cyclic-period converter settings from non-standard time samples. Each position of a
 * sample value gets a valid range from the per-position minimum and maximum, and the last position
 * also gets a step found by getMinIncrement. That helper sorts the distinct last-position values,
 * takes the smallest gap and rejects data whose gaps are not multiples of it. Meta info is filled
 * in afterwards only when a variable list is given, and an empty sample list yields an empty
 * result.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.datetime.detect.samples.TimeSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CyclicsTIDetector extends AbstractTimeIntervalDetector implements TimeIntervalDetector {
	
	ConvertorSettings convertorSetting;
	
	ConvertorSettings.Builder builder;
	
	public CyclicsTIDetector(TIDetectorSettings settings) {
		super(settings);
		convertorSetting = new ConvertorSettings();
		builder = new ConvertorSettings.Builder();
	}
	
	@Override
	public TIDetectorResult detect(SamplesProvider samples, VarList varList) {
		TIDetectorResult result = new TIDetectorResult();
		List<TimeSample> tsSample = samples.getTimeSamples();
		
		if (tsSample.size() > 0) {
			builder.setTimeInterval(TimeInterval.CYCLIC_PERIOD);
			int len = tsSample.get(0).getSampleValue().getNonStdValue().length;
			double[] maxArray = samples.getSampleValueRange().getEachValMax().getNonStdValue();
			double[] minArray = samples.getSampleValueRange().getEachValMin().getNonStdValue();
			int increments = getMinIncrement(tsSample);
			// Range of the last position after truncating both ends to int; e.g. min 2, max 10 and
			// step 4 give 8, which passes, while step 3 would throw.
			long range = (int)maxArray[len - 1] - (int)minArray[len - 1];
			if (range % increments != 0) {
				throw new ACException(ACMessages.IRREGULAR_PERIOD);
			}
			
			List<CyclicValidRange> cyclicRangeList = new ArrayList<CyclicValidRange>(maxArray.length);
			for (int i = 0; i < len; i++) {
				// Only the last position carries the detected step; the others get a plain min to
				// max range.
				if (i == len - 1) {
					cyclicRangeList.add(new CyclicValidRange((int)minArray[i],(int)maxArray[i], increments));
				} else {
					cyclicRangeList.add(new CyclicValidRange((int)minArray[i],(int)maxArray[i]));
				}
			}
			builder.setIncrements(increments);
			builder.setCyclicRangeList(cyclicRangeList);

			// The builder field is reused, so values set on it persist between calls to detect.
			convertorSetting = builder.getSettings();
			result.setIntervalResult(convertorSetting);
			
			if (varList != null) {
				detectMetaInfo(result, samples, varList);
			}
		}
		
		return result;
	}
	
	private int getMinIncrement(List<TimeSample> tsSample) {
		HashSet<Double> periodSet = new HashSet<Double>();
		int periodPos = tsSample.get(0).getSampleValue().getNonStdValue().length - 1;
		for (TimeSample sample: tsSample) {
			Double t1 = sample.getSampleValue().getNonStdValue()[periodPos];
			if (!periodSet.contains(t1)) {
				periodSet.add(t1);
			}
		}
		
		List<Double> periodList = new ArrayList<Double>(periodSet);
		Collections.sort(periodList);
		
		double value = 0;
		double minIncrements = Double.POSITIVE_INFINITY;
		for (int i = 0; i < periodList.size() - 1; i++) {
			value = periodList.get(i + 1) - periodList.get(i);
			if (minIncrements > value) {
				minIncrements = value;
			}
		}
		
		// With one distinct value the gap loop never runs, so the step falls back to 1.
		if (minIncrements == Double.POSITIVE_INFINITY) {
			minIncrements = 1;
		}
		
		// E.g. values 0, 3, 9 give step 3 and gaps 3 and 6 pass; values 0, 2, 5 give step 2 and
		// gap 3 throws.
		if (minIncrements != 1) {
			for (int i = 0; i < periodList.size() - 1; i++) {
				value = periodList.get(i + 1) - periodList.get(i);
				if (value % minIncrements != 0) {
					throw new ACException(ACMessages.IRREGULAR_PERIOD);
				}
			}
		}
		
		return (int) minIncrements;
	}

}
