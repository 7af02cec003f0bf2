package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeFuns;
import com.qualara.ac.actimeseries.datetime.detect.samples.TimeSample;
import com.qualara.math.statistics.Power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers for the time interval detectors. detect here returns null; CyclicsTIDetector
 * overrides it.
 */
public class AbstractTimeIntervalDetector implements TimeIntervalDetector {

	/**
	 * A set of settings for time interval detector.
	 */
	protected TIDetectorSettings settings;
	
	/**
	 * output messages
	 */
	protected ACMessageService messageService = new ACMessageService(null);
	
	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}

	/**
	 * One calendar helper is shared by every method, and each getter reads the time last passed to
	 * setTime. So every read must follow its own setTime call, and one instance should not run two
	 * detections at once.
	 */
	protected final TimeFuns timeFuns = new TimeFuns();
	
	/**
	 * Constructor.
	 * 
	 * @param settings a set of settings for time interval detector.
	 */
	public AbstractTimeIntervalDetector(TIDetectorSettings settings) {
		this.settings = settings;
	}
	
	/**
	 * Detect time interval from samples.
	 * 
	 * @param samples time samples.
	 * @param varList time samples variable list.
	 * @return detector results.
	 */
	@Override
	public TIDetectorResult detect(SamplesProvider samples, VarList varList) {
		return null;
	}
	
	/**
	 * Construct counter map, which leads key to value.
	 * 
	 * @param value Value in the TI, say hour 1,3,4 etc.
	 * @param map Counter contains every value.
	 */
	private void constructCounterMap(Integer value, Map<Integer, Long> map) {
		if (map.containsKey(value)) {
			map.put(value, map.get(value) + 1);
		} else {
			map.put(value, (long)1);
		}
	}
	
	/**
	 * Puts the run that ends at the cycle's last value in front of the first collected run, which
	 * begins at the start value. A gap that wraps past the end then counts as one run: for days,
	 * missing 6,7 and 1,2 gives [6,7,1,2]. seqsCollection must already hold a run.
	 */
	private void updateTheFirstSequence(ArrayList<Integer> seqList, ArrayList<ArrayList<Integer>> seqsCollection) {
		for(int index = seqList.size() - 1; index >= 0; index--) {
			seqsCollection.get(0).add(0, seqList.get(index));
		}
	}
	
	/**
	 * Runs after value has joined the current run. At the cycle end the run is closed; otherwise
	 * scanning moves on to value + 1.
	 */
	private void iterateSequence(Integer value, ArrayList<Integer> seqList, ArrayList<ArrayList<Integer>> seqsCollection,
			Map<Integer, Long> counterMap, Integer startValue, Integer terminalValue) {
		if (value == terminalValue) {
			// A missing start value means the first run began there, so this run wraps round and
			// is merged into it.
			if (!counterMap.containsKey(startValue)) {
				updateTheFirstSequence(seqList, seqsCollection);
			} else {
				if (seqList != null && seqList.size() > 0) {
					seqsCollection.add(seqList);
				}
			}
			
			return;
		} else {
			constructIndexSequenc(value + 1, seqList, seqsCollection, counterMap, startValue, terminalValue);
		}
	}
	
	/**
	 * Collects the runs of consecutive values missing from the counter map,
	 * from value up to terminalValue.
	 * 
	 * @param value the value to examine.
	 * @param seqList the run currently being built, or null.
	 * @param seqsCollection the collected runs.
	 * @param counterMap counter of the values present in the samples.
	 * @param startValue the first value of the cycle.
	 * @param terminalValue the last value of the cycle.
	 */
	private void constructIndexSequenc(Integer value, ArrayList<Integer> seqList, ArrayList<ArrayList<Integer>> seqsCollection,
			Map<Integer, Long> counterMap, Integer startValue, Integer terminalValue) {
		// A present value closes any open run, and a missing one extends it or starts a new run
		// when seqList is null. Runs are collected in ascending order of their first value, with
		// one call per value.
		if (!counterMap.containsKey(value)) {
			if (seqList != null) {
				seqList.add(value);
				iterateSequence(value, seqList, seqsCollection, counterMap, startValue, terminalValue);
			} else {
				ArrayList<Integer> seq = new ArrayList<Integer>();
				seq.add(value);
				iterateSequence(value, seq, seqsCollection, counterMap, startValue, terminalValue);
			}
		} else {
			if (seqList != null && seqList.size() > 0) {
				seqsCollection.add(seqList);
			}
			
			if (value == terminalValue) {
				return ;
			}
			
			constructIndexSequenc(value + 1, null, seqsCollection, counterMap, startValue, terminalValue);
		}
		
		return ;
	}
	
	private void constructDayOfWeekSequence(Integer day, ArrayList<Integer> seqList, Map<Integer, Long> dayOfWeekCounter,
			ArrayList<ArrayList<Integer>> seqsCollection) {
		constructIndexSequenc(day, seqList, seqsCollection, dayOfWeekCounter, 1, 7);
	}

	private void constructHourOfDaySequence(Integer hour, ArrayList<Integer> seqList, Map<Integer, Long> hourOfDayCounter,
			ArrayList<ArrayList<Integer>> seqsCollection, Integer iTerminal) {
		constructIndexSequenc(hour, seqList, seqsCollection, hourOfDayCounter, 0, iTerminal);
	}
	
	/**
	 * assume that in each period of the week, there are samples.
	 */
	protected final Tuple2<Integer, DayOfWeek> getNumOfDaysAndStartDayOfWeek(double[] samples) {
		// Data within a single week cannot show which days are never used, so the full week from
		// Monday is assumed.
		if (isWithinSameWeek(samples[0], samples[samples.length - 1])) {
			return new Tuple2<Integer, DayOfWeek>(7, DayOfWeek.MONDAY);
		}
		
		Map<Integer, Long> dayOfWeekCounter = new HashMap<Integer, Long>();
		ArrayList<ArrayList<Integer>> daySequenceList = new ArrayList<ArrayList<Integer>>();
		
		for(double time : samples) {
			timeFuns.setTime(time);
			constructCounterMap(timeFuns.getDayOfWeek(), dayOfWeekCounter);
		}
		
		Integer day = 1;
		constructDayOfWeekSequence(day, null, dayOfWeekCounter, daySequenceList);
		
		// Every weekday has samples, so all seven days from Monday are used.
		if (daySequenceList.size() == 0) {
			return new Tuple2<Integer, DayOfWeek>(7, DayOfWeek.MONDAY);
		}
		
		// The longest gap wins; on a tie the earliest gap is kept.
		int seqLength = daySequenceList.get(0).size();
		int maxSeqLenIndex = 0;
		for(int index = 1; index < daySequenceList.size(); index++) {
			if (daySequenceList.get(index).size() > seqLength) {
				seqLength = daySequenceList.get(index).size();
				maxSeqLenIndex = index;
			}
		}
		
		ArrayList<Integer> finalSequence = daySequenceList.get(maxSeqLenIndex);
		int seqSize = finalSequence.size();
		int nd = 7;
		int wStart = 1;
		// A gap that does not wrap leaves 7 minus its length: missing 6..7 gives 6-7+6=5. The
		// wrapped [6,7,1,2] gives 6-2-1=3.
		if (finalSequence.get(seqSize - 1) >= finalSequence.get(0)) {
			nd = 6 - finalSequence.get(seqSize - 1) + finalSequence.get(0);
		} else {
			nd = finalSequence.get(0) - finalSequence.get(seqSize - 1) - 1;
		}
		
		// The week starts the day after the gap ends. Gap end 7 gives (7+1)%7=1, end 6 gives 0
		// which maps to 7, and the wrapped gap ending 2 gives 3.
		wStart = (finalSequence.get(seqSize - 1) + 1) % 7;
		if (wStart == 0) {
			wStart = 7;
		}
		
		// More than one gap means the used days are not one contiguous block, so the result is
		// approximate.
		if (daySequenceList.size() > 1) {
			messageService.sendWarningMessage(ACMessages.TSDP_NOT_ACCURATE_PARAMETERS);
		}
		
		return new Tuple2<Integer, DayOfWeek>(nd, DayOfWeek.fromValue(wStart));
	}
	
	/**
	 * Decide if two time are within the same week.
	 * 
	 * @param start the time value of start time.
	 * @param end the time value of end time.
	 * @return true or false, which indicates whether the start time and the end time are within the same week.
	 */
	private boolean isWithinSameWeek(double start, double end) {
		timeFuns.setTime(start);
		int week1 = timeFuns.getWeekOfYear();
		
		timeFuns.setTime(end);
		int week2 = timeFuns.getWeekOfYear();
		
		// Less than seven days apart, so the same week number in different years is not taken for
		// one week, while a week that runs into the new year still is.
		if (week1 == week2 && end - start < 7 * 24 * 60 * 60) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Hour counterpart of the day search. Returns the number of hour slots in use and the first
	 * hour. With isHour the slots are hIncrement apart, anchored on the smallest observed hour;
	 * otherwise they are hours 0..23 with step 1. samples must not be empty.
	 */
	protected final Tuple2<Integer, Integer> getNumOfHoursAndStartHourOfDay(double[] samples, boolean isHour, int hIncrement) {
		Map<Integer, Long> hourOfDayCounter = new HashMap<Integer, Long>();
		ArrayList<ArrayList<Integer>> hourSequenceList = new ArrayList<ArrayList<Integer>>();
		
		for(double time : samples) {
			timeFuns.setTime(time);
			constructCounterMap(timeFuns.getHourOfDay(), hourOfDayCounter);
		}
		
		Integer minHour = 0;
		Integer maxHour = 23;
		if (isHour) { 
			minHour = getMinHour(hourOfDayCounter, hIncrement);
			maxHour = getMaxHour(minHour, hIncrement);
		} else {
			hIncrement = 1;
		}
		
		// Hours {2,5,8} with step 3 give minHour 2, maxHour 23 and nTOT = (23-2)/3+1 = 8 slots.
		Integer nTOT = (maxHour - minHour) / hIncrement + 1;
		if (isWithinSameDay(samples[0], samples[samples.length - 1])) {
			return new Tuple2<Integer, Integer>(nTOT, minHour);
		}
		
		// Counts are re-keyed by slot index 0..nTOT-1 so the gap search sees consecutive integers.
		// Hours that fall off the grid are dropped.
		Map<Integer, Long> hourOfDayCounter2 = null;
		if (isHour) {
			hourOfDayCounter2 = new HashMap<Integer, Long>();
			for (Integer tIndex = 0; tIndex < nTOT; ++tIndex) {
				if (hourOfDayCounter.containsKey(minHour + tIndex * hIncrement)) {
					hourOfDayCounter2.put(tIndex, hourOfDayCounter.get(minHour + tIndex * hIncrement));
				} 
			}
		} else {
			hourOfDayCounter2 = hourOfDayCounter;
		}
		
		Integer hour = 0;
		constructHourOfDaySequence(hour, null, hourOfDayCounter2, hourSequenceList, nTOT - 1);
		
		if (hourSequenceList.size() == 0) {
			return new Tuple2<Integer, Integer>(nTOT, minHour);
		}
		
		int seqLength = hourSequenceList.get(0).size();
		int maxSeqLenIndex = 0;
		for(int index = 1; index < hourSequenceList.size(); index++) {
			if (hourSequenceList.get(index).size() > seqLength) {
				seqLength = hourSequenceList.get(index).size();
				maxSeqLenIndex = index;
			}
		}
		
		ArrayList<Integer> finalSequence = hourSequenceList.get(maxSeqLenIndex);
		int seqSize = finalSequence.size();
		int nh = nTOT;
		int hStart = minHour;
		if (finalSequence.get(seqSize - 1) >= finalSequence.get(0)) {
			// The slots in use are nTOT minus the gap length; for a wrapping gap they are the
			// slots strictly between its end and its start.
			nh = nTOT - 1 - finalSequence.get(seqSize - 1) + finalSequence.get(0);
		} else {
			nh = finalSequence.get(0) - finalSequence.get(seqSize - 1) - 1;
		}
		// The modulo sends the start to slot 0 when the gap ends on the last slot.
		int iStart = (finalSequence.get(seqSize - 1) + 1) % nTOT;
		hStart = minHour + iStart * hIncrement;
		
		if (hourSequenceList.size() > 1) {
			messageService.sendWarningMessage(ACMessages.TSDP_NOT_ACCURATE_PARAMETERS);
		}
		
		return new Tuple2<Integer, Integer>(nh, hStart);
	}

	/**
	 * Decide whether the start time and the end time are within the same day.
	 * 
	 * @param startTime the time of the start time.
	 * @param endTime the time of the end time.
	 * @return true or false, which indicates whether the start time and the end time are within the same day.
	 */
	private boolean isWithinSameDay(double startTime, double endTime) {
		// Calendar dates are compared, not elapsed time.
		timeFuns.setTime(startTime);
		int startYear = timeFuns.getYear();
		int startMonth = timeFuns.getMonth();
		int startDay = timeFuns.getDayOfMonth();
		
		timeFuns.setTime(endTime);
		int endYear = timeFuns.getYear();
		int endMonth = timeFuns.getMonth();
		int endDay = timeFuns.getDayOfMonth();
		
		if (startYear == endYear && startMonth == endMonth && startDay == endDay) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Largest hour on minHour's grid that stays within 0..23, e.g. 2 with step 3 gives 23.
	 */
	private Integer getMaxHour(Integer minHour, int hIncrement) {
		Integer maxHour = minHour;
		while(maxHour < 24 - hIncrement) {
			maxHour += hIncrement;
		}
		
		return maxHour;
	}
	
	/**
	 * Smallest observed hour, reduced by whole steps until it is below hIncrement: 8 with step 3
	 * gives 2. An empty map gives -1.
	 */
	private Integer getMinHour(Map<Integer, Long> hourOfDayCounter, int hIncrement) {
		Set<Integer> keys = hourOfDayCounter.keySet();
		Integer minHour = -1;
		for(Integer item : keys) {
			if (minHour == -1) {
				minHour = item;
			} else if (minHour > item) {
				minHour = item;
			}
		}
		
		while(minHour >= hIncrement) {
			minHour -= hIncrement;
		}
		
		return minHour;
	}
	
	/**
	 * Detect meta information for GUI module.
	 * 
	 * <p>The detected results will be assigned to "detectedResult";</p>
	 * 
	 * @param detectedResult the detected result from which the GUI fields and its' meta information are derived.
	 * @param sampleProvider time samples provider.
	 * @param varList time samples variable list.
	 */
	protected final void detectMetaInfo(TIDetectorResult detectedResult, SamplesProvider sampleProvider, VarList varList) {
		// Missing input leaves the result without meta info.
		if (varList == null || detectedResult == null || sampleProvider == null) {
			return ;
		}
		
		TIDMetaInfo metaInfo = new TIDMetaInfo();
		detectedResult.setMetaInfo(metaInfo);
		
		// Non-standard and regular standard time share one path; only irregular standard time
		// takes the other.
		if (TIDType.isNonStdTime(sampleProvider.getDateTimeType())) {
			detectRegStdOrNonStdTime(detectedResult, sampleProvider, varList);
		} else if (detectedResult.isRegular()) {
			detectRegStdOrNonStdTime(detectedResult, sampleProvider, varList);
		} else {
			detectIrregStdTime(detectedResult, sampleProvider, varList);
		}
		
		sortDimFields(metaInfo, varList);
	}
	
	/**
	 * Detect meta information with irregular standard time.
	 * 
	 * <p>The detected results will be assigned to "detectedResult";</p>
	 * 
	 * @param detectedResult the detected result from which the GUI fields and its' meta information are derived.
	 * @param sampleProvider time samples provider.
	 * @param varList time samples variable list.
	 */
	private void detectIrregStdTime(TIDetectorResult detectedResult, SamplesProvider sampleProvider, VarList varList) {
		TIDMetaInfo metaInfo = detectedResult.getMetaInfo();
		
		List<String> metricFields = new ArrayList<String>();
		List<String> dimFields = new ArrayList<String>();
		List<String> numCatFields = new ArrayList<String>();
		// Only non-time fields with Input or Target role count. If all are continuous, the layout
		// is column-based; any categorical field makes every categorical a dim, with a warning.
		boolean isContOnly = true;
		int Nd_ = 1;
		for (int i = 0; i < varList.size(); ++i) {
			if (settings.isTimeField(i)) {
				continue;
			}

			Variable var = varList.getVar(i);
			if (!accept(var.getRole())) {
				continue;
			}
			
			if (isContOnly && !var.isContinuous()) {
				isContOnly = false;
			}
			
			if (var.isContinuous()) {
				metricFields.add(var.getName());
			} else if(var.isCategorical()) {
				dimFields.add(var.getName());
				Nd_ *= var.getEncoder().getNumOfCategories();
				if (var.isNumeric()) {
					numCatFields.add(var.getName());
				}
			}
		}
		
		if (isContOnly) {
			metaInfo.setColumnBased(true);
			metaInfo.setMetricFields(metricFields);
			metaInfo.setNumCatFields(numCatFields);
		} else {
			metaInfo.setColumnBased(false);
			metaInfo.setNumCatFields(numCatFields);
			metaInfo.setMetricFields(metricFields);
			metaInfo.setDimFields(dimFields);
			messageService.sendWarningMessage(ACMessages.IS_DIM_ENOUGH_UNCERTAIN);
		}
	}
	
	/**
	 * Detect meta information with regular standard time or non-standard time.
	 * 
	 * <p>The detected results will be assigned to "detectedResult";</p>
	 * 
	 * @param detectedResult the detected result from which the GUI fields and its' meta information are derived.
	 * @param sampleProvider time samples provider.
	 * @param varList time samples variable list.
	 */
	private void detectRegStdOrNonStdTime(TIDetectorResult detectedResult, SamplesProvider sampleProvider, VarList varList) {
		TIDMetaInfo metaInfo = detectedResult.getMetaInfo();
		List<TimeSample> samples = sampleProvider.getTimeSamples();
		
		boolean oneValueEachSample = true;
		double maxFreq = 0;
		for (TimeSample sample : samples) {
			// A count of about 1 at every time point means one record per time, so the layout is
			// column-based and numeric categoricals become metrics.
			if (oneValueEachSample && !Power.almostEqual(1.0, sample.getCount(), 16.0)) {
				oneValueEachSample = false;
			}
			
			if (maxFreq < sample.getCount()) {
				maxFreq = sample.getCount();
			}
		}
		
		if (oneValueEachSample) {
			metaInfo.setColumnBased(true);
			List<String> metricFields = new ArrayList<String>();
			List<String> numCatFields = new ArrayList<String>();
			for (int i = 0; i < varList.size(); ++i) {
				if (settings.isTimeField(i)) {
					continue;
				}
				
				Variable var = varList.getVar(i);
				if (!accept(var.getRole())) {
					continue;
				}
				
				if (var.isContinuous()) {
					metricFields.add(var.getName());
				} else if (var.isCategorical() && var.isNumeric()) {
					metricFields.add(var.getName());
					numCatFields.add(var.getName());
				}
			}
			
			metaInfo.setMetricFields(metricFields);
			metaInfo.setNumCatFields(numCatFields);
			return ;
		}
		
		metaInfo.setColumnBased(false);
		List<String> metricFields = new ArrayList<String>();
		List<String> dimFields = new ArrayList<String>();
		List<String> numCatFields = new ArrayList<String>();
		// Nd multiplies category counts of string categoricals only; Nd_ includes numeric ones
		// too.
		int Nd = 1;
		int Nd_ = 1;
		for (int i = 0; i < varList.size(); ++i) {
			if (settings.isTimeField(i)) {
				continue;
			}
			
			Variable var = varList.getVar(i);
			if (!accept(var.getRole())) {
				continue;
			}
			
			if (var.isContinuous()) {
				metricFields.add(var.getName());
			} else if (var.isCategorical()) {
				Nd_ *= var.getEncoder().getNumOfCategories();
				if (var.isString()) {
					dimFields.add(var.getName());
					Nd *= var.getEncoder().getNumOfCategories();
				} else if (var.isNumeric()) {
					numCatFields.add(var.getName());
				}
			}
		}
		
		// If string dims give at least as many combinations as the largest record count at one
		// time, numeric categoricals stay metrics. With string fields of 3 and 4 categories, Nd is
		// 12, so maxFreq 20 moves them into dims.
		if (maxFreq <= Nd) {
			metricFields.addAll(numCatFields);
		} else {
			dimFields.addAll(numCatFields);
		}
		metaInfo.setDimFields(dimFields);
		metaInfo.setMetricFields(metricFields);
		metaInfo.setNumCatFields(numCatFields);
		
		detectCandDimFields(metaInfo, maxFreq, Nd_, varList);
	}
	
	/**
	 * Dims are enough when the largest record count at one time does not exceed the product of all
	 * categorical counts. Otherwise continuous fields with integer storage are listed as candidate
	 * dims.
	 */
	private void detectCandDimFields(TIDMetaInfo metaInfo, double maxFreq, int Nd_, VarList varList) {
		if (maxFreq <= Nd_) {
			metaInfo.setDimEnough(true);
			return ;
		} 
		
		metaInfo.setDimEnough(false);
		if (messageService != null) {
			messageService.sendWarningMessage(ACMessages.NOT_ENOUGH_DIM_FIELDS);
		}
		
		List<String> candDimFields = new ArrayList<String>();
		for(int i = 0; i < varList.size(); ++i) {
			if (settings.isTimeField(i)) {
				continue;
			}
			
			Variable var = varList.getVar(i);
			if (!accept(var.getRole())) {
				continue;
			}
			
			if (var.isContinuous() && var.getStorage() == VariableStorage.Integer) {
				candDimFields.add(var.getName());
			}
		}
		
		if (!candDimFields.isEmpty() && messageService != null) {
			messageService.sendWarningMessage(ACMessages.CANDIDATE_DIM_FIELDS, candDimFields.toString());
		}
		metaInfo.setCandDimFields(candDimFields);
	}
	
	/**
	 * deciding if the variable is in the utilization.
	 * 
	 * @param role the variable role.
	 * @return true if the variable is an input or target role. Otherwise false.
	 */
	private boolean accept(VariableRole role) {
		// Fields in any other role are skipped by every scan here.
		if (role == VariableRole.Input
				|| role == VariableRole.Target) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Suggested order puts string dims first, then numeric categoricals, each by ascending
	 * category count. Numeric categoricals appear only if one was already in the dim list. Every
	 * name must resolve in varList.
	 */
	private void sortDimFields(TIDMetaInfo metaInfo, VarList varList) {
		List<String> sortedDimFields = new ArrayList<String>();
		List<Tuple2<String, Integer>> strDimFields = new ArrayList<Tuple2<String, Integer>>();
		List<Tuple2<String, Integer>> numCatFields = new ArrayList<Tuple2<String, Integer>>();
		
		List<String> dimFields = new ArrayList<String>();
		if (metaInfo.getDimFields() != null) {
			for (String str : metaInfo.getDimFields()) {
				dimFields.add(str);
			}
		}
		
		// Set only when a numeric categorical field was already placed among the dims.
		boolean isNumCatInDim = false;
		if (metaInfo.getNumCatFields() != null) {
			for (String str : metaInfo.getNumCatFields()) {
				if (!dimFields.contains(str)) {
					dimFields.add(str);
				} else {
					if (!isNumCatInDim) {
						isNumCatInDim = true;	
					}
				}
			}
		}
		
		if (dimFields != null) {
			for (int i = 0; i < dimFields.size(); ++i) {
				String dimName = dimFields.get(i);
				Variable var = varList.getVar(dimName);
				if (var.isString()) {
					strDimFields.add(new Tuple2<String, Integer> (var.getName(), var.getEncoder().getNumOfCategories()));
				} else if (var.isNumeric()) {
					numCatFields.add(new Tuple2<String, Integer> (var.getName(), var.getEncoder().getNumOfCategories()));
				}
			}
		}
		
		strDimFields = sort(strDimFields);
		
		for (int i = 0; i < strDimFields.size(); ++i) {
			sortedDimFields.add(strDimFields.get(i).first);
		}
		
		if (isNumCatInDim) {
			numCatFields = sort(numCatFields);
			for(int i = 0; i < numCatFields.size(); ++i) {
				sortedDimFields.add(numCatFields.get(i).first);
			}
		}
		
		metaInfo.setSuggestedDimOrder(sortedDimFields);
	}
	
	/**
	 * Sorts in place by ascending category count and returns the same list. Collections.sort is
	 * stable, so ties keep field order.
	 */
	private List<Tuple2<String, Integer>> sort(List<Tuple2<String, Integer>> fieldCorrStat)  {
		Collections.sort(fieldCorrStat, new Comparator<Tuple2<String, Integer>>() {
			@Override
			public int compare(Tuple2<String, Integer> o1, Tuple2<String, Integer> o2) {
				return Double.compare(o1.second, o2.second);
			}
		});
		
		return fieldCorrStat;
	}
}
