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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbstractTimeIntervalDetector implements TimeIntervalDetector
{

	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}


	protected ACMessageService messageService = new ACMessageService(null);
	protected final TimeFuns timeFuns = new TimeFuns();
	protected TIDetectorSettings settings;

	public AbstractTimeIntervalDetector(TIDetectorSettings settings){
		this.settings = settings;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}

	public TIDetectorResult detect(SamplesProvider samples, VarList varList) {
		return null;
	}

	/**
	 * Counts are kept, but the gap search only reads whether a key is present.
	 */
	private void constructCounterMap(Integer value, Map<Integer, Long> map){
		if(map.containsKey(value)) {
			map.put(value, (map.get(value) + 1));
		} else {
			map.put(value, 1l);
		}
	}

	/**
	 * Prepends back to front so the trailing run keeps its order ahead of the first run, e.g.
	 * [18..23] followed by [0..7]. Requires seqsCollection to already hold a run, which is the
	 * case whenever startValue was absent.
	 */
	private void updateTheFirstSequence( final ArrayList<Integer> seqList, final ArrayList<ArrayList<Integer>> seqsCollection){
		for (int index = seqList.size() - 1; index >=0 ; index--)
			seqsCollection.get(0).add(0, seqList.get(index));
	}

	private void iterateSequence(Integer value, final ArrayList<Integer> seqList, 
			final ArrayList<ArrayList<Integer>> seqsCollection, final Map<Integer, Long> counterMap, 
			Integer startValue, Integer terminalValue) {
				// A gap that reaches terminalValue while startValue is also absent wraps around
				// the cycle, so it is joined onto the front of the first run instead of being
				// stored on its own. Example: days 1..7 with only 2..6 observed give runs [1] and
				// [7], which become the single run [7, 1].
				if (value == terminalValue) {
					if (!counterMap.containsKey(startValue)){
						updateTheFirstSequence(seqList, seqsCollection);
						return;
					} else {
						if (seqList != null && seqList.size() > 0) seqsCollection.add(seqList);
					}
	
				} else
					constructIndexSequenc(value + 1, seqList, seqsCollection, counterMap, startValue, terminalValue);
	
	}

	/**
	 * Walks slot values from value up to terminalValue and collects each run of values absent from
	 * counterMap into seqsCollection. Each run is a gap in the observed days or hours, and a
	 * present value closes the current run. Recursion depth is at most the size of the range, 7 or
	 * 24.
	 */
	private void constructIndexSequenc(Integer value, 
			ArrayList<Integer> seqList, final ArrayList<ArrayList<Integer>> seqsCollection,
			final Map<Integer, Long> counterMap, Integer startValue, Integer terminalValue){
				if (!counterMap.containsKey(value)) {
	
					if(seqList != null) {
						seqList.add(value);
						iterateSequence(value, seqList, seqsCollection, counterMap, startValue, terminalValue);
					} else {
						ArrayList<Integer> seq = new ArrayList<Integer>();
						seq.add(value);
						iterateSequence(value, seq, seqsCollection, counterMap, startValue, terminalValue);
					}
				} else {
					if (seqList != null && seqList.size() > 0) seqsCollection.add(seqList);
					if (value == terminalValue) return;
					constructIndexSequenc(value + 1, null, seqsCollection, counterMap, startValue, terminalValue);
				}
	}

	private void constructDayOfWeekSequence(final Integer day, final ArrayList<Integer> seqList, 
			final Map<Integer, Long> dayOfWeekCounter, final ArrayList<ArrayList<Integer>> seqsCollection){
		Integer value = day;
		constructIndexSequenc(value, seqList, seqsCollection, dayOfWeekCounter, 1, 7);
	}

	private void constructHourOfDaySequence(final Integer hour, final ArrayList<Integer> seqList, 
			final Map<Integer, Long> hourOfDayCounter, 
			final ArrayList<ArrayList<Integer>> seqsCollection, Integer iTerminal){
		Integer value = hour;
		constructIndexSequenc(value, seqList, seqsCollection, hourOfDayCounter, 0, iTerminal);
	}

	/**
	 * For num of days within a week
	 * @param samples
	 * @return
	 */
	protected final Tuple2<Integer, DayOfWeek> getNumOfDaysAndStartDayOfWeek(double[] samples){
		// First check if the samples are within one week 
		if( isWithinSameWeek(samples[0], samples[samples.length - 1]) )
			return new Tuple2<Integer, DayOfWeek>(7, DayOfWeek.SUNDAY);

		Map<Integer, Long> dayOfWeekCounter = new HashMap<Integer, Long>();

		// A temporary structure is used to store the periodic pattern of the time samples
		ArrayList<ArrayList<Integer>> daySequenceList = new ArrayList<ArrayList<Integer>>();

		// Count the dayOfWeek number
		for (double time : samples) { 
			timeFuns.setTime(time);
			constructCounterMap(timeFuns.getDayOfWeek(), dayOfWeekCounter);
		}

		Integer day = 1, index = 1;
		constructDayOfWeekSequence(day, null, dayOfWeekCounter, daySequenceList);
		// No gap means every day occurs, so the full week from Sunday is returned.
		if (daySequenceList.size() == 0)
			return new Tuple2<Integer, DayOfWeek>(7, DayOfWeek.SUNDAY);

		int seqLength = daySequenceList.get(0).size();
		int maxSeqLenIndex = 0;

		for (index = 1; index < daySequenceList.size(); index++) {
			if (daySequenceList.get(index).size() > seqLength){
				seqLength = daySequenceList.get(index).size();
				maxSeqLenIndex = index;
			}
		}

		ArrayList<Integer> finalSequence = daySequenceList.get(maxSeqLenIndex);

		// Get the nd and dayStart
		int seqSize = finalSequence.size();
		int nd = 7;  // Number of days within a week
		int wStart = 1; // Starting day of week

		// The longest gap is taken as the off period, and the days after it form the week. A
		// non-wrapping gap [a..b] leaves 6 - b + a days, e.g. gap [1] gives 6. A wrapping gap
		// [a..7, 1..b] leaves a - b - 1, e.g. [7, 1] gives 5.
		if (finalSequence.get(seqSize - 1) >= finalSequence.get(0) )
			nd = (6 - finalSequence.get(seqSize - 1)) + finalSequence.get(0);
		else
			nd = (finalSequence.get(0)) - finalSequence.get(seqSize - 1) - 1 ;

		// The day after the gap starts the week. The modulo maps a gap ending on 7 back to 1, and
		// gap [7, 1] gives 2.
		wStart = (finalSequence.get(seqSize - 1) + 1) % 7;
		if (wStart == 0) wStart = 7;

		// Send out some warning message when the dayOfWeek is not regular
		if( daySequenceList.size() > 1)
			this.messageService.sendWarningMessage(ACMessages.TSDP_NOT_ACCURATE_PARAMETERS, new Object[]{});

		return new Tuple2<Integer, DayOfWeek>(nd, DayOfWeek.fromValue(wStart));
	}

	/**
	 * Compares week-of-year numbers, and requires the ends to lie in the same or adjacent months
	 * so that a span of a year or more is not taken as one week; the caller passes the first and
	 * last samples as the ends of the span.
	 */
	private boolean isWithinSameWeek(double start, double end){
		timeFuns.setTime(start);
		int week1 = timeFuns.getWeekOfYear();
		int year1 = timeFuns.getYear();
		int month1 = timeFuns.getMonth();
		timeFuns.setTime(end);
		int week2 = timeFuns.getWeekOfYear();
		int year2 = timeFuns.getYear();
		int month2 = timeFuns.getMonth();
		boolean closeMonths = (year1 == year2 && month2 - month1 >= 0 && month2 - month1 <= 1)
				|| (year2 == year1 + 1 && month1 - month2 == 11);
		return week1 == week2 && closeMonths;
	}

	/**
	 * For number of hours within a day and the starting hour of the day
	 * 
	 * @param samples: datetime
	 * @param isHour: true if the time interval is hour
	 * 
	 * @return
	 */
	protected final Tuple2<Integer, Integer> getNumOfHoursAndStartHourOfDay(double[] samples, boolean isHour, int hIncrement){
		// For hour of day
		// Count the hourOfDay number
		Map<Integer, Long> hourOfDayCounter = new HashMap<Integer, Long>();

		// A temporary structure is used to store the periodic pattern of the time samples
		ArrayList<ArrayList<Integer>> hourSequenceList = new ArrayList<ArrayList<Integer>>();
		for (double time : samples) { 
			timeFuns.setTime(time);
			constructCounterMap(timeFuns.getHourOfDay(), hourOfDayCounter);
		}

		// min and max hour, range is [minHour, maxHour]
		Integer minHour = 0, maxHour = 23, tIndex;
		// Only hourly data is placed on a grid of hIncrement steps; other intervals use every
		// clock hour 0..23.
		if(isHour) {
			minHour = getMinHour(hourOfDayCounter, hIncrement);
			maxHour = getMaxHour(minHour, hIncrement);
		}
		else {
			hIncrement = 1;
		}
		// nTOT is the number of hour slots within [minHour, maxHour]
		Integer nTOT = ((maxHour - minHour )/hIncrement) + 1; 
		// First check if the samples are within one day 
		if( isWithinSameDay(samples[0], samples[samples.length - 1]) ) {
			return new Tuple2<Integer, Integer>(nTOT, minHour);
		}
		Map<Integer, Long> hourOfDayCounter2 = null;
		// Re-keys counts from clock hour to slot index (hour - minHour) / hIncrement, so the gap
		// search runs over 0..nTOT-1. Hours that fall off the grid are dropped.
		if(isHour) 
		{
			hourOfDayCounter2 = new HashMap<Integer, Long>();
			tIndex = 0;
			while (tIndex < nTOT) {
				if(hourOfDayCounter.containsKey(minHour + tIndex*hIncrement)) {
					hourOfDayCounter2.put(tIndex, hourOfDayCounter.get(minHour + tIndex*hIncrement));
				}
				tIndex++;
			}
		} else {
			hourOfDayCounter2 = hourOfDayCounter;
		}
		Integer hour = 0, index = 0;
		constructHourOfDaySequence(hour, null, hourOfDayCounter2, hourSequenceList, nTOT - 1);
		// No gap means every slot occurs, so the whole grid from minHour is returned.
		if (hourSequenceList.size() == 0)
			return new Tuple2<Integer, Integer>(nTOT, minHour);
		int seqLength = hourSequenceList.get(0).size();
		int maxSeqLenIndex = 0;
		for (index = 1; index < hourSequenceList.size(); index++) {
			if (hourSequenceList.get(index).size() > seqLength){
				seqLength = hourSequenceList.get(index).size();
				maxSeqLenIndex = index;
			}
		}

		ArrayList<Integer> finalSequence = hourSequenceList.get(maxSeqLenIndex);

		// Nominal method of time interval
		int seqSize = finalSequence.size();
		int nh = nTOT;  // Number of hours within a day
		int hStart = minHour; // Starting hour of day  
		// Same arithmetic as the day version, over nTOT slots. Example: hourly data observed at
		// 8..17 gives gaps [0..7] and [18..23]. These merge to [18..23, 0..7], so nh = 18 - 7 - 1
		// = 10 and hStart = 8.
		if (finalSequence.get(seqSize - 1) >= finalSequence.get(0) )
			nh = nTOT - 1 - finalSequence.get(seqSize - 1) + finalSequence.get(0);
		else
			nh = (finalSequence.get(0)) - finalSequence.get(seqSize - 1) - 1 ;

		// This is a slot index, not an hour. A gap ending on the last slot wraps back to slot 0,
		// and the index is then scaled back onto the hour grid.
		int iStart = (finalSequence.get(seqSize - 1) + 1 ) % nTOT;
		hStart = minHour + iStart*hIncrement;

		// Send out some warning message when the setting is not regular
		if( hourSequenceList.size() > 1)
			this.messageService.sendWarningMessage(ACMessages.TSDP_NOT_ACCURATE_PARAMETERS, new Object[]{});

		return new Tuple2<Integer, Integer>(nh, hStart);
	}

	private boolean isWithinSameDay(double startTime, double endTime){
		timeFuns.setTime(startTime);
		int startYear = timeFuns.getYear();
		int startMonth = timeFuns.getMonth();
		int startDay = timeFuns.getDayOfMonth();		
		timeFuns.setTime(endTime);
		int endYear = timeFuns.getYear();
		int endMonth = timeFuns.getMonth();
		int endDay = timeFuns.getDayOfMonth();
		return ( (startYear == endYear) && (startMonth == endMonth) && (startDay == endDay));
	}

	/**
	 * Steps up by hIncrement from minHour to the last slot that still fits in the day. Example:
	 * minHour 1 with increment 3 gives 22, so nTOT = (22 - 1) / 3 + 1 = 8.
	 */
	private Integer getMaxHour(Integer minHour, int hIncrement){
		Integer maxHour;
		for (maxHour = minHour; maxHour < 24 - hIncrement; maxHour++, maxHour+=hIncrement - 1);
			return maxHour;
	}

	private Integer getMinHour(Map<Integer, Long> hourOfDayCounter, int hIncrement){
		Set<Integer> keys = hourOfDayCounter.keySet();
		Integer minHour = -1;
		for (Integer item : keys) {
			if(minHour == -1 || minHour > item)
				minHour = item;
		}
		// Steps down by hIncrement while possible, leaving the earliest hour of the day on the
		// same grid as the smallest observed hour. Example: smallest 7 with increment 3 gives 1.
		// With no keys, minHour stays -1.
		for (; minHour >= hIncrement; minHour--, minHour-=(hIncrement-1));

		return minHour;
	}


	/**
	 * Detect the meta info (column based or not, metric and dim fields) of the time series
	 * and sort the dim fields.
	 * 
	 * @param detectedResult
	 * @param sampleProvider
	 * @param varList
	 */
	protected final void detectMetaInfo(TIDetectorResult detectedResult, SamplesProvider sampleProvider, VarList varList){
		if(varList == null || detectedResult == null || sampleProvider == null)
			return;

		TIDMetaInfo metaInfo = new TIDMetaInfo();
		// Attached before branching because both detectors read it back through getMetaInfo.
		detectedResult.setMetaInfo(metaInfo);
		// Non-standard time types take the count-based path whether regular or not.
		if (TIDType.isNonStdTime(sampleProvider.getDateTimeType()))
			detectRegStdOrNonStdTime(detectedResult, sampleProvider, varList);
		else {
			if(detectedResult.isRegular()) {				
				detectRegStdOrNonStdTime(detectedResult, sampleProvider, varList);
			} else { // Irregular standard time
				detectIrregStdTime(detectedResult, sampleProvider, varList);
			}
		}

		// Sort the dim fields
		sortDimFields(metaInfo, varList); 
	}

	private void detectIrregStdTime(TIDetectorResult detectedResult, SamplesProvider sampleProvider, VarList varList) {
		TIDMetaInfo metaInfo = detectedResult.getMetaInfo();
		List<String> metricFields = new ArrayList<String>(), dimFields = new ArrayList<String>(), numCatFields = new ArrayList<String>();
		boolean isContOnly = true;
		int Nd_ = 1; // The number of all categories in the dim fields, irrespect of its storage

		// First, go through all the fields
		for(int i = 0; i < varList.size(); i++) {
			if(!settings.isTimeField(i)) {
				// Only input and target fields are considered
				Variable var = varList.getVar(i);
				if(!accept(var.getRole())) 	continue;
				// This path does not test per-timestamp counts. The layout is column based only
				// when every accepted field is continuous; otherwise every categorical field
				// becomes a dim.
				if(isContOnly && !var.isContinuous() ) isContOnly = false;
				if(var.isContinuous()) 
					metricFields.add(var.getName());
				else if(var.isCategorical()) {
					dimFields.add(var.getName());
					Nd_ *= var.getEncoder().getNumOfCategories();
					if(var.isNumeric()) numCatFields.add(var.getName());
				}
			}
		}

		if(isContOnly) {
			metaInfo.setColumnBased(true);
			metaInfo.setMetricFields(metricFields);
			metaInfo.setNumCatFields(numCatFields);
		} else {
			metaInfo.setColumnBased(false);
			metaInfo.setNumCatFields(numCatFields);
			metaInfo.setMetricFields(metricFields);
			metaInfo.setDimFields(dimFields);
			
			messageService.sendWarningMessage(ACMessages.IS_DIM_ENOUGH_UNCERTAIN, new Object[] { });
		}
	}

	private void detectRegStdOrNonStdTime(TIDetectorResult detectedResult, SamplesProvider sampleProvider, VarList varList) {
		TIDMetaInfo metaInfo = detectedResult.getMetaInfo();

		// Check the array structure, if each timeStamp comes with all - the fields, then 
		// it is column based, 
		// otherwise the structure is mixed
		List<TimeSample> samples = sampleProvider.getTimeSamples();

		// First, check the array structure
		boolean oneValueEachSample = true; double maxFreq = 0;
		for (TimeSample sample : samples) {
			if(oneValueEachSample) {
				// Any timestamp carrying other than one record, within the tolerance passed to
				// almostEqual, makes the layout mixed rather than column based.
				if(!Power.almostEqual(1d, sample.getCount(), 16d)) {
					oneValueEachSample = false;							
				}
			}

			if(maxFreq < sample.getCount())
				maxFreq = sample.getCount();
		}

		// One record per timestamp means each metric sits in its own column. Numeric categoricals
		// are therefore treated as metrics, and no dim fields are set.
		if(oneValueEachSample) {
			// Column based time series
			metaInfo.setColumnBased(true);
			List<String> metricFields = new ArrayList<String>(), numCatFields = new ArrayList<String>();
			for(int i = 0; i < varList.size(); i++) {
				if(!settings.isTimeField(i)) {
					// Only input and target fields are considered
					Variable var = varList.getVar(i);
					if(!accept(var.getRole())) 	continue;
					if(var.isContinuous()) {
						metricFields.add(var.getName());
					} else if(var.isCategorical() && var.isNumeric()) {
						metricFields.add(var.getName());
						numCatFields.add(var.getName());
					} 
				}
			}
			
			metaInfo.setMetricFields(metricFields);
			metaInfo.setNumCatFields(numCatFields);
		} else {			
			metaInfo.setColumnBased(false);
			// First, go through all the fields
			List<String> metricFields = new ArrayList<String>(), dimFields = new ArrayList<String>(), numCatFields = new ArrayList<String>();
			int Nd = 1;
			int Nd_ = 1; // The number of all categories in the dim fields, irrespect of its storage

			for(int i = 0; i < varList.size(); i++) {
				if(!settings.isTimeField(i)) {
					// Only input and target fields are considered
					Variable var = varList.getVar(i);
					if(!accept(var.getRole())) 	continue;
					if(var.isContinuous()) {
						metricFields.add(var.getName());
					} else if(var.isCategorical()) {
						Nd_ *= var.getEncoder().getNumOfCategories();
						if(var.isString()) { // isStrField
							dimFields.add(var.getName());
							Nd *= var.getEncoder().getNumOfCategories();
						}else if(var.isNumeric()){
							numCatFields.add(var.getName());
						}
					} 
				}
			}

			// Nd is the number of combinations the string dims can form. If no timestamp has more
			// records than that, the string dims alone can tell records apart, and numeric
			// categoricals stay metrics. Otherwise they are needed as dims.
			if(maxFreq <= Nd ) 
				metricFields.addAll(numCatFields);
			else
				dimFields.addAll(numCatFields);
			
			metaInfo.setDimFields(dimFields);
			metaInfo.setMetricFields(metricFields);
			metaInfo.setNumCatFields(numCatFields);
			
			detectCandDimFields(metaInfo, maxFreq, Nd_, varList);
		} 
	}

	private void detectCandDimFields(TIDMetaInfo metaInfo, double maxFreq, int Nd_, VarList varList) {
		// Nd_ counts numeric categoricals too, so this asks whether all categorical fields
		// together can tell apart the records sharing the busiest timestamp. When they cannot,
		// continuous fields with integer storage are reported as possible dims.
		if(maxFreq <= Nd_ ) {
			metaInfo.setDimEnough(true);
		}
		else { // Pick out the discrete but defined as continuous variables
			metaInfo.setDimEnough(false);

			if(this.messageService != null){
				this.messageService.sendWarningMessage(ACMessages.NOT_ENOUGH_DIM_FIELDS, new Object[] {  });
			}

			List<String> candDimFields = new ArrayList<String>();
			for(int i = 0; i < varList.size(); i++) {
				if(!settings.isTimeField(i)) {
					// Only input and target fields are considered
					Variable var = varList.getVar(i);
					if(!accept(var.getRole())) 	continue;
					if(var.isContinuous() && var.getStorage() == VariableStorage.Integer) {
						candDimFields.add(var.getName());
					} 
				}
			}

			if(!candDimFields.isEmpty() && this.messageService != null)
				this.messageService.sendWarningMessage(ACMessages.CANDIDATE_DIM_FIELDS, new Object[] { candDimFields.toString() });

			metaInfo.setCandDimFields(candDimFields);
		}
	}

	private boolean accept(VariableRole role){
		return (role == VariableRole.Input || role == VariableRole.Target);
	}

	/*
	 * String dim fields come first, then numeric categorical fields, each ordered
	 * by ascending number of categories.
	 */
	private void sortDimFields(TIDMetaInfo metaInfo, VarList varList) {
		List<String> sortedDimFields = new ArrayList<String>();

		// Construct the sortedDimFields
		List<Tuple2<String, Integer>> strDimFields = new ArrayList<Tuple2<String, Integer>>();
		List<Tuple2<String, Integer>> numCatFields = new ArrayList<Tuple2<String, Integer>>();
		List<String> dimFields = new ArrayList<String>();
		// Numeric categoricals join the ordering even when they are not dims, with duplicates
		// removed. Fields that are neither string nor numeric are left out.
		if(metaInfo.getDimFields() != null ) for(String field : metaInfo.getDimFields()) dimFields.add(field);
		if(metaInfo.getNumCatFields() != null) 
			for(String field : metaInfo.getNumCatFields()) if(!dimFields.contains(field)) dimFields.add(field);

		if(dimFields != null) {
			for(int i = 0; i < dimFields.size(); i++) {
				String dimName = dimFields.get(i);
				Variable var = varList.getVar(dimName);
				if(var.isString())
					strDimFields.add(new Tuple2<String, Integer>(var.getName(), 
							var.getEncoder().getNumOfCategories()));
				else if(var.isNumeric())
					numCatFields.add(new Tuple2<String, Integer>(var.getName(), 
							var.getEncoder().getNumOfCategories()));
			}
		}

		// Sort
		sort(strDimFields);
		sort(numCatFields);

		// Put them into a list
		for(int i = 0; i < strDimFields.size(); i++)
			sortedDimFields.add(strDimFields.get(i).first);
		for(int i = 0; i < numCatFields.size(); i++)
			sortedDimFields.add(numCatFields.get(i).first);

		metaInfo.setSuggestedDimOrder(sortedDimFields);
	}

	/**
	 * Sort the tuple list, ascending sorting
	 * 
	 * @param fieldCorrStat
	 * @return
	 */
	private List<Tuple2<String, Integer>> sort(List<Tuple2<String, Integer>> fieldCorrStat) {				
		// Collections.sort is stable, so fields with the same category count keep their incoming
		// order.
		Collections.sort(fieldCorrStat, new Comparator<Tuple2<String, Integer>>() {
			public int compare(Tuple2<String, Integer> o1, Tuple2<String, Integer> o2) 
			{
				return Double.compare(o1.second, o2.second);
			}
		});
		return fieldCorrStat;
	}
}
