/*
 * Builds, once at class load, one registry of the parameters the descriptives component accepts,
 * each with a name, a starting value and, where given, bounds or a list of allowed strings. A
 * static ExpectParamGenerator is filled by the static block. The block calls private helpers in a
 * fixed sequence: time-series detection parameters, metadata, export and per-key limits,
 * statistics, the two data-preparation groups, effect-size levels, the interestingness groups, and
 * finally the job selector. Callers read the result only through getSupportedParameters, and Java
 * finishes class initialization before that static method runs, so every registration is done
 * before any caller sees it.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.actimeseries.datetime.detect.TIDSupportedParams;
import com.qualara.ac.descriptives.udp.TrimType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;

/**
 * Holds no instance state; everything lives in the static generator, and instances add only the
 * notice method below.
 */
public class DESupportedParameters {

	/**
	 * Instance method returning a fixed notice string; it neither reads nor changes the registry.
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Must stay above the static block: Java runs static initializers in source order, so if this
	 * field came after the block, the helpers would find it null when they run.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static {

		//The parameters of TID
		addTIDParams();

		//The parameters of meta data analysis
		addMetadataParams();

		// exportParameters takes one of the strings in DEParamConstants.ExportParametersLevels and
		// is registered as "none".
		supportParams.addStringParam("exportParameters",
				"none", DEParamConstants.ExportParametersLevels);

		// The three per-key counts share the value 1000, with 1 below and Integer.MAX_VALUE above.
		supportParams.addIntParam("dataSumNumOfCatVarsPerKey", 1000, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("dataDesNumOfStatObjectsPerKey", 1000, 1, Integer.MAX_VALUE);
        supportParams.addIntParam("dataSumNumOfVarsPerKey", 1000, 1, Integer.MAX_VALUE);
        // bivPairSparseThreshold sits at 5000 inside 1000 to 100000, and dataDesNumOfPairsPerKey
        // sits at 50 inside 1 to 1000.
        supportParams.addIntParam("bivPairSparseThreshold", 5000, 1000, 100000);
        supportParams.addIntParam("dataDesNumOfPairsPerKey", 50, 1, 1000);

		//the parameters of statistics summary calculation
		addStatCalcParams();

		//the UDP parameters
		addUDPParams();

		//the BDP parameters
		addBDPParams();

		//effect size levels
		addEffectSizeLevel();

		//the parameters of interestingness
		supportParams.addBoolParam("dataInterestingness", true);
		// Common interestingness settings come first, then one helper per group; each group uses
		// its own name prefix: IUniCate, IUniCont, IBiCate, IBiCont and IBiMixed.
		addCommonInterestParameters();
		addCatUniInterestParameters();
		addScaUniInterestParameters();
		addCatBivInterestParameters();
		addScaBivInterestParameters();
		addMixedBivInterestParameters();

		// mrJob picks among six job names; dataSum is both the registered value and the first
		// entry in the array.
		supportParams.addStringParam("mrJob", "dataSum", new String[]{"dataSum", "dataDes", "multiKeyDataSum", "multiKeyDataDes","selStrategy", "multiKeySelStrategy"});
	}

	/**
	 * Takes in the whole expected-parameter list from TIDSupportedParams instead of naming each
	 * parameter here, so those names are defined in that class.
	 */
	private static void addTIDParams() {
		supportParams.addExpectParamList(TIDSupportedParams.getSupportedParams());
	}

	/**
	 * List parameters start from a zero-length String array and single-field ones from an empty
	 * string, so no field name is present until a caller supplies one.
	 */
	private static void addMetadataParams(){
		//the user-input field list
		supportParams.addStringListParam("inputFieldList", new String[0]);
		
		//the target field
		supportParams.addStringParam("targetField", "");
		
		//the target field list 
		supportParams.addStringListParam("targetFieldList", new String[0]);

		//the weight field
		supportParams.addStringParam("frequencyWeightField", "");
		
		//the degenerate field list
		supportParams.addStringListParam("degenerateFieldList", new String[0]);

		//the simple-list field list
		supportParams.addStringListParam("simpleListFieldList", new String[0]);

		//singular field for record ID
		supportParams.addStringParam("recordIDField", "");
		//list of fields for record ID
		supportParams.addStringListParam("recordIDFieldList", new String[0]);

		// whether include user-missing values. default is false
		supportParams.addBoolParam("includeUMiss", false);

		// whether include not-valid values. default is false
		supportParams.addBoolParam("includeNotValid", false);
		
		supportParams.addBoolParam("exportMetaDataChangeInfo", false);
		
		// innerMatrixStructureThreshold is a real value at 0.3, bounded by 0.0 and 0.5, so its
		// range tops out below 1.
		supportParams.addRealParam("innerMatrixStructureThreshold", 0.3, 0.0, 0.5);
	}

