/*
 * Holds the string keys that name time-series data-preparation parameters, plus default
 * aggregation, distribution and group-function values; the keys carry no defaults or bounds
 * themselves. TSDPSupportedParameters registers parameters under the same strings, sometimes
 * through these constants and sometimes as repeated literals, so a key changed here has to be
 * matched there too.
 */
package com.qualara.ac.tsdp.settings;

import com.qualara.ac.tsdp.aggregation.AggregationType;
import com.qualara.ac.tsdp.distribution.DistributionType;
import com.qualara.ac.tsdp.group.GroupFunType;

public class TSDPParamConstants {
	
	/**
	 * Key for the job-type string, registered with MRJobType.UNKNOWN as its default.
	 */
	public static final String MRJOB_TYPE = "mrJobType";
	
	public static final String DATE_TIME_FIELD = "dateTimeField";

	public static final String SETTING_SOURCE = "settingSource";

	public static final String AUTO_ADJUST_PERFORMANCE = "autoAdjustPerformance";


	public static final String NUM_SERIES_PER_REDUCER = "numSeriesPerReducer";
	public static final String MAPPER_GROUP_RATIO = "mapperGroupRatio";
	public static final String NUM_OF_VALUES_PER_TIME_IN_ONE_BLOCK = "numOfValuesPerTimeInOneBlock";
	public static final String NUM_OF_RECORDS_PER_EMIT = "numOfRecordsPerEmit";
	/**
	 * The constant name and its string differ: the key is "encodeSeriesID", registered as a
	 * boolean defaulting to true.
	 */
	public static final String ENCODER_SERIES_ID = "encodeSeriesID";

	public static final String DIM_FIELD_LIST = "dimFieldList";
	public static final String METRIC_FIELD_LIST = "metricFieldList";
	public static final String CYCLIC_FIELD_LIST = "cyclicFieldList";
	
	/**
	 * Key of the filter list, registered as a list whose elements are themselves lists of
	 * free-form structures.
	 */
	public static final String SERIES_FILTER_LIST = "seriesFilterList"; 
	public static final String SERIES_FILTER       = "seriesFilter";
	public static final String SERIES_FILTER_DIMENSION       = "dimension";
	public static final String SERIES_FILTER_METRICS       = "metrics";
	public static final String SERIES_FILTER_VALUES       = "values";
	public static final String SERIES_FILTER_EXCLUDE       = "excludes";

	public static final String SERIES_FILTER_EXCLUDE_METRIC    = "excludeMetrics";

	public static final String INPUT_INTERVAl = "inputInterval";
	public static final String OUTPUT_INTERVAL = "outputInterval";
	public static final String NUM_OF_DAYS_PER_WEEK = "numOfDaysPerWeek";
	public static final String START_DAY_OF_WEEK = "startDayOfWeek";
	public static final String NUM_OF_VALID_POINTS_PER_DAY = "numOfValidPointsPerDay";
	public static final String NUM_OF_HOURS_PER_DAY = "numOfHoursPerDay";
	public static final String START_HOUR_OF_DAY = "startHourOfDay";
	public static final String INCREMENTS = "increments";
  /** Period calculation rule. See {@link PeriodCalculateRule} for details.*/
  public static final String PERIOD_CALCULATE_RULE          = "periodCalculateRule";
	public static final String CYC_PERIOD_LIST = "cycPeriodList";
	public static final String CYC_OFFSET_LIST = "cycOffsetList";
	/**
	 * The key is the short "aggreLevel", registered as an integer from 0 with default 0.
	 */
	public static final String AGGREGATE_LEVEL = "aggreLevel";
	public static final String INNER_PERIOD_OFFSET = "innerPeriodOffset";
	/**
	 * The key is the bare string "period", registered as an integer with default 0 and range 0 to
	 * Integer.MAX_VALUE.
	 */
	public static final String USER_SPECIFIED_PERIOD = "period";

	public static final String  GROUP_TYPE = "groupType";

	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	public static final String AGGREGATION_TYPE = "aggregationType";
	/**
	 * Enum default for aggregation, kept apart from the aggregationType key, which is registered
	 * as a free-form structure with no default attached.
	 */
	public static final AggregationType DEFAULT_AGGREGATION = AggregationType.SUM;
	
	public static final String DISTRIBUTION_TYPE = "distributionType";
	public static final String DISTRIBUTION_METHOD = "distributionMethod";
	public static final String ONE_DAY_FOR_HOURS_CROSS_DAY = "oneDayForHoursCrossDay";
	
	public static final DistributionType DEFAULT_DISTRIBUTION = DistributionType.SUM;
	
	public static final GroupFunType DEFAULT_GROUP_REGULAR = GroupFunType.MEAN;
	public static final GroupFunType DEFAULT_GROUP_IRREGULAR = GroupFunType.SUM;
	
	public static final String MANIP_FUNC = "manipulationFunc";
	
	public static final String MISS_IMPUT_TYPE = "missingImputType";
	public static final String K_MEAN_PARAM = "kMeanParam";
	public static final String K_MEDIAN_PARAM = "kMedianParam";
	/**
	 * Registered as a real in 0.0 to 1.0 with default 0.5, while the constant-value threshold
	 * below accepts 0.0 up to Double.MAX_VALUE with default 0.001.
	 */
	public static final String MISSING_VALUE_HANDLING_THRESHOLD   = "missingValueHandlingThreshold";
	public static final String CONSTANT_VALUE_HANDLING_THRESHOLD  = "constValueHandlingThreshold";
	public static final String EXPORT_SERIES_QUALITY = "exportQuality";
	
	// values range parameters
	public static final String VALUES_SEL_STRATEGY = "valuesSelStrategy";
	public static final String STD_START_TIME = "stdStartTime";
	public static final String STD_END_TIME = "stdEndTime";
	public static final String NON_STD_START_TIME = "nonStdStartTime";
	public static final String NON_STD_END_TIME = "nonStdEndTime";
	public static final String NUM_OF_KEPT_VALUES = "numOfKeptValues";
	public static final String OFFSET = "offset";
	
	/**
	 * The key string is shortened to "maxNOfDistinctValues"; it is registered with default 10000
	 * and a floor of 101.
	 */
	public static final String MAX_NUM_OF_DISTINCT_VALUES = "maxNOfDistinctValues";
	public static final String COLLECT_VALS_FOR_DIM = "collectValsForDim";
	/**
	 * The key string is "outputTimePointsLimit", not the constant's name; it is registered with
	 * default 100000 and a minimum of 3.
	 */
	public static final String MAX_TIME_POINTS_LIMIT = "outputTimePointsLimit";
}
