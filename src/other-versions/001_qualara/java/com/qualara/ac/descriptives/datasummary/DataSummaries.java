/*
 * Computes per-field descriptive statistics and time-field detection data in three stages: map,
 * reduce and finalize. Each stage first calls initialize, which parses all settings and the scale
 * and categorical index sets from the Parameters, so that call must come before any other stage
 * method. The mapper builds one MRFieldStatistics per used field index plus time sample and
 * sort-type trackers, feeds every record into them with its frequency weight, and hands its state
 * out through a record channel rather than a result map. The reducer parses those map records,
 * merges them per field index, runs reduce post-processing and UDP algorithms, and emits a
 * DataSummariesRedResult. The finalizer reconciles the variables of all reduce results into one
 * DEVarList and splits their statistics into scale and categorical lists in a
 * DataSummaryRedResult.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.detect.TIDRecordHelper;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorSettings;
import com.qualara.ac.actimeseries.datetime.detect.TimeVarSortType;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.actimeseries.datetime.detect.samples.SampleValue;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.base.UniqueVarNameGenerator;
import com.qualara.ac.descriptives.mapred.MapRecordChannelProducer;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics.StatType;
import com.qualara.ac.descriptives.udp.FieldUDPBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class DataSummaries implements Mapper, Reducer, Finalizer,
		MapRecordChannelProducer {
	/** Logger. */
	private static final Logger log = Logger.getLogger(DataSummaries.class);
	/**
	 * In the mapper this gets one entry per used field index. In the reducer it is created lazily,
	 * and an entry is added the first time a map result carries that index.
	 */
	private Map<Integer, MRFieldStatistics> fieldStatisticsMap = null; // from field index to stats

	/**
	 * Both lists stay null when the settings define no time fields or no standard time indexes, so
	 * every reader checks for null first.
	 */
	private List<MinNSamples> timeMinNSamplesList = null;
	private List<TimeVarSortType> timeVarSortTypeList = null;

	private StatCalcSettings statCalcSettings = null;
	private FieldSettings fieldSettings = null;
	private UDPSettings udpSettings = null;
	private TIDetectorSettings tidSettings = null;

	private DEVarList varList = null;

	/**
	 * An index may sit in both sets; createFieldStatistics then picks StatType.BOTH.
	 */
	private HashSet<Integer> scaIndexSet;
	private HashSet<Integer> catIndexSet;

	/**
	 * This is rebuilt on every mergeMapperResults call and read by getReduceResults.
	 */
	private DataSummariesRedResult redResult;
	/**
	 * This stays null until mergeReducerResults runs.
	 */
	private DataSummaryRedResult finalResult = null;
	/**
	 * This is kept so that mergeReducerResults can re-parse FieldSettings against the merged
	 * variable list.
	 */
	private Parameters parameters;

	@Override
	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {
		// sharedData is not read.
		initialize(parameters, varList);
	}

	@Override
	public void processRecords(RecordIterator recordIterator) {

		// Initialize during map process
		createStatisticsInMapper();
		// Create the record helpers inside the map process
		DERecordHelper deRecordHelper = new DERecordHelper(fieldSettings,
				varList);
		TIDRecordHelper tidRecordHelper = new TIDRecordHelper(tidSettings,
				varList);
		// Each record goes through three steps: time sort types, then time samples, then field
		// statistics. Only the field statistics step runs for every record.
		while (recordIterator.hasNext()) {
			Record record = (Record) recordIterator.next();
			if (log.isDebugEnabled()) {
				String message = "";
				for (int i = 0; i < record.getNumFields(); i++) {
					// The debug line lists each field value followed by a comma, including after
					// the last one.
					message += record.getField(i).getUnderlyingValue() + ",";
				}
				log.debug(message);
			}

			// Process frequency weight
			double frqWgtValue = deRecordHelper.getFrequencyWeight(record);
			if (frqWgtValue < 1.0) {
				// Records with a frequency weight below 1 only reach the
				// field statistics, not the time frame and time samples
			}
			// A weight of 0.5 still updates the field statistics below with weight 0.5 but skips
			// both time steps. A weight of exactly 1.0 takes part in all three steps.
			if (frqWgtValue >= 1.0) {
				// process time frame
				if (timeVarSortTypeList != null) {
					List<Double> timeValues = tidRecordHelper
							.getStdTimeVarValue(record);
					// Value i goes to tracker i. The code relies on the helper returning no more
					// values than there are trackers.
					for (int i = 0; i < timeValues.size(); ++i) {
						double tVal = timeValues.get(i);
						timeVarSortTypeList.get(i).update(tVal, frqWgtValue);
					}
				}

				// process time sample
				if (timeMinNSamplesList != null) {
					List<SampleValue> samples = tidRecordHelper
							.parseSampleValue(record);
					for (int i = 0; i < samples.size(); ++i) {
						timeMinNSamplesList.get(i).update(samples.get(i),
								frqWgtValue);
					}
				}
			}

			// Update the field statistics
			if (fieldStatisticsMap != null) {
				for (Entry<Integer, MRFieldStatistics> entry : fieldStatisticsMap
						.entrySet()) {
					// The map key is the field's index in the record, so the statistic for index 4
					// always reads field 4.
					entry.getValue().update(
							record.getField(entry.getKey()),
							frqWgtValue);
				}
			}
		}

		// Run map part post op after map
		if (fieldStatisticsMap != null) {
			// The post op runs once, after the last record, and before the channel reads the
			// statistics.
			for (Entry<Integer, MRFieldStatistics> entry : fieldStatisticsMap
					.entrySet()) {
				entry.getValue().doMapPostOp();
			}
		}

		log.trace("Process record end");
	}

	private void createTimeSamples() {
		// With zero time fields the list is not assigned and keeps its previous value, which is
		// null on a new instance. Otherwise it gets one MinNSamples per time field, each sized by
		// getNumOfSamples.
		if (tidSettings.getNumOfTimeFields() > 0) {
			timeMinNSamplesList = new ArrayList<MinNSamples>(
					tidSettings.getNumOfTimeFields());
			for (int i = 0; i < tidSettings.getNumOfTimeFields(); ++i) {
				timeMinNSamplesList.add(new MinNSamples(tidSettings
						.getNumOfSamples()));
			}
		}
	}

	private void createTimeSortTypeList() {
		// One TimeVarSortType is created per standard time index, with the same null-when-zero
		// rule as the time samples.
		int stdTimeVarNum = tidSettings.getStdTimeIndexList().size();
		if (stdTimeVarNum > 0) {
			timeVarSortTypeList = new ArrayList<TimeVarSortType>(stdTimeVarNum);
			for (int i = 0; i < stdTimeVarNum; ++i) {
				timeVarSortTypeList.add(new TimeVarSortType());
			}
		}
	}

	private MRFieldStatistics createFieldStatistics(int index) {
		StatType statType = null;
		// Take scale set {1,3} and categorical set {3,4}. Index 3 gets BOTH, 1 gets SCA and 4 gets
		// CAT. An index in neither set, such as 7, throws ACException.
		if (scaIndexSet.contains(index))
			if (catIndexSet.contains(index))
				statType = StatType.BOTH;
			else
				statType = StatType.SCA;
		else if (catIndexSet.contains(index))
			statType = StatType.CAT;
		else
			throw new ACException(ACMessages.INTERNAL_ERROR);
		
		MRFieldStatistics fieldStats = new MRFieldStatistics();
		fieldStats.init(varList.getVar(index),
						statCalcSettings, udpSettings, statType);

		return fieldStats;
	}

	private void createStatisticsInMapper() {
		// Create every stat depending on the parameters
		createTimeSamples();
		createTimeSortTypeList();
		// Every used index must belong to the scale or categorical set, or createFieldStatistics
		// throws. Calling this again replaces the whole map, so earlier statistics are lost.
		List<Integer> usedIndexList = fieldSettings.getUsedFieldIndexList();
		fieldStatisticsMap = new HashMap<Integer, MRFieldStatistics>(
				usedIndexList.size());
		for (Integer index : usedIndexList) {
			fieldStatisticsMap.put(index, createFieldStatistics(index));
		}
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		// Map output leaves through getMapOutRecordChannel, so this keyed form is never supported.
		throw new UnsupportedOperationException();
	}

	/** Implement {@link MapRecordChannelProducer}. */
	@Override
	public RecordChannel getMapOutRecordChannel() {
		// The channel is built from this object after processRecords has filled its statistics.
		return DSMultikeySortHelper.asRecordChannel(this);
	}

	// Methods for reducer

	@Override
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		initialize(parameters, varList);
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		// Each call starts a fresh result, so calling this twice does not add up results across
		// calls.
		redResult = new DataSummariesRedResult();
		DSMapResultParser mapResultParser = new DSMapResultParser(iterator, varList);
		while (mapResultParser.hasNext()) {
			DataSumamriesMapResult mapResult = mapResultParser.next();
			/** Skipped when no time var is defined */
			if (mapResult.getTimeVarSortTypeList() != null) {
				if (timeVarSortTypeList == null) {
					createTimeSortTypeList();
				}

				// The sort-type trackers are merged only when both lists have the same length. A
				// mismatch leaves them unmerged, whereas a mismatch in the sample lists below
				// throws.
				if (timeVarSortTypeList.size() == mapResult
						.getTimeVarSortTypeList().size()) {
					for (int i = 0; i < timeVarSortTypeList.size(); ++i) {
						timeVarSortTypeList.get(i).merge(
								mapResult.getTimeVarSortTypeList().get(i));
					}
				}
			}
			/** Skipped when no sample var is defined */
			if (mapResult.getTimeMinNSamplesList() != null) {
				if (timeMinNSamplesList == null) {
					createTimeSamples();
				}

				if (timeMinNSamplesList.size() == mapResult
						.getTimeMinNSamplesList().size()) {
					for (int i = 0; i < timeMinNSamplesList.size(); ++i) {
						timeMinNSamplesList.get(i).merge(
								mapResult.getTimeMinNSamplesList().get(i));
					}
				} else {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
			}

			if (mapResult.getFieldStatisticsMap() != null) {
				if (fieldStatisticsMap == null)
					fieldStatisticsMap = new HashMap<Integer, MRFieldStatistics>();
				// Merge field statistics
				for (Entry<Integer, MRFieldStatistics> entry : mapResult
						.getFieldStatisticsMap().entrySet()) {
					if (entry != null) {
						// Map results may hold different field subsets. A missing index gets a new
						// statistic typed by this reducer's own index sets and is then merged
						// into.
						MRFieldStatistics stat = fieldStatisticsMap.get(entry
								.getKey());
						if (stat == null) {
							stat = createFieldStatistics(entry.getKey());
							fieldStatisticsMap.put(entry.getKey(), stat);
						}
						stat.merge(entry.getValue());
					}
				}
			}
		}

		// Both time lists are copied only when present, so a reducer with no time data leaves the
		// result's defaults in place.
		if (timeMinNSamplesList != null) {
			redResult.setTimeMinNSamplesList(timeMinNSamplesList);
		}
		if (timeVarSortTypeList != null) {
			redResult.setTimeVarSortTypeList(timeVarSortTypeList);
		}

		// After all field statistics are merged then execute reduce operation
		// Process UDPs here
		FieldUDPBuilder fieldUDPBuilder = new FieldUDPBuilder(udpSettings, new UniqueVarNameGenerator(varList));
		if (fieldStatisticsMap != null) {
			List<FieldStatistics> fieldStatisticsList = new ArrayList<FieldStatistics>(fieldStatisticsMap.size());
			for (Entry<Integer, MRFieldStatistics> entry : fieldStatisticsMap.entrySet()) {
				// The reduce post op must finish before the derived statistics are read. The UDP
				// step may return several FieldStatistics for one field, and all of them are
				// flattened into one list.
				entry.getValue().doReducePostOp();
				FieldStatistics stats = entry.getValue().getDerivedStatistics_2();
				List<FieldStatistics> statList = fieldUDPBuilder.executeUDPAlgorithms(stats);
				fieldStatisticsList.addAll(statList);
			}
			redResult.setFieldStatisticsList(fieldStatisticsList);
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		// The finalizer reads back the object stored under "redResultsKey".
		return DEUtility.createKeyedResult("redResultsKey", redResult);
	}

	@Override
	public void initFinalizer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		initialize(parameters, varList);
	}

	@Override
	public void mergeReducerResults(RecordIterator reducerResults) {
		finalResult = new DataSummaryRedResult();
		List<DataSummariesRedResult> redResultList = new ArrayList<DataSummariesRedResult>();
		// The first pass only reads the results. The time lists keep the last non-null copy seen,
		// overwriting any earlier one.
		while (reducerResults.hasNext()) {
			Record record = reducerResults.next();
			DataSummariesRedResult redResult = (DataSummariesRedResult) DEUtility.readZipObject(DataSummariesRedResult.class,
					record);
			// Reserve one copy of these results
			if(redResult.getTimeMinNSamplesList()!=null)
				finalResult.timeMinNSamplesList = redResult.getTimeMinNSamplesList();
			if(redResult.getTimeVarSortTypeList()!=null)
				finalResult.timeVarSortTypeList = redResult.getTimeVarSortTypeList();
			redResultList.add(redResult);
		}

		// Map every field index in the merged DEVarList to its statistics
		Map<Integer, FieldStatistics> fieldStatMap = new HashMap<Integer, FieldStatistics>();
		for (DataSummariesRedResult redResult : redResultList) {
			if (redResult.getFieldStatisticsList() != null) {
				for (FieldStatistics fieldStat : redResult
						.getFieldStatisticsList()) {
					// Old index in DEVarList is not guaranteed to work on the
					// merged DEVarList though it is unique
					DEVariable var = fieldStat.getVar();
					// Indexes are resolved again by variable name because each reducer numbered
					// derived variables against its own list.
					int index = varList.indexOf(var.getName());
					if (index == -1) {
						// This is only valid for derived fields
						if (!var.isDerivedField())
							throw new ACException(ACMessages.INTERNAL_ERROR);
						// A derived variable that is not yet known is appended only if its
						// reference variable exists. Its reference index is repointed to the
						// merged list first.
						int referIndex = varList.indexOf(var.getReferVarName());
						if (referIndex == -1)
							throw new ACException(ACMessages.INTERNAL_ERROR);
						// Point the derived var to its reference var
						var.setReferVarIndex(referIndex);
						index = varList.addVar(var);
					} else {
						// A known name has its variable entry replaced by the one carried with the
						// statistics.
						varList.setVar(index, var);
					}
					// Each merged index may come from only one reduce result; a second
					// FieldStatistics for the same index throws.
					FieldStatistics prevStat = fieldStatMap.put(index, fieldStat);
					if (prevStat != null) {
						// Two instances with the same index
						throw new ACException(ACMessages.INTERNAL_ERROR);
					}
				} // End traverse all field statistics
			} // End null check for field statistics list
		} // Traverse field stat list in every data summaries red result
		finalResult.newVarList = varList;

		fieldSettings = new FieldSettings();
		// The re-parse runs against the merged list, so the scale and categorical index lists now
		// include any derived variables appended above.
		fieldSettings.parseParameters(parameters, varList, false, true); // no discovery storage type, trust measure
		// Traverse sca var index list, sca var stat list
		finalResult.scaIndexList = fieldSettings.getScaIndexList();
		finalResult.catIndexList = fieldSettings.getCatIndexList();
		int numScaVars = fieldSettings.getNumOfScaVars();
		int numCatVars = fieldSettings.getNumOfCatVars();
		// Ordered by the scale index list
		finalResult.scaCountStatList = new ArrayList<>(numScaVars);
		finalResult.scaUniStatList = new ArrayList<>(numScaVars);
		finalResult.scaOrdStatList = new ArrayList<>(numScaVars);
		// Indexes without statistics are skipped. The output lists line up position for position
		// with scaIndexList only when every scale index has statistics.
		for (Integer index : fieldSettings.getScaIndexList()) {
			FieldStatistics stat = fieldStatMap.get(index);
			if (stat != null) {
				finalResult.scaCountStatList.add(stat.getScaCountStat());
				finalResult.scaUniStatList.add(stat.getScaUniStat());
				finalResult.scaOrdStatList.add(stat.getScaOrdStat());
			}
		}
		// Lists that end up empty or all-null become null.
		finalResult.scaCountStatList = makeNullIfPossible(finalResult.scaCountStatList);
		finalResult.scaUniStatList = makeNullIfPossible(finalResult.scaUniStatList);
		finalResult.scaOrdStatList = makeNullIfPossible(finalResult.scaOrdStatList);
		
		// Traverse cat var index list, cat var stat list
		finalResult.catCountStatList = new ArrayList<>(numCatVars);
		finalResult.catUniStatList = new ArrayList<>(numCatVars);
		for (Integer index : fieldSettings.getCatIndexList()) {
			FieldStatistics stat = fieldStatMap.get(index);
			if (stat != null) {
				finalResult.catCountStatList.add(stat.getCatCountStat());
				finalResult.catUniStatList.add(stat.getCatUniStat());
			}
		}
		finalResult.catCountStatList = makeNullIfPossible(finalResult.catCountStatList);
		finalResult.catUniStatList = makeNullIfPossible(finalResult.catUniStatList);
	}
	
	/**
	 * Returns null if the list is empty or holds only null elements,
	 * otherwise the list itself.
	 */
	private <T> List<T> makeNullIfPossible(List<T> list)
	{
		List<T> result = list;
		// Examples: [] gives null, [null, null] gives null, and [null, x] returns the same list
		// unchanged.
		boolean allNull = true;
		for(T t:list)
		{
			if(t!=null)
			{
				allNull = false;
				break;
			}
		}
		if(allNull)
			result = null;
		return result;
	}

	@Override
	public ACSerializable getFinalizerResult() {
		// This is null until mergeReducerResults has run.
		return finalResult;
	}

	public List<MinNSamples> getTimeMinNSamplesList() {
		// The getters return the live fields, not copies, so callers see and can change the same
		// lists and map.
		return timeMinNSamplesList;
	}

	public List<TimeVarSortType> getTimeVarSortTypeList() {
		return timeVarSortTypeList;
	}

	public Map<Integer, MRFieldStatistics> getFieldStatisticsMap() {
		return fieldStatisticsMap;
	}

	public DEVarList getVarList() {
		return varList;
	}

	private void initialize(Parameters parameters, VarList inVarList) {
		this.parameters = parameters;
		// The input list is wrapped in a DEVarList. TIDetectorSettings below still parses against
		// the raw inVarList.
		varList = new DEVarList(inVarList);
		statCalcSettings = new StatCalcSettings();
		statCalcSettings.parseParameters(parameters);

		// UDP settings must be parsed before field settings, because the field-settings parse
		// takes its discovery-storage flag and trust-measure flag.
		udpSettings = new UDPSettings();
		udpSettings.parseParameters(parameters);

		fieldSettings = new FieldSettings();
		fieldSettings.parseParameters(parameters, varList, udpSettings.isDiscoveryStorageType(), udpSettings.isTrustMeasure());
		

		tidSettings = new TIDetectorSettings();
		tidSettings.parseParameters(parameters, inVarList);

		// The sets are built last, from the field settings just parsed, for quick lookups in
		// createFieldStatistics.
		scaIndexSet = new HashSet<Integer>(fieldSettings.getScaIndexList());
		catIndexSet = new HashSet<Integer>(fieldSettings.getCatIndexList());
	}
}