	/**
	 * Registers summary, percentile, binning, pair-selection and outlier settings; several counts
	 * here have lower bounds above 1, for example maxNOfDistinctValues at 105 with 101 below.
	 */
	private static void addStatCalcParams() {
		//summary stats
		supportParams.addBoolParam("computeSummaryStats", true);
		supportParams.addBoolParam("computeDistSummaryForString", true);

		//specify the maximum number of distinct values
		supportParams.addIntParam("maxNOfDistinctValues", 105, 101, Integer.MAX_VALUE);

		//percentiles
		supportParams.addStringParam("customPercentilesAccuracy", "approximate", DEParamConstants.Ord_AccuracyLevels);
		// Both percentile modes are flags: computeAllPercentiles starts false and
		// computeCustomPercentiles true, with accuracy chosen from
		// DEParamConstants.Ord_AccuracyLevels.
		supportParams.addBoolParam("computeAllPercentiles", false);
		supportParams.addBoolParam("computeCustomPercentiles", true);
		// Each list entry is bounded by 0.0 and 100.0; the starting list is 25, 50 and 75.
		supportParams.addRealListParam("customPercentileList", 0.0, 100.0,
				new Double[] { 25.0, 50.0, 75.0 });

		//specify the method of calculating distribution summary
		supportParams.addStringParam("computeDistSummaryForNumeric",
				"approximate", DEParamConstants.Ord_AccuracyLevels);
		// Bin, cluster and distinct-value caps, each with its own range; for example
		// maxNumOfDistinctValuesInRed starts at 100000, a hundred times the 1000 of
		// maxNumOfDistinctValuesInMap.
		supportParams.addIntParam("maxNumOfBins", 1000, 500, 20000);
		supportParams.addIntParam("maxNumCachedBins", 300, 50, 5000);
		supportParams.addIntParam("maxNumOfClusters", 200, 10, 400);
		supportParams.addIntParam("maxNumOfDistinctValuesInMap", 1000, 500, 20000);
		supportParams.addIntParam("maxNumOfDistinctValuesInRed", 100000, 10000, 200000);
		// compressRangeThreshold is a fraction limited to 0.0 through 0.1 and registered as 0.01.
		supportParams.addRealParam("compressRangeThreshold", 0.01, 0.0, 0.1);

		supportParams.addBoolParam("computeBivStatsForBDP", true);

		// Both pair-selection flags start false.
		supportParams.addBoolParam("computeAllTargetInputPairs", false);
		supportParams.addBoolParam("computeCustomerPairs", false);

		// The expected value is a list whose single sample element is a struct of two string
		// parameters named "0" and "1", each empty, so it goes through addExpectParam rather than
		// one of the typed helpers used elsewhere here.
		supportParams.addExpectParam("customerPairs",
				new ExpectListParam(new ParamValue[]{
						new StructParamValue(new Parameter[]{
								Parameter.makeStringParam("0", ""),
								Parameter.makeStringParam("1", "")})}));

		// Built the same way as customerPairs, but from separate new objects, so the two
		// expectations share no instances.
		supportParams.addExpectParam("selectedFieldPairs",
				new ExpectListParam(new ParamValue[]{
						new StructParamValue(new Parameter[]{
								Parameter.makeStringParam("0", ""),
								Parameter.makeStringParam("1", "")})}));

		supportParams.addBoolParam("identifyExtremeOutliers", true);

		// numOfExtremeOutliers starts at 10 with a floor of 1.
		supportParams.addIntParam("numOfExtremeOutliers", 10, 1, Integer.MAX_VALUE);
		
		// maxNumOfRecordIDFields allows 0 as its lower bound, unlike the counts above, and starts
		// at 3.
		supportParams.addIntParam("maxNumOfRecordIDFields", 3, 0, Integer.MAX_VALUE);
		
		// Scatter-plot bins stay between 10 and 100, starting at 20.
		supportParams.addIntParam("numOfBinsForScatterPlot", 20, 10, 100);
		
		// thresholdForOutliersDetectByCats is a real value at 3.0, bounded by 2.0 and 7.0.
		supportParams.addRealParam("thresholdForOutliersDetectByCats", 3.0, 2.0, 7.0);
	}

