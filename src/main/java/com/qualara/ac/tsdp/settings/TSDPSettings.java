/*
 * Turns the parameters of a time-series preparation job into validated settings. Field names are
 * resolved to indexes in a VarList, input and output date/time convertor settings are built from
 * the interval parameters, and per-metric grouping, aggregation and distribution choices and
 * series filters are stored under encoded metric positions. Calls must run in order:
 * parseAndValidateParams fills the settings, and only then can createDateTimeConvertors turn the
 * observed start and end times into the input and output convertors, applying the value-selection
 * strategy and point-count limits. Both stages reject invalid input by throwing ACException with a
 * message key, and both share the validInOutIntervals helper that isDistribution and isAggregation
 * read.
 */
package com.qualara.ac.tsdp.settings;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings.Builder;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorProxy;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.PeriodCalculateRule;
import com.qualara.ac.actimeseries.datetime.TimeFuns;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.aggregation.AggregationType;
import com.qualara.ac.tsdp.base.SeriesFilterData;
import com.qualara.ac.tsdp.base.TSDPMessageService;
import com.qualara.ac.tsdp.base.TSDPParamParser;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.distribution.DistributionMethod;
import com.qualara.ac.tsdp.distribution.DistributionType;
import com.qualara.ac.tsdp.group.GroupFunType;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.ac.tsdp.manipulation.ManipFunType;
import com.qualara.ac.tsdp.missimputing.MissImputingType;
import com.qualara.ac.tsdp.transposition.DataValueEncoder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TSDPSettings {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    /**
     * Each instance holds its own, and each parseConvertorSettings call replaces it.
     * isDistribution and isAggregation read it, so they need a prior parse.
     */
    private ValidInputOutputIntervals validInOutIntervals = null;
    
	/**
	 * Parsed from the "mrJobType" string by Enum.valueOf, so an unknown name fails with
	 * IllegalArgumentException rather than ACException.
	 */
	protected MRJobType mrJobType = null;

	/**
	 * The parser's lists replace these, after null and empty entries are removed in place.
	 */
	protected List<String> dimFieldNameList = new ArrayList<String>();
	protected List<String> metricFieldNameList = new ArrayList<String>();
	protected String dateTimeFieldName = null;

	/**
	 * VarList positions. Filter parsing finds a dimension's position in dimFieldNameList and reads
	 * the same position here, so the two lists are used in parallel.
	 */
	protected List<Integer> dimFieldIndexList = new ArrayList<Integer>();
	protected List<Integer> metricFieldIndexList = new ArrayList<Integer>();
	/**
	 * Only the standard-interval branch of parseFieldSettings sets this, so it stays -1 for
	 * non-standard (cyclic) input intervals.
	 */
	protected int dateTimeFieldIndex = -1;
	
    /**
     * Filled only for non-standard input intervals, and each name must resolve to a numeric
     * variable.
     */
    protected List<String> cycNameList = new ArrayList<String>();
	//convert string to its index
	protected List<Integer> cycIndexList = new ArrayList<Integer>();

	//These variables are used for nonstandard cyclic datetime
	protected List<Integer> cycPeriodList = new ArrayList<Integer>();
	protected List<Integer> cycOffsetList = new ArrayList<Integer>();

	//attr1: db  distribution capacity
	protected int numOfRecordsPerEmit = 1024; //Note:amplifier of mapper
	//attr2:db mapper機制. 
	protected int numSeriesPerReducer = 1000;
	
	//user may specify this parameter,default:1
	protected double mapperGroupRatio = 1.0;
	
	//number of series in mapper cache, default:1000
	protected int mapperCacheSize = 1000;
	
	//number of time points that a data block should contain, default: 20
	protected int numOfValuesPerTimeInOneBlock = 20;

	//convertor part
	protected ConvertorSettings inputConvertorSettings;
	/**
	 * Null until createDateTimeConvertors runs; every createConvertors call replaces it.
	 */
	protected DateTimeConvertor inputConvertor;
	
	protected ConvertorSettings outputConvertorSettings;
	/**
	 * Built after the input convertor, from times derived from it, and rejected when its point
	 * count exceeds outputTimePointsLimit.
	 */
	protected DateTimeConvertor outputConvertor;
	
	//attr3: aggregation
    protected Map<DataVal, AggregationType> metricAggreTypeMap = new HashMap<DataVal, AggregationType>();  //<metric , aggreationType, >
	/**
	 * Read from the parameter named "oneDayForHoursCrossDay".
	 */
	protected boolean oneDayForCrossHours = false;  //default: false

	//attr4: grouping
	protected Map<DataVal, GroupFunType> metricGroupTypeMap = new HashMap<DataVal, GroupFunType>(); //<metric , groupType, >
    /**
     * Holds IntVal(i) for the metric at position i, so metrics ["sales", "cost"] give [0, 1].
     * These codes are the keys of the per-metric type maps and the values of metric filters.
     */
    protected List<DataVal> encMetricNameList;

    //attr5: ditribution
	protected DistributionMethod distributionMethod;
	/**
	 * A metric with no tuple has no entry here or in the aggregation map. Only group types get a
	 * fallback, in getGroupFunType.
	 */
	protected Map<DataVal, DistributionType> metricDistTypeMap = new HashMap<DataVal, DistributionType>()  ;  //<metric , distriType, >

	//9、attr6:  Factor for Distribution
	protected int maxFactorForDistribution;
	
	//attr7: Imputing
	protected MissImputingType missingImputType;
	/**
	 * Read from "kMeanParam" and "kMedianParam" with no range check in this class.
	 */
	protected int kMeanParam;
	protected int kMedianParam;
    
	//attr8: missingValueHandlingThreshold
	//default: 0.5
	protected double missingValueHandlingThreshold = 0.5;
	
	//attr9: strOfConstValueHandlingThreshold
	//default: 0.05
	protected double constValueHandlingThreshold = 0.05;
	
	//attr10: exportQuality
	protected boolean exportSeriesQuality = false;  //default: false
	
	//attr11: manipulation
	protected ManipFunType manipulationType;
	protected int differenceOfOrderM;
	protected int lagFunctionOfOrderM;
	protected int leadFunctionOfOrderM;
    
    //whether the series IDs (dimension values) are encoded
    protected boolean encodeSeriesID = true;
    
	//attr13: seriesfilter
	protected List<Map<Integer, Set<DataVal>>> filterDataList;
	
	//values selection table
	protected ValuesSelectSettings valuesSelectSettings = new ValuesSelectSettings();
	
	//true when no input time interval is specified
	protected boolean isTransactional = false;
	
    //collect distinct values from input stream. 
    protected List<Integer> dimIndexNeedToCollect = new ArrayList<Integer>();
    
    //max number of distinct values for each dimension.
    protected int maxNOfDistinctValues = 10000;
    
    //collect data values of each categorical dimension field.
    protected boolean collectValsForDim = false;
    
    //number of points kept for transposing
    protected int outputTimePointsLimit = 10000;

    /**
     * Read from the "period" parameter and only handed out by getPeriodSpecified.
     */
    protected int periodSpecified = 0;
    
    /**
     * Set by parseFilterDataList when a dimension filter value cannot be checked because the
     * dimension has no predefined categories.
     */
    protected boolean isNeedRecheck = false;
    
	/**
	 * When an input container is given, its TSDP output JSON supplies a "settings" object, which
	 * the TSDPParamParser receives together with params. With no container, or no JSON, the parser
	 * gets null settings. Performance tuning runs last because it reads the metric count and block
	 * size that parsing sets.
	 */
	public void parseAndValidateParams(Parameters params, VarList varList,
            ContainerChannel inputContainer) {
	    TSDPParamParser parser = null;
        JSONObject settingObject = null;

        if (inputContainer != null) {
            JSONObject jObject = TSDPUtils.createTSDPOutput(inputContainer);
            if (jObject != null) {
                settingObject = (JSONObject) jObject.get("settings");
            }
        }
        
        parser = new TSDPParamParser(params, settingObject);
		parseAndValidateParams(parser, varList);
		// With "autoAdjustPerformance" true, numOfRecordsPerEmit and mapperCacheSize are scaled
		// down by the metric count.
		if (parser.getBool("autoAdjustPerformance")) {
        	adjustPerformanceParams();
		}
	}
	
	/**
	 * Convertor settings come first because field parsing reads their time intervals and cyclic
	 * ranges, and values selection receives the input settings. Field parsing comes before
	 * algorithm and filter parsing because those look names up in the lists it fills and use
	 * encMetricNameList.
	 */
	private void parseAndValidateParams(TSDPParamParser parser, VarList varList) {
		parseConvertorSettings(parser, varList);
		parseFieldSettings(parser, varList);
		// Values selection gets the input settings before it parses its own parameters.
		valuesSelectSettings.setConvertorSettings(inputConvertorSettings);
		valuesSelectSettings.parseParameters(parser);
		parseAlgorithmSettings(parser);
		parseFilterDataList(parser, varList);
	}
	
	/**
	 * Resolves dimension, metric, and date/time or cyclic fields against varList and checks each
	 * variable's type. An unknown name fails in getFieldIndex with METADATA_VAR_IS_MISSING.
	 */
	private void parseFieldSettings(TSDPParamParser parser, VarList varList) {
		// parsing Series settings
	    
	    // parse the encode option;
		encodeSeriesID = parser.getBool("encodeSeriesID");
		
		//parse the maximum of distinct values per dimension
		maxNOfDistinctValues = parser.getInt("maxNOfDistinctValues");
		
		// Decides below whether a categorical dimension with no predefined categories is accepted.
		collectValsForDim = parser.getBool("collectValsForDim");
		
		outputTimePointsLimit = parser.getInt("outputTimePointsLimit");
		
		periodSpecified = parser.getInt("period");

		// parse the dimension field names
		dimFieldNameList = parser
				.getStringList("dimFieldList");
		// Dimensions must be categorical, and flag dimensions must have exactly two categories. A
		// dimension with zero categories passes only when collectValsForDim is true, because its
		// values then have to be collected from the data.
		if (dimFieldNameList != null) {
			removeEmptyString(dimFieldNameList);
			for (String name : dimFieldNameList) {
				if (!TSDPUtils.isValidString(name)) {
					continue;
				}
				int dimIndex = getFieldIndex(name, varList);
				Variable var = varList.getVar(dimIndex);
				if (!var.isCategorical()) {
					String varName = var.getName();
					Messages key = Messages.INVALID_DIMFIELD_MEASURE;
					throw new ACException(key, new Object[] { varName });
				}
				// A flag with one or three categories fails here even though it is categorical.
				if (var.isFlag() && var.getEncoder().getNumOfCategories() != 2) {
					String varName = var.getName();
					Messages key = Messages.INVALID_FLAG_FIELD;
					throw new ACException(key, new Object[] { varName });
				}
				if (!collectValsForDim 
						&& var.getEncoder().getNumOfCategories() == 0) {
					String varName = var.getName();
					Messages key = Messages.EMPTY_VALUES_FOR_CATEGORICAL_FIELD;
					throw new ACException(key, new Object[] { varName });
				}
                dimFieldIndexList.add(dimIndex); // update the dimension index
			}
		}

		//collect dimension indexes whose values need to be collected.
        collectDimValues(varList);

		// parse the metricfield
		metricFieldNameList = parser
				.getStringList("metricFieldList");
		// Metrics must be numeric, and at least one valid metric is required.
		if (metricFieldNameList != null) {
			removeEmptyString(metricFieldNameList);
			for (String name : metricFieldNameList) {
				if (!TSDPUtils.isValidString(name)) {
					continue;
				}
				int metricIndex = getFieldIndex(name, varList);
				Variable var = varList.getVar(metricIndex);
				if (!var.isNumeric()) {
					String varName = var.getName();
					Messages key = Messages.INVALID_METRICFIELD_STORAGE;
					throw new ACException(key, new Object[] { varName });
				}
				metricFieldIndexList.add(metricIndex); // update the metric-index
			}
		}
		// A null metric list adds nothing to the index list and ends here too, so
		// metricFieldNameList is non-null when its size is read below.
		if (metricFieldIndexList.isEmpty()) {
			ACException acException = new ACException(
					"The metric field is not specified.",
					Messages.NULL_METRIC_FIELD, new Object[0]);
			throw acException;
		}
		// Codes follow every position of metricFieldNameList, including names skipped above by
		// isValidString.
		encMetricNameList = new ArrayList<DataVal>(metricFieldNameList.size());
		for (int i = 0; i < metricFieldNameList.size(); i++) {
            encMetricNameList.add(new IntVal(i));
        }
		
		//For cyclic time series data
		if (TimeInterval.isNonStdDateTime(inputConvertorSettings.getTimeInterval())) {
			cycNameList = parser.getStringList("cyclicFieldList");
            if (cycNameList == null){
                ACException acException = new ACException(
                        "The cyclic field is not specified.",
                        Messages.NULL_CYCLIC_FIELD, new Object[0]);
                throw acException;
            }

			removeEmptyString(cycNameList);
			if (cycNameList.isEmpty()) {
				ACException acException = new ACException(
						"The cyclic field is not specified.",
						Messages.NULL_CYCLIC_FIELD, new Object[0]);
				throw acException;
			}

			// Cleared first, so a repeated parse does not keep old cyclic indexes.
			cycIndexList.clear();
			for (String name : cycNameList) {
				Integer index = getFieldIndex(name, varList);
                Variable var = varList.getVar(index);
                if (!var.isNumeric()) {
                    String varName = var.getName();
                    Messages key = Messages.INVALID_CYCLIC_FIELD_STORAGE;
                    throw new ACException(key, new Object[] { varName });
                }
				cycIndexList.add(index);
			}
			// The cyclic field count must equal the output cyclic range count. The cyclic branch
			// of setConvertorSettings builds one leading range plus one per cycPeriodList entry,
			// so two periods need three cyclic fields.
			if (cycIndexList.size() != outputConvertorSettings
					.getCyclicRangeList().size()) {
				Messages key = Messages.PARAMETER_SIZE_EQUALS_NUM;
				throw new ACException(key, new Object[] { "cycPeriodList",
						cycIndexList.size() - 1 });
			}
			// aggreLevel must be below the number of cyclic fields: with three fields, values up
			// to 2 pass.
			if (outputConvertorSettings.getAggreLevel() >= cycIndexList.size()) {
				Messages key = Messages.INVALID_PARAMETER;
				throw new ACException(key, new Object[] {
						outputConvertorSettings.getAggreLevel(), "aggreLevel" });
			}
		} else {
            // For standard date/time data
            // parse the date/time field
            dateTimeFieldIndex = getStdDateTimeFieldIndex(parser, varList);
            Variable var = varList.getVar(dateTimeFieldIndex);
            // The date/time variable's storage limits the intervals. Time storage allows SECOND,
            // MINUTE or HOUR for both input and output, Date storage allows DAY through YEAR, and
            // any other date/time storage skips the check.
            if (var.getStorage() == VariableStorage.Time) {
                // A LinkedHashSet keeps insertion order, so the error message lists the allowed
                // intervals from smallest to largest.
                Set<TimeInterval> validIntervals = new LinkedHashSet<TimeInterval>();
                validIntervals.add(TimeInterval.SECOND);
                validIntervals.add(TimeInterval.MINUTE);
                validIntervals.add(TimeInterval.HOUR);
                boolean validInputInterval = validIntervals
                        .contains(inputConvertorSettings.getTimeInterval());
                boolean validOutputInterval = validIntervals
                        .contains(outputConvertorSettings.getTimeInterval());
                if (!(validInputInterval && validOutputInterval)) {
                    Messages key = Messages.INVALID_INTERVALS_FOR_TIME_FIELD;
                    throw new ACException(key, new Object[] {
                            var.getStorage().toString(), validIntervals });
                } else {
                    // A time field covers whole days: 7 days per week, 24 hours per day.
                    tuneConvertorSettingsForTimeField(inputConvertorSettings);
                    tuneConvertorSettingsForTimeField(outputConvertorSettings);
                }
            } else if (var.getStorage() == VariableStorage.Date) {
                Set<TimeInterval> validIntervals = new LinkedHashSet<TimeInterval>();
                validIntervals.add(TimeInterval.DAY);
                validIntervals.add(TimeInterval.WEEK);
                validIntervals.add(TimeInterval.MONTH);
                validIntervals.add(TimeInterval.QUARTER);
                validIntervals.add(TimeInterval.YEAR);
                boolean validInputInterval = validIntervals
                        .contains(inputConvertorSettings.getTimeInterval());
                boolean validOutputInterval = validIntervals
                        .contains(outputConvertorSettings.getTimeInterval());
                if (!(validInputInterval && validOutputInterval)) {
                    Messages key = Messages.INVALID_INTERVALS_FOR_TIME_FIELD;
                    throw new ACException(key, new Object[] {
                            var.getStorage().toString(), validIntervals });
                }
            }
		}

	}

	/**
	 * Reads block and reducer sizing, the per-metric type tuples and the remaining algorithm
	 * switches. mapperCacheSize is the ceiling of numOfRecordsPerEmit divided by
	 * numOfValuesPerTimeInOneBlock: 1024 records with blocks of 20 give 51 remainder 4, so 52. A
	 * block size of zero throws ArithmeticException.
	 */
	private void parseAlgorithmSettings(TSDPParamParser parser) {
		//algorithm settings
		//1. parse the distribution capacity
		numSeriesPerReducer = parser.getInt("numSeriesPerReducer");
		//2. parse the amplifier of mapper
		numOfRecordsPerEmit = parser.getInt("numOfRecordsPerEmit");
		
        // 2.2 parse the numOfValuesPerTimeInOneBlock
        numOfValuesPerTimeInOneBlock = parser.getInt("numOfValuesPerTimeInOneBlock");
        
        // mapper cache size
        mapperCacheSize = numOfRecordsPerEmit / numOfValuesPerTimeInOneBlock + ((numOfRecordsPerEmit % numOfValuesPerTimeInOneBlock) == 0 ? 0 : 1);
        
        // 2.1 parse the group ratio
        mapperGroupRatio = parser.getDouble("mapperGroupRatio");

		// Each tuple parameter pairs a metric name with a type name, limited to the given sets of
		// metric names and type values. The key is the code from encMetricNameList at the name's
		// position, and indexOf finds the first position, so a metric listed twice always uses its
		// first code.
		List<Tuple2<String, String>> tupList;
		// parse grouping type
		tupList = parser.parseTupleParameter("groupType",
				TSDPUtils.toHashSet(metricFieldNameList), TSDPUtils
						.toHashSet(GroupFunType.allStringValues()));
		// A fresh map replaces the previous one, and metrics with no tuple get no entry.
		metricGroupTypeMap = new HashMap<DataVal, GroupFunType>(tupList.size());
		for (Tuple2<String, String> tup : tupList) {
			// encode index and encMetricName by same index of metricFieldNameList
			int index = metricFieldNameList.indexOf(tup.first);
			// indexOf gives -1 for a name not in metricFieldNameList, and get(-1) would throw.
			// This lookup relies on the parser returning only listed metric names.
			DataVal metricInDataVal = encMetricNameList.get(index);
			metricGroupTypeMap.put(metricInDataVal, GroupFunType.valueOf(tup.second));
		}

		// parse aggregation type
		tupList = parser.parseTupleParameter("aggregationType",
				TSDPUtils.toHashSet(metricFieldNameList), TSDPUtils
						.toHashSet(AggregationType.allStringValues()));
		metricAggreTypeMap = new HashMap<DataVal, AggregationType>(tupList
				.size());
		for (Tuple2<String, String> tup : tupList) {
			// encode index and encMetricName by same index of metricFieldNameList
			int index = metricFieldNameList.indexOf(tup.first);
			DataVal metricInDataVal = encMetricNameList.get(index);
			metricAggreTypeMap.put(metricInDataVal, AggregationType
					.valueOf(tup.second));
		}

		// 7. parse the distribution type
		tupList = parser.parseTupleParameter(
				"distributionType", TSDPUtils
						.toHashSet(metricFieldNameList), TSDPUtils
						.toHashSet(DistributionType.allStringValues()));
		metricDistTypeMap = new HashMap<DataVal, DistributionType>(tupList
				.size());
		for (Tuple2<String, String> tup : tupList) {
			// encode index and encMetricName by same index of metricFieldNameList
			int index = metricFieldNameList.indexOf(tup.first);
			DataVal metricInDataVal = encMetricNameList.get(index);
			metricDistTypeMap.put(metricInDataVal, DistributionType.valueOf(tup.second));
		}

		// 6、parse the flag value
		oneDayForCrossHours = parser.getBool("oneDayForHoursCrossDay");

		// 8、parse the distribution method
		distributionMethod = Enum.valueOf(DistributionMethod.class, parser
				.getString("distributionMethod"));

		// 10、 parse the missingType
		missingImputType = Enum.valueOf(MissImputingType.class, parser
				.getString("missingImputType"));

		// 11、parse the ranks
		// 11.1 kMeanParam
		kMeanParam = parser.getInt("kMeanParam");
		// 11.2 kMedianParam
		kMedianParam = parser.getInt("kMedianParam");

		// 12、parse the MissingValueHandlingThreshold
		missingValueHandlingThreshold = parser
				.getDouble("missingValueHandlingThreshold");

		// 13、parse the ConstValueHandlingThreshold
		constValueHandlingThreshold = parser
				.getDouble("constValueHandlingThreshold");

		// 14、parse the exportSeriesQuality
		exportSeriesQuality = parser.getBool("exportQuality");
		
		// Like distributionMethod and missingImputType above, this must match an enum constant
		// name exactly, or Enum.valueOf throws.
		mrJobType = Enum.valueOf(MRJobType.class, parser.getString("mrJobType"));
	}
	
	/**
	 * Divides numOfRecordsPerEmit by the number of started thousands of metrics and then
	 * recomputes mapperCacheSize with the same ceiling formula. With 2500 metrics the divisor is
	 * 3, so 1024 records become 341 and, with blocks of 20, the cache becomes 18. With up to 1000
	 * metrics the divisor is 1 and nothing changes.
	 */
	private void adjustPerformanceParams() {
		int NUM_OF_METRICS_BASE = 1000;
		int numOfMetrics = metricFieldIndexList.size();
		int quotient = numOfMetrics / NUM_OF_METRICS_BASE + ((numOfMetrics % NUM_OF_METRICS_BASE == 0) ? 0 : 1);
		// Zero metrics would give a quotient of 0, so taking at least 1 keeps the division
		// defined.
		quotient = Math.max(quotient, 1);
		numOfRecordsPerEmit = numOfRecordsPerEmit / quotient;
	    mapperCacheSize = numOfRecordsPerEmit / numOfValuesPerTimeInOneBlock + ((numOfRecordsPerEmit % numOfValuesPerTimeInOneBlock) == 0 ? 0 : 1);
	}
    
    /**
     * Needs parsed settings. A missing value in either bound stops the run with
     * INVALID_TIME_IN_DATA before any convertor is built.
     */
    public void createDateTimeConvertors(double actStart, double actEnd) {
        if (MissingValue.isMissing(actStart) || MissingValue.isMissing(actEnd)) {
            throw new ACException(Messages.INVALID_TIME_IN_DATA, new Object[] {});
        }
        applyValueSelectStrategy(actStart, actEnd);
    }

    /**
     * Picks the time span for the convertors from the selection strategy. TIME clamps the user's
     * bounds into the actual span, and NONE uses the actual span. OLDEST and NEWEST first build
     * convertors over the actual span to count output points, then rebuild them over the chosen
     * points only. Any other strategy leaves the convertors unchanged.
     */
    private void applyValueSelectStrategy(double actStart, double actEnd) {
        switch (valuesSelectSettings.getSelStrategy()) {
        case TIME:
            // Example with an actual span of 100 to 500: a user start of 50 keeps 100, 200 narrows
            // it to 200, and 600 fails because it lies after the actual end. The end bound works
            // the same way from the other side.
            double startTime = actStart;
            if (valuesSelectSettings.getUserStartTime() != null) {
                if (valuesSelectSettings.getUserStartTime() > actEnd) {
                    throw new ACException(
                            Messages.USER_START_TIME_GREATER_THAN_ACTUAL_END_TIME);
                } else if (valuesSelectSettings.getUserStartTime() > actStart) {
                    startTime = valuesSelectSettings.getUserStartTime();
                }
            }
            double endTime = actEnd;
            if (valuesSelectSettings.getUserEndTime() != null) {
                if (valuesSelectSettings.getUserEndTime() < actStart) {
                    throw new ACException(
                            Messages.USER_END_TIME_LESS_THAN_ACTUAL_START_TIME);
                } else if (valuesSelectSettings.getUserEndTime() < actEnd) {
                    endTime = valuesSelectSettings.getUserEndTime();
                }
            }

            createConvertors(startTime, endTime);
            break;
        case OLDEST:
        case NEWEST:
            // The first build is needed because tuning the offset and kept count uses the output
            // period, and the position math needs outputConvertor's point count.
            createConvertors(actStart, actEnd);
            // recalculate offset and keptValues
            valuesSelectSettings.tuneOffsetAndKeptValues(isDistribution(), 
                    outputConvertor.getPeriod());

            int actNumOfPoints = outputConvertor.getNumOfPoints();
            int startPos;
            int endPos;
            // Positions are output point indexes. OLDEST counts from the front, so offset 5 with
            // 10 kept values gives 5 to 14. NEWEST counts back from the end, so with 100 points,
            // offset 5 and 10 kept values the end is 94 and the start 85.
            if (valuesSelectSettings.getSelStrategy() == ValuesSelStrategy.OLDEST) {
            	startPos = valuesSelectSettings.getOffset();
                endPos = startPos + valuesSelectSettings.getNumOfKeptValues() - 1;            
            } else {
            	endPos = actNumOfPoints - 1 - valuesSelectSettings.getOffset();
                startPos = endPos - valuesSelectSettings.getNumOfKeptValues() + 1;
            }
            // A range wholly outside 0 to actNumOfPoints - 1 fails, while a range that overlaps it
            // is clipped to it.
            if (endPos < 0) {
                throw new ACException(Messages.NO_VALUES_IN_SPECIFIED_RANGE);
            }
            if (endPos > actNumOfPoints - 1) {
                endPos = actNumOfPoints - 1;
            }
            if (startPos < 0) {
                startPos = 0;
            }
            if (startPos > actNumOfPoints - 1) {
                throw new ACException(Messages.NO_VALUES_IN_SPECIFIED_RANGE);
            }
            if (startPos > endPos) {
                throw new ACException(Messages.NO_VALUES_IN_SPECIFIED_RANGE);
            }
            
            // warn the user about the endPos
            int numOfValsInRange = endPos - startPos + 1;
            // Clipping can leave fewer points than requested, and that gives a warning rather than
            // an error.
            if (numOfValsInRange < valuesSelectSettings.getNumOfKeptValues()) {
                TSDPMessageService.getIntance().sendWarningMessage(
                        Messages.NUM_VALUES_IN_SPECIFIED_RANGE, numOfValsInRange,
                        valuesSelectSettings.getNumOfKeptValues());
            }

            // recreate a new convertor
            double newStartTime = Math.max(actStart, outputConvertor
                    .mapIndex2Time(startPos));
            // The end is the time of the point after endPos minus one, so the span covers all of
            // the last kept point. Both bounds stay inside the actual span, and this second
            // createConvertors call replaces both convertors.
            double newEndTime = Math.min(actEnd, outputConvertor.mapIndex2Time(
                    endPos + 1) - 1);
            createConvertors(newStartTime, newEndTime);
            break;
        case NONE:
            createConvertors(actStart, actEnd);
            break;
        default:
            break;
        }
    }

    /**
     * Builds both convertors for a span after checking the hourly input settings and the expected
     * number of points, and stores them in inputConvertor and outputConvertor.
     */
    private void createConvertors(double startTime, double endTime) {
        // first check if the input convertor is valid
        if (inputConvertorSettings.getTimeInterval() == TimeInterval.HOUR) {
            int intputIncrements = inputConvertorSettings.getIncrements();
            // For an hourly input spanning more than one calendar day, when the increments divide
            // 24, valid points per day may not exceed 24 / increments. With increments of 2, at
            // most 12 are allowed; increments such as 5 skip the check.
            if ((!isInOneDay(startTime, endTime)) && (24 % intputIncrements) == 0) {
                int validNum = 24 / intputIncrements;
                if (inputConvertorSettings.getNumOfValidPointsPerDay() > validNum) {
                    throw new ACException(Messages.INVALID_NUM_OF_VALID_POINTS_PER_DAY);
                }
            }
        }
        
        int estimatedNum = getTheEstimatedTimePointsNum(startTime, endTime);
        if (estimatedNum > Integer.MAX_VALUE) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        ValuesSelStrategy strategy = valuesSelectSettings.getSelStrategy();
        // The 10-million threshold only decides whether the limit check runs. For NONE and TIME it
        // applies to the estimate, and for OLDEST and NEWEST to the kept count when that count is
        // below the estimate. Once the check runs, exceeding outputTimePointsLimit fails and
        // anything else sends a warning.
        int threshold = 10000000;
        if (strategy == ValuesSelStrategy.NONE || strategy == ValuesSelStrategy.TIME) {
            if (estimatedNum >= threshold) {
                // >= 10 millions: for none and time strategy, stop the running if the
                // estimated number is greater than the limit;
                if (estimatedNum > outputTimePointsLimit) {
                throw new ACException(Messages.TOO_MANY_TIME_POINTS_ERR, estimatedNum, outputTimePointsLimit);
                } else {
                    TSDPMessageService.getIntance().sendWarningMessage(Messages.TOO_MANY_TIME_POINTS_WAR, estimatedNum);
                }
            }
        } else if (valuesSelectSettings.getNumOfKeptValues() < estimatedNum && valuesSelectSettings.getNumOfKeptValues() >= threshold) {
            // newest and oldest: keptValues < estimated
            if (valuesSelectSettings.getNumOfKeptValues() > outputTimePointsLimit) {
                throw new ACException(Messages.TOO_MANY_TIME_POINTS_ERR, estimatedNum, outputTimePointsLimit);
            } else {
                TSDPMessageService.getIntance().sendWarningMessage(Messages.TOO_MANY_TIME_POINTS_WAR, estimatedNum);
            }
        }
        
        // inputConvertor
        inputConvertor = createConvertor(startTime, endTime, inputConvertorSettings);
        int numOfPoints = inputConvertor.getNumOfPoints();
        // An input convertor with no points means the data holds no usable time stamps, so the run
        // stops before the output convertor is built.
        if (numOfPoints == 0) {
            throw new ACException(Messages.NO_VALID_TS_IN_DATA);
        }
        // For standard intervals the output span comes from the input grid: start and end move to
        // the first and last input point times.
        if (TimeInterval.isStdDateTime(inputConvertorSettings.getTimeInterval())) {
            //for standard datetime
            startTime = inputConvertor.mapIndex2Time(0);
            endTime = inputConvertor.mapIndex2Time(numOfPoints - 1);
            
            // When validInOutIntervals is null or reports itself uninitialized, a new one is made
            // from the input increments before isDistribution and isAggregation read it.
            if (!isInitValidInOutIntervals()) {
                validInOutIntervals = new ValidInputOutputIntervals(inputConvertorSettings.getIncrements());
            }
            // For distribution, the end moves to one before the time of the point after the last,
            // so the output covers the whole last input period.
            if (isDistribution()) {
                endTime = inputConvertor.mapIndex2Time(numOfPoints) - 1;
            }
            // For aggregation, both bounds shift by the offset that TSDPUtils.getCalibrationTime
            // computes from these settings.
            if (isAggregation()) {
                double referTime = TSDPUtils.getCalibrationTime(this);
                startTime += referTime;
                endTime += referTime;
            }
        }
        //outputConvertor
        outputConvertor = createConvertor(startTime, endTime, outputConvertorSettings);
        int outputNumOfPoints = outputConvertor.getNumOfPoints();
        // Unlike the earlier estimate, the actual output count is checked against
        // outputTimePointsLimit under every strategy.
        if (outputNumOfPoints > outputTimePointsLimit) {
            throw new ACException(Messages.OUTPUT_TIME_POINTS_EXCEED_LIMIT,
                    outputNumOfPoints, outputTimePointsLimit);
        }
    }

    /**
     * Wraps the factory's convertor in a DateTimeConvertorProxy given the same span.
     */
    private DateTimeConvertor createConvertor(double startTime, double endTime,
            ConvertorSettings settings) {
        DateTimeConvertor convertor;
        convertor = DateTimeConvertorFactory.create(startTime, endTime, settings);
        convertor = new DateTimeConvertorProxy(convertor, startTime, endTime);
        return convertor;
    }

    /**
     * Estimates the output point count without building a convertor, for SECOND, MINUTE and HOUR
     * output intervals only. Every other interval returns 0, so the limit checks in
     * createConvertors never fire for them.
     */
    private int getTheEstimatedTimePointsNum(double startTime, double endTime) {
        int estimatedNum = 0;
        boolean isDefaultSettings = false;
        //consider the days per week, hours per day for agg,dis and cyc.
        if (inputConvertorSettings.getNumOfDaysPerWeek() == 7
                && inputConvertorSettings.getNumOfHoursPerDay() == 24) {
            isDefaultSettings = true;
        }
        // Splits the span into days and leftover seconds, with the cast applied before dividing,
        // so 10.5 days give 10 days and 43200 seconds. Valid days are whole weeks times the days
        // per week, plus leftover days capped at that number: 10 days at 5 days per week give 5 +
        // min(3, 5) = 8.
        int days = (int)(endTime - startTime) / 86400;
        double leftSeconds = (endTime - startTime) % 86400;
        int validDaysPerWeek = days / 7 * inputConvertorSettings.getNumOfDaysPerWeek();
        int leftDays = days % 7;
        int totalValidDays = validDaysPerWeek; // used mostly for hour and minute intervals
        totalValidDays += Math.min(leftDays, inputConvertorSettings.getNumOfDaysPerWeek());
        
        switch (outputConvertorSettings.getTimeInterval()) {
        case HOUR:
            // HOUR judges the default case by valid points per day instead of hours per day, and
            // its non-default estimate ignores leftover seconds.
            isDefaultSettings = inputConvertorSettings.getNumOfDaysPerWeek() == 7
                    && inputConvertorSettings.getNumOfValidPointsPerDay() == 24;
            if (isDefaultSettings) {
                estimatedNum = (int)(endTime - startTime) / 3600 + 1;
            } else {
                estimatedNum = totalValidDays * inputConvertorSettings.getNumOfValidPointsPerDay();
            }
            break;
        case MINUTE:
            // A default estimate counts every unit in the span plus one and ignores increments, so
            // a one-hour span gives 61 minutes or 3601 seconds. A non-default estimate scales
            // valid days by hours per day, adds leftover time, divides by increments and
            // truncates.
            if (isDefaultSettings) {
                estimatedNum = (int) (endTime - startTime) / 60 + 1;
            } else {
                double minutes = totalValidDays * inputConvertorSettings.getNumOfHoursPerDay() * 60 + leftSeconds / 60d;
                estimatedNum = (int)(minutes / inputConvertorSettings.getIncrements());
            }
            break;
        case SECOND:
            if (isDefaultSettings) {
                estimatedNum = (int)(endTime - startTime) + 1;
            } else {
                estimatedNum = (int)((totalValidDays * inputConvertorSettings.getNumOfHoursPerDay() * 3600 + leftSeconds)
                                        / inputConvertorSettings.getIncrements());
            }
            break;
        default:
            break;
        }
        
        return estimatedNum;
    }

    public MRJobType getMrJobType() {
        return mrJobType;
    }

    public List<String> getDimFieldNameList() {
        return dimFieldNameList;
    }

    public List<String> getMetricFieldNameList() {
        return metricFieldNameList;
    }

    public List<DataVal> getEncMetricNameList() {
        return encMetricNameList;
    }
    
    public String getDateTimeField() {
        return dateTimeFieldName;
    }

    public List<Integer> getDimFieldIndexList() {
        return dimFieldIndexList;
    }

    public List<Integer> getMetricFieldIndexList() {
        return metricFieldIndexList;
    }

    public int getDateTimeFieldIndex() {
        return dateTimeFieldIndex;
    }

	public int getNumOfRecordsPerEmit() {
		return numOfRecordsPerEmit;
	}

	public int getNumSeriesPerReducer() {
		return numSeriesPerReducer;
	}

	public ConvertorSettings getInputConvertorSettings() {
        return inputConvertorSettings;
    }

	public ConvertorSettings getOutputConvertorSettings() {
        return outputConvertorSettings;
    }

    public DateTimeConvertor getInputConvertor() {
        return inputConvertor;
    }

    public DateTimeConvertor getOutputConvertor() {
        return outputConvertor;
    }

	public List<Integer> getDimIndexNeedToCollect() {
		return dimIndexNeedToCollect;
	}

	public int getMaxNOfDistinctValues() {
		return maxNOfDistinctValues;
	}

	public boolean isCollectValsForDim() {
		return collectValsForDim;
	}

	public int getTimePointsLimit() {
		return outputTimePointsLimit;
	}
	
	public int getPeriodSpecified() {
	    return periodSpecified;
	}
	
    /**
     * A metric with no groupType tuple falls back to a default that depends on whether the input
     * interval was UNKNOWN (transactional) or not.
     */
    public GroupFunType getGroupFunType(DataVal dataVal) {
        GroupFunType result = metricGroupTypeMap.get(dataVal);
        if (result == null) {
            if (isTransactional) {
                // default for transactional data
                result = TSDPParamConstants.DEFAULT_GROUP_IRREGULAR;
            } else {
                // default for normal data
                result = TSDPParamConstants.DEFAULT_GROUP_REGULAR;
            }
        }
        return result;
    }
	
	public Map<DataVal, AggregationType> getMetricAggreTypeMap() {
		return metricAggreTypeMap;
	}

	public Map<DataVal, DistributionType> getMetricDistTypeMap() {
		return metricDistTypeMap;
	}

	public boolean isOneDayForCrossHours() {
		return oneDayForCrossHours;
	}

	public DistributionMethod getDistributionMethod() {
		return distributionMethod;
	}

    public MissImputingType getMissingImputType() {
        return missingImputType;
    }

    public int getkMeanParam() {
		return kMeanParam;
	}

	public int getkMedianParam() {
		return kMedianParam;
	}

	public double getMissingValueHandlingThreshold() {
		return missingValueHandlingThreshold;
	}

	public double getConstValueHandlingThreshold() {
		return constValueHandlingThreshold;
	}

	public boolean isExportSeriesQuality() {
		return exportSeriesQuality;
	}
	
	public int getMaxFactorForDistribution() {
		return maxFactorForDistribution;
	}

	public ManipFunType getManipulationType() {
		return manipulationType;
	}

	public int getDifferenceOfOrderM() {
		return differenceOfOrderM;
	}

	public int getLagFunctionOfOrderM() {
		return lagFunctionOfOrderM;
	}

	public int getLeadFunctionOfOrderM() {
		return leadFunctionOfOrderM;
	}

	public List<String> getCycNameList() {
		return cycNameList;
	}

	public List<Integer> getCycIndexList() {
		return cycIndexList;
	}

	public double getMapperGroupRatio() {
		return mapperGroupRatio;
	}

	public int getMapperCacheSize() {
		return mapperCacheSize;
	}

	public int getNumOfValuesPerTimeInOneBlock() {
		return numOfValuesPerTimeInOneBlock;
	}

	public List<Map<Integer, Set<DataVal>>> getFilterDataList() {
		return filterDataList;
	}

	public boolean isDistribution() {
		return validInOutIntervals.isDistribution(
				inputConvertorSettings.getTimeInterval(), outputConvertorSettings
						.getTimeInterval());
	}

	public boolean isAggregation() {
		return validInOutIntervals
				.isAggregation(inputConvertorSettings.getTimeInterval(),
						outputConvertorSettings.getTimeInterval(),
						outputConvertorSettings.getAggreLevel());
	}

	public boolean isEncodeSeriesID() {
		return encodeSeriesID;
	}

	public ValuesSelectSettings getValuesSelectSettings() {
		return valuesSelectSettings;
	}

	public boolean isTransactional() {
		return isTransactional;
	}

	public boolean isNeedRecheck() {
	    return isNeedRecheck;
	}
	
	/**
	 * Returns the variable's position in varList, or throws METADATA_VAR_IS_MISSING when the name
	 * is not found.
	 */
	protected Integer getFieldIndex(String fieldName, VarList varList) {
		int index = varList.indexOf(fieldName);
		if (index < 0) {
			ACMessages key = ACMessages.METADATA_VAR_IS_MISSING;
			throw new ACException(key, new Object[] { fieldName });
		} else {
			return index;
		}
	}

	/**
	 * Both interval names must match TimeInterval constants. The pair is checked by a new
	 * ValidInputOutputIntervals built from "increments" together with "aggreLevel", and then the
	 * input and output settings are built from the same shared parameters.
	 */
	private void parseConvertorSettings(ParamParser parser, VarList varList) {
		TimeInterval inputInterval = TimeInterval.valueOf(parser.getString(
				"inputInterval"));
        TimeInterval outputInterval = TimeInterval.valueOf(parser.getString(
                "outputInterval"));
        
        if (outputInterval == TimeInterval.UNKNOWN) {
            ACException acException = new ACException(
                    "The output time interval is invalid.",
                    Messages.NULL_OUTPUT_TIME_INTERVAL, new Object[0]);
            throw acException;
        }

        // An UNKNOWN input interval marks the data as transactional and reuses the output
        // interval, which also changes the group type default in getGroupFunType.
        if (inputInterval == TimeInterval.UNKNOWN) {
            inputInterval = outputInterval;
            isTransactional = true;
        } else {
        	isTransactional = false;
        }
        
		validInOutIntervals = new ValidInputOutputIntervals(parser.getInt("increments"));
		if (!validInOutIntervals.isValidIntervals(inputInterval, 
                outputInterval, parser.getInt("aggreLevel"))) {
			ACException acException = new ACException("The output time interval is invalid.",
		            Messages.INVALID_OUTPUT_TIME_INTERVAL, new Object[0]);
			throw acException;
		}
		
		Builder builder = new Builder();
		builder.setTimeInterval(inputInterval);
		setConvertorSettings(parser, inputInterval, builder, false, false);
		inputConvertorSettings = builder.getSettings();
		
		// needReset makes an HOUR output take its valid points per day from "numOfHoursPerDay".
		// The input builder is always built without it.
		boolean needReset = false;
        if (!inputInterval.equals(outputInterval)) {
        	needReset = true;
        }
		//To handle the special case: hour-interval and input and output intervals are different.
		builder = new Builder();
		setConvertorSettings(parser, outputInterval, builder, true, needReset);
		// Runs after the shared parameters are copied, so its values override them for the output.
		adjustOuputConvertorSettings(inputConvertorSettings, outputInterval, builder);
		builder.setTimeInterval(outputInterval);
		outputConvertorSettings = builder.getSettings();
	}

    /**
     * Aggregation or distribution sets the output increments to 1. Distribution also fills in
     * full-range values: HOUR uses all 24 points from hour 0, and DAY uses all seven days starting
     * on Sunday. MINUTE takes hours per day from the input's valid points per day, so an hourly
     * input with 10 valid points gives minute output over 10 hours a day.
     */
    private void adjustOuputConvertorSettings(ConvertorSettings inputSettings,
			TimeInterval outputInterval, Builder outputBuilder) {
    	if (!isInitValidInOutIntervals()) {
            validInOutIntervals = new ValidInputOutputIntervals(inputSettings.getIncrements());
    	}
		if (validInOutIntervals.isAggregation(inputSettings.getTimeInterval(),
				outputInterval, outputBuilder.getSettings().getAggreLevel())) {
			outputBuilder.setIncrements(1);
		}
		if (validInOutIntervals.isDistribution(inputSettings.getTimeInterval(),
				outputInterval)) {
			outputBuilder.setIncrements(1);
			
			switch (outputInterval) {
            case HOUR:
                outputBuilder.setNumOfValidPointsPerDay(24);
                outputBuilder.setStartHourOfDay(0);
                break;
            case MINUTE:
                // If the input interval is HOUR and the output interval is MINUTE,
                // the number of valid points per day should be processed specially.
                outputBuilder.setNumOfHoursPerDay(inputSettings.getNumOfValidPointsPerDay());
                break;
            case DAY:
                outputBuilder.setNumOfDaysPerWeek(7);
                outputBuilder.setStartDayOfWeek(DayOfWeek.SUNDAY);
                break;
            default:
                break;
            }
		}
	}

	/**
	 * Copies the parameters that each interval uses into the builder. WEEK and QUARTER set
	 * nothing, while MONTH and YEAR set only the increments.
	 */
	private void setConvertorSettings(ParamParser parser,
			TimeInterval interval, Builder builder, boolean isOutput, boolean needReset) {
		int increments = parser.getInt("increments");
		switch (interval) {
        case SECOND:
            builder.setIncrements(increments);
            builder
                    .setNumOfDaysPerWeek(parser
                            .getInt("numOfDaysPerWeek"));
            builder.setStartDayOfWeek(DayOfWeek.valueOf(parser
                    .getString("startDayOfWeek")));
    
            builder.setNumOfHoursPerDay(parser
                    .getInt("numOfHoursPerDay"));
            builder.setStartHourOfDay(parser
                    .getInt("startHourOfDay"));
    
            builder.setPeriodRule(PeriodCalculateRule
                    .valueOf(parser
                            .getString("periodCalculateRule")));
            break;
        case MINUTE:
            builder.setIncrements(increments);
            builder
                    .setNumOfDaysPerWeek(parser
                            .getInt("numOfDaysPerWeek"));
            builder.setStartDayOfWeek(DayOfWeek.valueOf(parser
                    .getString("startDayOfWeek")));
    
            builder.setNumOfHoursPerDay(parser
                    .getInt("numOfHoursPerDay"));
            builder.setStartHourOfDay(parser
                    .getInt("startHourOfDay"));
            builder.setPeriodRule(PeriodCalculateRule
                    .valueOf(parser
                            .getString("periodCalculateRule")));
            break;
        case HOUR:
            builder.setIncrements(increments);
    
            int numOfValidPointsPerDay = parser
                    .getInt("numOfValidPointsPerDay");
            builder
                    .setNumOfDaysPerWeek(parser
                            .getInt("numOfDaysPerWeek"));
            builder.setStartDayOfWeek(DayOfWeek.valueOf(parser
                    .getString("startDayOfWeek")));
            // Example: with input MINUTE, output HOUR and "numOfHoursPerDay" 8, the output gets 8
            // valid points per day whatever "numOfValidPointsPerDay" says.
            if (needReset) {
                builder.setNumOfValidPointsPerDay(parser
                		.getInt("numOfHoursPerDay"));
            } else {
                builder.setNumOfValidPointsPerDay(numOfValidPointsPerDay);
            }
            builder.setStartHourOfDay(parser
                    .getInt("startHourOfDay"));
            break;
        case DAY:
            builder.setIncrements(increments);
    
            builder
                    .setNumOfDaysPerWeek(parser
                            .getInt("numOfDaysPerWeek"));
            builder.setStartDayOfWeek(DayOfWeek.valueOf(parser
                    .getString("startDayOfWeek")));
            break;
        case WEEK:
            // No Op
            break;
        case MONTH:
            builder.setIncrements(increments);
            break;
        case QUARTER:
            // No Op
            break;
        case YEAR:
            builder.setIncrements(increments);
            break;
        // Builds the cyclic range list as one leading range, then one range per period. Missing
        // lists count as empty, and periods given without offsets get offset 1 each. So periods
        // [7, 24] with no offsets become the default range, (1, 7, step 1) and (1, 24,
        // increments), because only the last period uses the increments.
        case CYCLIC_PERIOD:
            // processing cyclic paraeters defined by wizard page.
            builder.setIncrements(increments);
            List<Integer> cycPeriodList = parser
                    .getIntList("cycPeriodList");
            if (cycPeriodList == null){
            	cycPeriodList = new ArrayList<Integer>();
            }
            List<Integer> cycOffSetList = parser
                    .getIntList("cycOffsetList");
            if (cycOffSetList == null){
            	cycOffSetList = new ArrayList<Integer>();
            }
            if (!cycPeriodList.isEmpty() && cycOffSetList.isEmpty()) {
            	final int DEFAULT_OFFSET = 1;
                cycOffSetList = new ArrayList<Integer>(cycPeriodList.size());
                for (int i = 0; i < cycPeriodList.size(); i++) {
                    cycOffSetList.add(DEFAULT_OFFSET);
                }
            }
            // Sizes can differ here only when both lists were given with different lengths.
            if (cycOffSetList.size() != cycPeriodList.size()) {
                throw new ACException(
                        Messages.NOT_EQUAL_PARAMETER_SIZE,
                        new Object[] { "cycPeriodList", "cycOffsetList" });
            }
            // start process period list and offset list to cyclic range list.
            List<CyclicValidRange> cycRangeList = new ArrayList<CyclicValidRange>();
            // optional hidden parameter for the inner period offset
            if (cycOffSetList.isEmpty() &&
            		parser.hasParam("innerPeriodOffset")) {
                cycRangeList.add(new CyclicValidRange(parser
                        .getInt("innerPeriodOffset"),
                        Integer.MAX_VALUE, increments));
            } else {
            	cycRangeList.add(new CyclicValidRange());
            }
            for (int i = 0; i < cycPeriodList.size(); i++) {
                int offset = cycOffSetList.get(i);
                int period = cycPeriodList.get(i);
                CyclicValidRange range = new CyclicValidRange();
                if (i == cycPeriodList.size() - 1) {
                    range.setOffsetPeriod(offset, period, increments);
                } else {
                    range
                            .setOffsetPeriod(offset, period, 1);
                }
                cycRangeList.add(range);
            }
            builder.setCyclicRangeList(cycRangeList);
            // Only the output builder reads "aggreLevel"; the input always uses 0.
            if (isOutput) {
                builder.setAggreLevel(parser
                        .getInt("aggreLevel"));
            } else {
            	builder.setAggreLevel(0);
            }
            break;
        default:
            break;
		}
	}

	/**
	 * Removes null and empty entries in place, so the list must support Iterator.remove.
	 */
	private void removeEmptyString(List<String> strList) {
		Iterator<String> it = strList.iterator();
		while (it.hasNext()) {
			String str = it.next();
			if (str == null || str.isEmpty() || str.equals("")) {
				it.remove();
			}
		}
	}
	
    /**
     * Builds one map per filter entry. Keys 0 to n-1 are positions in dimFieldNameList, and key n,
     * the dimension count, holds metric codes. With two dimensions, dimension filters use keys 0
     * and 1 and metrics use key 2. Sets of encoded values are added only when non-empty, so a
     * filter whose values were all skipped still adds an empty map.
     */
    protected void parseFilterDataList(TSDPParamParser parser, VarList varList) {
        List<SeriesFilterData> dataList = parser.parseFilterDataList(
        		varList, "seriesFilterList");
        filterDataList = new ArrayList<Map<Integer,Set<DataVal>>>(dataList.size());
        for (SeriesFilterData data : dataList) {
            Map<Integer, Set<DataVal>> filter = new HashMap<Integer, Set<DataVal>>();
            int filterIndex = dimFieldIndexList.size();
            Set<DataVal> metricValSet = new HashSet<DataVal>();

            if (!data.getMetricFilterData().isEmpty()) {
                if (metricFieldNameList == null) {
                    // ERROR: metric is not set but metric filter set
                    throw new ACException(Messages.METRIC_SET_ERROR,
                            new Object[] { "seriesFilterList", "metricFieldList" });
                }
                // Each metric name must be in metricFieldNameList, and its code comes from
                // encMetricNameList at the same position.
                for (String metricName : data.getMetricFilterData()) {
                    int idx = metricFieldNameList.indexOf(metricName);
                    if (idx < 0) {
                        // ERROR: Invalid metric name specified in filter parameter
                        throw new ACException(Messages.INVALID_PARAMETER,
                                new Object[] { metricName, "seriesFilterList" });
                    }
                    metricValSet.add(encMetricNameList.get(idx));
                }
            }
            if (!metricValSet.isEmpty()) {
                filter.put(filterIndex, metricValSet);
            }
            for (Map.Entry<String, Set<String>> entry : data.getDimFilterData().entrySet()) {
                String dimName = entry.getKey();
                Set<String> strValSet = entry.getValue();

                if (dimFieldNameList != null) {
                    int dimFilterIndex = dimFieldNameList.indexOf(dimName);
                    Set<DataVal> dimValSet = new HashSet<DataVal>();

                    if (dimFilterIndex >= 0) {
                        // The position found in dimFieldNameList selects the variable through
                        // dimFieldIndexList. Its encoder maps each string value after conversion
                        // to the variable's storage type.
                        Variable dimVar = varList.getVar(dimFieldIndexList.get(dimFilterIndex));
                        // encode dim values for different filters
                        DataValueEncoder dataValEncoder = new DataValueEncoder(dimVar.getEncoder());
                        for (String dimVal : strValSet) {
                            DataVal val = VarListHelper.toDataVal(dimVal, dimVar.getStorage());
                            DataVal encVal = dataValEncoder.encode(val);
                            // When the dimension has predefined categories, an unknown value is an
                            // error. With none, values cannot be checked yet, so they are left out
                            // of the map and isNeedRecheck is set.
                            if (dimVar.getEncoder().getNumOfCategories() != 0) {
                                if (!encVal.isNull()) {
                                    dimValSet.add(encVal);
                                } else {
                                    // ERROR: the dim value is not predefined
                                    throw new ACException(
                                            Messages.INVALID_DIM_VALUE,
                                            new Object[] { dimVal, dimName });
                                }
                            } else {
                            	/*
                                 * WARNING: the dim value is not predefined. To avoid
                                 * errors, skip deep check and leave it to filter instead.
                                 */
                            	isNeedRecheck = true;
                            }
                        }
                        if (!dimValSet.isEmpty()) {
                            filter.put(dimFilterIndex, dimValSet);
                        }
                    } else {
                        // ERROR: Invalid names specified in filter parameter
                        throw new ACException(Messages.INVALID_PARAMETER,
                                new Object[] { dimName, "seriesFilterList" });
                    }
                } else {
                    // ERROR: no dimension specified, but dimension filter set exists
                    throw new ACException(Messages.DIM_SET_ERROR,
                            new Object[] { "seriesFilterList", "metricFieldList" });
                }
            }
            // Filters keep the order of the parsed filter data list.
            filterDataList.add(filter);
        }
    }

	/**
	 * Rejects null and empty names.
	 */
	protected boolean isValidString(String name) {
		return (name != null && !name.isEmpty() && name != "");
	}

	/**
	 * dimIndex is a position in dimFieldNameList, not in varList. A value is valid when it
	 * converts to a non-null DataVal of the variable's storage type and the encoder does not flag
	 * it as invalid.
	 */
	protected boolean isValidDimValue(VarList varList, int dimIndex,
			String dimValue) {
		String dimName = dimFieldNameList.get(dimIndex);
		DataVal var = VarListHelper.toDataVal(dimValue, varList.getVar(dimName)
				.getStorage());
		if (var.isNull()) {
			return false;
		}
		if (varList.getVar(dimName).getEncoder().isInvalidValue(var)) {
			return false;
		}
		return true;
	}
	
    /**
     * Builds metric codes independently of encMetricNameList. Each metric name is encoded with a
     * CategoricalEncoder over all the names, and each name is replaced in place by its code.
     */
    protected List<DataVal> getMetricEncode() {
        int numMetric = metricFieldNameList.size();
        List<DataVal> metricNameList = new ArrayList<DataVal>(numMetric);
        for (String name : metricFieldNameList) {
            metricNameList.add(new StringVal(name));
        }

        DataValueEncoder metricEncoder = new DataValueEncoder(
                new CategoricalEncoder(metricNameList));
        for (int i = 0; i < metricNameList.size(); i++) {
            DataVal encVal = metricEncoder.encode(metricNameList.get(i));
            metricNameList.set(i, encVal);
        }
        return metricNameList;
    }
    
    private void tuneConvertorSettingsForTimeField(ConvertorSettings convertorSettings) {
        Builder builder = new Builder(convertorSettings);
        builder.setNumOfDaysPerWeek(7);
        builder.setStartDayOfWeek(DayOfWeek.SUNDAY);
        builder.setNumOfHoursPerDay(24);
        builder.setStartHourOfDay(0);
    }

    /**
     * True only when validInOutIntervals exists and reports itself initialized.
     */
    private boolean isInitValidInOutIntervals() {
        boolean result = true;
        if (validInOutIntervals == null) {
            result = false;
        } else {
            result = validInOutIntervals.isInitialize();
        }
        return result;
    }

    /**
     * Sets dateTimeFieldName as a side effect. An invalid name leaves the index at -1 and gives
     * NULL_DATE_TIME_FIELD. An unknown name fails earlier in getFieldIndex, and a variable that is
     * not date/time fails with INVALID_DATETIME_FIELD_STORAGE.
     */
    private int getStdDateTimeFieldIndex(TSDPParamParser parser, VarList varList) {
        int index = -1;
        dateTimeFieldName = parser.getString("dateTimeField");
        if (TSDPUtils.isValidString(dateTimeFieldName)) {
            index = getFieldIndex(dateTimeFieldName, varList);
        }
        
        if (index < 0) {
            throw new ACException(
                    "The date/time field is not specified.",
                    Messages.NULL_DATE_TIME_FIELD, new Object[0]);
        }
        Variable var = varList.getVar(index);
        if (!var.isDateTime()) {
            String varName = var.getName();
            Messages key = Messages.INVALID_DATETIME_FIELD_STORAGE;
            throw new ACException(key, new Object[] { varName });
        }
        return index;
    }
    
    /**
     * Compares the calendar year, month and day of both times as TimeFuns reports them, so any two
     * times on the same date count as one day.
     */
    private boolean isInOneDay(double startTime, double endTime) {
        TimeFuns timeFuns = new TimeFuns();
        timeFuns.setTime(startTime);
        int y1 = timeFuns.getYear();
        int m1 = timeFuns.getMonth();
        int d1 = timeFuns.getDayOfMonth();
        timeFuns.setTime(endTime);
        int y2 = timeFuns.getYear();
        int m2 = timeFuns.getMonth();
        int d2 = timeFuns.getDayOfMonth();
        if (y1 == y2 && m1 == m2 && d1 == d2) {
            return true;
        }
        return false;
    }
    
    /**
     * Marks dimensions with no predefined categories for value collection. parseFieldSettings lets
     * such dimensions through only when collectValsForDim is true.
     */
    private void collectDimValues(VarList varList) {
		for (Integer dimIndex : dimFieldIndexList) {
			Variable dimVar = varList.getVar(dimIndex);
			if (dimVar.getEncoder().getNumOfCategories() == 0) {
				dimIndexNeedToCollect.add(dimIndex);
			}
		}
	}
}