	/**
	 * Registers field-preparation settings: three handling modes chosen from fixed string arrays,
	 * field-role and measure-level thresholds, zero-inflation, date and time durations, outliers
	 * and blank trimming.
	 */
	private static void addUDPParams() {
		/*
		 * storage type handling: none or conform
		 */
		supportParams.addStringParam("storageTypeHandling",
				"none", new String[] { "none",
						"conform" });

		/*
		 * field role handling: none, conform or define
		 */
		supportParams.addStringParam("fieldRoleHandling",
				"none", new String[] { "none",
						"conform", "define" });

		// Whether we should accept certain inconsistent measure levels
		supportParams.addStringParam("measureHandling",
				"none", new String[] { "none",
						"conform", "define" });

		// the threshold of missing values and numeric values in field role definition
		supportParams.addRealParam("fieldRoleMissingValueThreshold", 0.5, 0.0, 1.0);
		// fieldRoleNumericValueThreshold starts at 0.95, beside the 0.5 missing-value threshold;
		// both are fractions in 0.0 to 1.0.
		supportParams.addRealParam("fieldRoleNumericValueThreshold", 0.95, 0.0, 1.0);
		// diffNumValueThreshold is 24 within 1 to 100, and diffStrValueThreshold is 100 within 10
		// to 1000.
		supportParams.addIntParam("diffNumValueThreshold", 24, 1, 100);
		supportParams.addIntParam("diffStrValueThreshold", 100, 10, 1000);
		// fieldRoleModeValueThreshold cannot go below 0.5 and starts at 0.95.
		supportParams.addRealParam("fieldRoleModeValueThreshold", 0.95, 0.5, 1.0);

		// the threshold of missing values in level definition
		supportParams.addRealParam("measureLevelMissingValueThreshold", 0.9, 0.5, 1.0);

		/**
		 * the parameters of identifying distribution
		 */
		// the detection of zero-inflation
		supportParams.addBoolParam("zeroInflationDetection", true);
		// Detection and handling are separate flags, and both start true.
		supportParams.addBoolParam("zeroInflationHandling", true);
		// zeroInflationThreashold is an integer from 2 to 7, registered as 3; callers must use
		// this exact key.
		supportParams.addIntParam("zeroInflationThreashold", 3, 2, 7);
		//date and time duration
		supportParams.addBoolParam("computeDateDuration", true);
		
		supportParams.addBoolParam("computeTimeDuration", true);
		
		// referenceDate and referenceTime each take a single real value, 0.0, with no bounds
		// passed.
		supportParams.addRealParam("referenceDate", 0.0);
		
		supportParams.addRealParam("referenceTime", 0.0);
		
		//outlier detection and handling
		supportParams.addStringParam("outlierDetectionMethod", "boxplot", new String[]{"none", "boxplot"});
		// Passes null where other calls pass an upper bound; the registered value is 1.5, with 0.0
		// as the lower bound.
		supportParams.addRealParam("kToControlBoxplotRange", 1.5, 0.0, null);
		
		// Three handling methods; markOut is the registered value and the first entry in the
		// array.
		supportParams.addStringParam("outlierHandlingMethod", "markOut", new String[]{"markOut", "setToMissingVal", "coerceToCutoffVal"});
		
		supportParams.addBoolParam("countUniOutliers", false);
		
		
        // trimTrailingBlank is a boolean kept apart from the trimBlanks choice below.
        supportParams.addBoolParam("trimTrailingBlank", true);
		
		
        // Both the registered value and the allowed strings come from the TrimType enum, not from
        // literals written here.
        supportParams.addStringParam("trimBlanks", 
        		TrimType.NONE.toString(), 
        		TrimType.allStringValues());
	}

	/**
	 * Registers four preparation steps in turn: feature selection, equal-frequency binning,
	 * missing-value handling and supervised merging, each with a switch or mode followed by its
	 * numbers.
	 */
	private static void addBDPParams(){
		/**
		 * the parameters of feature selection
		 */
		supportParams.addStringParam("useFeatureSelection", "numOfFields", new String[]{"none", "auto", "numOfFields"});
		// featureSelectionThreshold starts at 500 with Integer.MAX_VALUE above; the p-value beside
		// it is a fraction at 0.1.
		supportParams.addIntParam("featureSelectionThreshold", 500, 1, Integer.MAX_VALUE);
		supportParams.addRealParam("featureSelectionPValue", 0.1, 0.0, 1.0);

		/**
		 * the parameters of equal-frequency binning
		 */
		supportParams.addBoolParam("useEqualFreqBinning", true);
		// numOfBin4EFBinning is registered as 5 with a floor of 1.
		supportParams.addIntParam("numOfBin4EFBinning", 5, 1, Integer.MAX_VALUE);

		/**
		 * the parameters of missing value handling
		 */
		supportParams.addBoolParam("useMissingValueHandling", true);
		// Stored under the key missingValueHandlingThreshould, which lookups must use exactly; the
		// value is 0.5 within 0.0 to 1.0.
		supportParams.addRealParam("missingValueHandlingThreshould", 0.5, 0.0, 1.0);

		/**
		 * the parameters of supervised merging
		 */
		supportParams.addBoolParam("useSupervisedMerging", true);
		// supervisedMergingThreshold has a floor of 2 rather than 1 and starts at 12.
		supportParams.addIntParam("supervisedMergingThreshold", 12, 2, Integer.MAX_VALUE);
		supportParams.addRealParam("supervisedMergingPValue", 0.1, 0.0, 1.0);
		// supervisedMergingMaxCats starts at 100 with a floor of 1.
		supportParams.addIntParam("supervisedMergingMaxCats", 100, 1, Integer.MAX_VALUE);
	}
	
	/**
	 * Registers the significance level and pairs of low and upper effect-size cut-offs; only
	 * sigLevel is given bounds, and each cut-off takes a bare real value.
	 */
	private static void addEffectSizeLevel() {
		supportParams.addRealParam("sigLevel", 0.05, 0.0, 1.0);
		
		supportParams.addBoolParam("computeEffectSizeCI", false);
		
		// Each low value is below its upper partner, here 0.04 and 0.13, and the same pair
		// reappears as the middle entries of IUniContDistShapeST.
		supportParams.addRealParam("scaUniLowLevelAssessEffSize", 0.04);

		supportParams.addRealParam("scaUniUppLevelAssessEffSize", 0.13);

		supportParams.addRealParam("catUniLowLevelAssessEffSize", 0.2);

		supportParams.addRealParam("catUniUppLevelAssessEffSize", 0.6);

		// The 0.04 and 0.36 pair matches the middle entries of IBiContAssociationST and
		// IBiMixedAssociationST.
		supportParams.addRealParam("scaBivPeasonLowLevelAssessEffSize", 0.04);

		supportParams.addRealParam("scaBivPeasonUppLevelAssessEffSize", 0.36);

		// The 0.2 and 0.6 pair recurs for the paired, categorical bivariate and two-category
		// cut-offs and matches catUni.
		supportParams.addRealParam("scaBivPairedSSTLowLevelAssessEffSize", 0.2);

		supportParams.addRealParam("scaBivPairedSSTUppLevelAssessEffSize", 0.6);

		supportParams.addRealParam("catBivLowLevelAssessEffSize", 0.2);

		supportParams.addRealParam("catBivUppLevelAssessEffSize", 0.6);

		// twoCatLevelAssessEffSize lacks the Low in its siblings' names, so it is read only by
		// this exact key.
		supportParams.addRealParam("twoCatLevelAssessEffSize", 0.2);

		supportParams.addRealParam("twoCatUppLevelAssessEffSize", 0.6);

		// moreCat reuses the 0.04 and 0.36 pair.
		supportParams.addRealParam("moreCatLowLevelAssessEffSize", 0.04);

		supportParams.addRealParam("moreCatUppLevelAssessEffSize", 0.36);
	}
	
	/**
	 * The scale univariate interestingness parameters.
	 */
	private static void addScaUniInterestParameters() {
		//weights
		supportParams.addBoolParam("IUniContCompleteFlag", true);
		// Each measure follows one pattern: a flag, a weight in 0.0 to 1.0 and, where present, an
		// ST list paired with an IT list of the same length, four entries each in this method.
		supportParams.addRealParam("IUniContCompleteWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IUniContOutliersFlag", true);
		supportParams.addRealParam("IUniContOutliersWeight", 1.0, 0.0, 1.0);
		// The last ST entry is positive infinity, which is why this list's upper bound is
		// POSITIVE_INFINITY rather than 1.0; IT climbs 0, 0.33, 0.67, 1.0, with one entry per ST
		// entry.
		supportParams.addRealListParam("IUniContOutliersST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 0.5, 2.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IUniContOutliersIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IUniContAsymmetryFlag", true);
		supportParams.addRealParam("IUniContAsymmetryWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IUniContAsymmetryST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 2.0, 4.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IUniContAsymmetryIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IUniContPeakednessFlag", true);
		supportParams.addRealParam("IUniContPeakednessWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IUniContPeakednessST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 2.0, 4.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IUniContPeakednessIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IUniContDistShapeFlag", true);
		supportParams.addRealParam("IUniContDistShapeWeight", 1.0, 0.0, 1.0);
		// The middle entries 0.04 and 0.13 equal scaUniLowLevelAssessEffSize and
		// scaUniUppLevelAssessEffSize.
		supportParams.addRealListParam("IUniContDistShapeST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 0.04, 0.13, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IUniContDistShapeIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
	}

	/**
	 * Registers settings used across groups: completeness lists, a display count, a data-quality
	 * range with a ceiling, and missing-pattern lists with two extra reals.
	 */
	private static void addCommonInterestParameters() {
		supportParams.addRealListParam("ICompleteST", 0.0, 1.0, new Double[]{0.0, 0.3, 0.7, 1.0});
		supportParams.addRealListParam("ICompleteIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		// IInfluentialDisplayStrategyN is the integer 1, with no bounds passed.
		supportParams.addIntParam("IInfluentialDisplayStrategyN", 1);

		// IDQRange is the two-entry integer list 3 and 30, each entry at least 1; IDQCeiling
		// beside it is an unbounded 10.
		supportParams.addIntListParam("IDQRange", 1, Integer.MAX_VALUE, new Integer[]{3, 30});
		supportParams.addIntParam("IDQCeiling", 10);
		supportParams.addRealListParam("IBiMissingPatternsST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IBiMissingPatternsIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
		// The values 0.95 and 5.0 are passed without bounds, unlike the two lists above.
		supportParams.addRealParam("IBiMissingPatternsCI", 0.95);
		supportParams.addRealParam("IBiMissingPatternsFT", 5.0);
	}

	/**
	 * The categorical univariate interestingness parameters.
	 */
	private static void addCatUniInterestParameters() {
		//weights
		supportParams.addBoolParam("IUniCateCompleteFlag", true);
		// All three categorical univariate measures start enabled; the influential-category and
		// imbalance lists share the ST entries 0, 0.2, 0.6, 1.0.
		supportParams.addRealParam("IUniCateCompleteWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IUniCateInfluentialCategoriesFlag", true);
		supportParams.addRealParam("IUniCateInfluentialCategoriesWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IUniCateInfluentialCategoriesST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IUniCateInfluentialCategoriesIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IUniCateImbalanceFlag", true);
		supportParams.addRealParam("IUniCateImbalanceWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IUniCateImbalanceST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IUniCateImbalanceIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
	}

	/**
	 * The categorical bivariate interestingness parameters.
	 */
	private static void addCatBivInterestParameters() {
		//weights
		supportParams.addBoolParam("IBiCateCompleteFlag", false);
		// Completeness and missing patterns start disabled for categorical pairs, while
		// association, influential groups and monotonicity start enabled.
		supportParams.addRealParam("IBiCateCompleteWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IBiCateAssociationFlag", true);
		supportParams.addRealParam("IBiCateAssociationWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiCateAssociationST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IBiCateAssociationIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiCateMissingPatternsFlag", false);
		supportParams.addRealParam("IBiCateMissingPatternsWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IBiCateInfluentialGroupsFlag", true);
		supportParams.addRealParam("IBiCateInfluentialGroupsWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiCateInfluentialGroupsST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IBiCateInfluentialGroupsIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiCateMonotonicityFlag", true);
		supportParams.addRealParam("IBiCateMonotonicityWeight", 1.0, 0.0, 1.0);
		// Monotonicity uses 0.4 and 0.7 as its middle ST entries instead of 0.2 and 0.6.
		supportParams.addRealListParam("IBiCateMonotonicityST", 0.0, 1.0, new Double[]{0.0, 0.4, 0.7, 1.0});
		supportParams.addRealListParam("IBiCateMonotonicityIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		// IBiCateRater starts false, with middle ST entries 0.3 and 0.7.
		supportParams.addBoolParam("IBiCateRaterFlag", false);
		supportParams.addRealParam("IBiCateRaterWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiCateRaterST", 0.0, 1.0, new Double[]{0.0, 0.3, 0.7, 1.0});
		supportParams.addRealListParam("IBiCateRaterIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiCateInfluentialCategoriesFlag", false);
		supportParams.addRealParam("IBiCateInfluentialCategoriesWeight", 1.0, 0.0, 1.0);
		// These two lists hold five entries instead of four: ST ends with 1.0 and then positive
		// infinity, and IT repeats 1.0 at its end, so both lists stay the same length.
		supportParams.addRealListParam("IBiCateInfluentialCategoriesST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 0.2, 0.6, 1.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IBiCateInfluentialCategoriesIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0, 1.0});
	}

	/**
	 * The scale bivariate interestingness parameters.
	 */

	private static void addScaBivInterestParameters() {
		//weights
		supportParams.addBoolParam("IBiContCompleteFlag", false);
		// Completeness and missing patterns start disabled here as well.
		supportParams.addRealParam("IBiContCompleteWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IBiContMissingPatternsFlag", false);
		supportParams.addRealParam("IBiContMissingPatternsWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IBiContAssociationFlag", true);
		supportParams.addRealParam("IBiContAssociationWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiContAssociationST", 0.0, 1.0, new Double[]{0.0, 0.04, 0.36, 1.0});
		supportParams.addRealListParam("IBiContAssociationIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiContOutliersFlag", true);
		supportParams.addRealParam("IBiContOutliersWeight", 1.0, 0.0, 1.0);
		// ST has middle entries 2 and 3 and ends in positive infinity; IBiContOutliersThreshold
		// below is a separate, unbounded 3.0.
		supportParams.addRealListParam("IBiContOutliersST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 2.0, 3.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IBiContOutliersIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
		supportParams.addRealParam("IBiContOutliersThreshold", 3.0);

		supportParams.addBoolParam("IBiContMeansComparisonFlag", true);
		supportParams.addRealParam("IBiContMeansComparisonWeight", 1.0, 0.0, 1.0);
		// Means comparison uses 0.2 and 0.6, again ending in positive infinity, so this list's
		// bound is POSITIVE_INFINITY.
		supportParams.addRealListParam("IBiContMeansComparisonST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 0.2, 0.6, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IBiContMeansComparisonIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

	}

	/**
	 * The mixed bivariate interestingness parameters.
	 */
	private static void addMixedBivInterestParameters() {
		//weights
		supportParams.addBoolParam("IBiMixedCompleteFlag", false);
		// Every mixed-pair measure except association starts disabled.
		supportParams.addRealParam("IBiMixedCompleteWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IBiMixedMissingPatternsFlag", false);
		supportParams.addRealParam("IBiMixedMissingPatternsWeight", 1.0, 0.0, 1.0);

		supportParams.addBoolParam("IBiMixedAssociationFlag", true);
		supportParams.addRealParam("IBiMixedAssociationWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiMixedAssociationST", 0.0, 1.0, new Double[]{0.0, 0.04, 0.36, 1.0});
		supportParams.addRealListParam("IBiMixedAssociationIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiMixedLinearityFlag", false);
		supportParams.addRealParam("IBiMixedLinearityWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiMixedLinearityST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IBiMixedLinearityIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiMixedUnusualCateMeanFlag", false);
		supportParams.addRealParam("IBiMixedUnusualCateMeanWeight", 1.0, 0.0, 1.0);
		// The unusual-mean and unusual-variance ST lists share the middle entries 2 and 3 with
		// IBiContOutliersST.
		supportParams.addRealListParam("IBiMixedUnusualCateMeanST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 2.0, 3.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IBiMixedUnusualCateMeanIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});

		supportParams.addBoolParam("IBiMixedUnusualCateVarFlag", false);
		supportParams.addRealParam("IBiMixedUnusualCateVarWeight", 1.0, 0.0, 1.0);
		supportParams.addRealListParam("IBiMixedUnusualCateVarST", 0.0, Double.POSITIVE_INFINITY, new Double[]{0.0, 2.0, 3.0, Double.POSITIVE_INFINITY});
		supportParams.addRealListParam("IBiMixedUnusualCateVarIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
	}

	// Returns all supported parameters gathered by the methods above.
	public static Parameters getSupportedParameters() {
		// Reads the generator that the static block filled; class initialization completes before
		// this static method runs, so all the registrations above are already in place.
		return supportParams.getParameters();
	}

}
