/*
 * Gathers the option groups for one descriptives run into a single object. That object parses the
 * groups from a parameter set, checks them and turns on any options that other options depend on.
 * parseAndValidateParameters parses every group, runs the validators, then parses again. A
 * validator either throws ACException for a setting it cannot repair, or switches on a required
 * option. To do so it writes both the settings field and the MutableParameters entry and sends a
 * warning naming the changed parameter and the one that caused it. Two decision methods then
 * combine field lists with statistics flags to choose which passes run.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorSettings;
import com.qualara.ac.descriptives.base.DEMessageService;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class to retrieve all parameter settings
 */
public class DESettings {

    /**
     * @return copyright information.
     */
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
	/**
	 * Shared by every instance; each debug and error call is guarded by a level check so the
	 * message is built only when that level is enabled.
	 */
	private static Logger log = Logger.getLogger(DESettings.class);

	/**
	 * One settings object per option group. The constructor replaces these null initializers, so
	 * the getters return a non-null object even before any parsing. The validators write some
	 * fields of these objects directly rather than through their setters.
	 */
	protected FieldSettings fieldSettings = null;
	protected StatCalcSettings statCalcSettings = null;
	protected UDPSettings udpSettings = null;
	protected BDPSettings bdpSettings = null;
	protected DataInterestingnessSettings diSettings = null;
	protected TIDetectorSettings tidSettings = null;

	/**
	 * Each group starts in whatever default state its own constructor gives, until parseParameters
	 * fills it from a parameter set.
	 */
	public DESettings() {
		fieldSettings = new FieldSettings();
		statCalcSettings = new StatCalcSettings();
		udpSettings = new UDPSettings();
		bdpSettings = new BDPSettings();
		diSettings = new DataInterestingnessSettings();
		tidSettings = new TIDetectorSettings();
	}

	/**
	 * Parses, validates and reconciles everything in a fixed order, and may rewrite entries in
	 * params as a side effect. Any ACException is logged and rethrown unchanged, and any other
	 * exception is wrapped in an ACException with SETTINGS_ERROR. The caller therefore only ever
	 * sees ACException.
	 */
	public void parseAndValidateParameters(MutableParameters params, VarList varList) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Parse and validate all parameters");

		// The validators read values set by the first parse. Some of them change only params, such
		// as zeroInflationDetection and customPercentilesAccuracy, without touching the matching
		// field. The second parse is what brings those changes into the settings objects.
		try {
			// Parse parameters first
			parseParameters(params, varList);

			// Validate parameters
			validateFieldSettings();
			// The DI checks come before the repair steps, so invalid interestingness settings fail
			// the call before any parameter is rewritten. UDP runs before BDP and StatCalc, and
			// BDP before StatCalc, because the later validators read flags that the earlier ones
			// may have switched on. An example is isComputeBivStatsForBDP, which is used to pick
			// the warning in validateStatCalcSettings.
			validateDISettings(params);
			validateUDPSettings(params);
			validateBDPSettings(params);
			validateStatCalcSettings(params);

			// Parse again to pick up the adjusted parameters
			parseParameters(params, varList);
		} catch (ACException acEx) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Parsing parameters failed" + acEx);
			// Rethrown as is so that its specific message survives; the generic branch below would
			// replace it with SETTINGS_ERROR.
			throw acEx;
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Parsing parameters failed" + e);
			throw new ACException(e, ACMessages.SETTINGS_ERROR);
		}
	}

	/**
	 * udpSettings must be parsed before fieldSettings, because field parsing takes its
	 * storage-type and trust-measure flags. The other groups read only the parameter set, and
	 * tidSettings also reads the variable list.
	 */
	public void parseParameters(Parameters parameters, VarList varList) {
		statCalcSettings.parseParameters(parameters);
		udpSettings.parseParameters(parameters);
		bdpSettings.parseParameters(parameters);
		diSettings.parseParameters(parameters);
		fieldSettings.parseParameters(parameters, varList, udpSettings.isDiscoveryStorageType(), udpSettings.isTrustMeasure());
		tidSettings.parseParameters(parameters, varList);
	}

	/***********************************************
	 * Getters
	 ************************************************/
	public boolean isRunDataSummary() {
		// True when at least one of three kinds of field has the summary work it needs. Example:
		// no categorical fields and three scale fields with only computeSummaryStats on gives true
		// through the second test. Any time field alone is also enough.
		boolean result = false;

		if (!fieldSettings.getCatIndexList().isEmpty() && statCalcSettings.isComputeDistSummaryForString())
			result = true;

		// Skipped once an earlier test has already succeeded. Scale fields count here if either
		// summary stats or ordinal statistics are requested.
		if (!result && !fieldSettings.getScaIndexList().isEmpty() && (statCalcSettings.isComputeSummaryStats() || statCalcSettings.getOrdStatSettings().isComputeOrdStat())) {
			result = true;
		}

		if (!result && tidSettings.getNumOfTimeFields() > 0) {
			result = true;
		}

		return result;
	}

	public boolean isRunDataDescriptive() {
		// True when scale fields need exact percentiles or extreme-outlier detection, when any
		// field is selected, or when a bivariate field pair exists and bivariate statistics are
		// on. The tests run in that order and stop at the first success.
		boolean result = false;
		// The accuracy level is compared with the literal "exact"; any other value, such as
		// "approximate", does not trigger this pass through the first test.
		String ordAccurayLevel = statCalcSettings.getOrdStatSettings().getAccurayLevel();
		if (!fieldSettings.getScaIndexList().isEmpty() ) {
			if (!result && ordAccurayLevel.equals("exact"))
				result = true;
			if (!result && statCalcSettings.isIdentifyExtremeOutliers())
				result = true;
		}	
		
		if (!result && !fieldSettings.getSelectedFieldIndexList().isEmpty())
			result = true;

		if (!result && fieldSettings.hasBivFieldPair() && statCalcSettings.isComputeBivStats())
			result = true;

		return result;
	}

	public FieldSettings getFieldSettings() {
		return fieldSettings;
	}

	public StatCalcSettings getStatCalcSettings() {
		return statCalcSettings;
	}

	public UDPSettings getUdpSettings() {
		return udpSettings;
	}

	public BDPSettings getBdpSettings() {
		return bdpSettings;
	}

	public DataInterestingnessSettings getDISettings() {
		return diSettings;
	}

	public TIDetectorSettings getTidSettings() {
		return tidSettings;
	}

	/***********************************************
	 * Validators
	 ************************************************/
	private void validateFieldSettings() {
		// Counts fields across the categorical, scale and time groups. For example, 0 + 0 + 0
		// rejects the run, while 0 + 0 + 1 time field is enough.
		int numFields = fieldSettings.getNumOfCatVars() + fieldSettings.getNumOfScaVars() + tidSettings.getNumOfTimeFields();
		if (numFields <= 0) {
			throw new ACException("No fields are specified for DE to handle", ACMessages.SETTINGS_ERROR);
		}
	}

	/**
	 * Runs last among the validators, so it sees the summary-stats and percentile flags already
	 * raised by the UDP and BDP checks.
	 */
	private void validateStatCalcSettings(MutableParameters params) {
		// Check and set proper flag for customer pairs
		if (fieldSettings.isCustomerPairListEmpty()) {
			// The computeCustomerPairs parameter is always rewritten to match whether customer
			// pairs exist, whatever its incoming value.
			params.setParameter(Parameter.makeBoolParam("computeCustomerPairs", false));
		} else {
			// Set directly on the field as well, so the bivariate warning below can name
			// computeCustomerPairs without waiting for the second parse.
			statCalcSettings.isComputeCustomerPairs = true;
			params.setParameter(Parameter.makeBoolParam("computeCustomerPairs", true));
		}

		// Check extreme outlier 
		if (statCalcSettings.isIdentifyExtremeOutliers()) {
			// Set proper OutlierDetectionMethod
			if (udpSettings.getOutlierDetectionMethod().equals("none")) {
				// Each repair writes the parameter before sending the warning, because
				// sendWarningMessage reads both values back from params. Writing them in the other
				// order would report the old value.
				params.setParameter(Parameter.makeStringParam("outlierDetectionMethod", "boxplot"));
				udpSettings.outlierDetectionMethod = "boxplot";
				sendWarningMessage(params.getParameter("outlierDetectionMethod"), params.getParameter("identifyExtremeOutliers"));
			}

			// Set compute summary stats
			if (!statCalcSettings.isComputeSummaryStats()) {
				statCalcSettings.isComputeSummaryStats = true;
				params.setParameter(Parameter.makeBoolParam("computeSummaryStats", true));
				sendWarningMessage(params.getParameter("computeSummaryStats"), params.getParameter("identifyExtremeOutliers"));
			}

			// Set AccuracyLevel for numeric
			if (!statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
				// Here the percentile accuracy is written under the computeDistSummaryForNumeric
				// key, while the UDP and BDP repairs use customPercentilesAccuracy. The field
				// itself is set to "approximate" in both cases.
				params.setParameter(Parameter.makeStringParam("computeDistSummaryForNumeric", "approximate"));
				statCalcSettings.ordStatSettings.accurayLevel = "approximate";
				sendWarningMessage(params.getParameter("computeDistSummaryForNumeric"), params.getParameter("identifyExtremeOutliers"));
			}
		}

		// If biv computation is requested but numeric percentile accuracy level isn't requested.
		if (statCalcSettings.isComputeBivStats() && !statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
			params.setParameter(Parameter.makeStringParam("computeDistSummaryForNumeric", "approximate"));
			statCalcSettings.ordStatSettings.accurayLevel = "approximate";
			// Only one reason is reported, chosen in the order BDP request, all target-input
			// pairs, customer pairs. If none of these flags is on, the accuracy still changes but
			// no warning is sent.
			if (statCalcSettings.isComputeBivStatsForBDP()) {
				sendWarningMessage(params.getParameter("computeDistSummaryForNumeric"), params.getParameter("computeBivStatsForBDP"));
			} else if (statCalcSettings.isComputeAllTargetInputPairs()) {
				sendWarningMessage(params.getParameter("computeDistSummaryForNumeric"), params.getParameter("computeAllTargetInputPairs"));
			} else if (statCalcSettings.isComputeCustomerPairs()) {
				sendWarningMessage(params.getParameter("computeDistSummaryForNumeric"), params.getParameter("computeCustomerPairs"));
			}
		}
	}

	/**
	 * Each block below follows the same pattern: a requesting option is on, a required option is
	 * off, so the code sets the required option in the field and in params and sends a warning.
	 * Later blocks see the earlier changes because the fields are updated right away.
	 */
	private void validateUDPSettings(MutableParameters params) {
		// Set proper Measure Handling method
		if (udpSettings.isDiscoveryStorageType() && udpSettings.getMeasureHandling().equals("none")) {
			// The discovery storage type needs a measure-handling mode, so "none" is replaced with
			// "conform". The block below then sees a mode other than "none" and turns on the
			// summaries that mode needs.
			params.setParameter(Parameter.makeStringParam("measureHandling", "conform"));
			udpSettings.measureHandling = "conform";
			sendWarningMessage(params.getParameter("measureHandling"), params.getParameter("storageTypeHandling"));
		}

		// If conform or respect measurement level, needs to run categorical
		// summary
		if (!udpSettings.getMeasureHandling().equals("none")) {
			// Set category summary
			if (!statCalcSettings.isComputeDistSummaryForString()) {
				statCalcSettings.isComputeDistSummaryForString = true;
				params.setParameter(Parameter.makeBoolParam("computeDistSummaryForString", true));
				sendWarningMessage(params.getParameter("computeDistSummaryForString"), params.getParameter("measureHandling"));
			}

			// Set summary stats
			if (!statCalcSettings.isComputeSummaryStats()) {
				statCalcSettings.isComputeSummaryStats = true;
				params.setParameter(Parameter.makeBoolParam("computeSummaryStats", true));
				sendWarningMessage(params.getParameter("computeSummaryStats"), params.getParameter("measureHandling"));
			}

			// Set AccuracyLevel for numeric
			if (!statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
				// Only the parameter and the accuracy field change. The test on this line goes
				// through isComputeOrdStat, which later blocks call again to avoid repeated
				// warnings.
				params.setParameter(Parameter.makeStringParam("customPercentilesAccuracy", "approximate"));
				statCalcSettings.ordStatSettings.accurayLevel = "approximate";
				sendWarningMessage(params.getParameter("customPercentilesAccuracy"), params.getParameter("measureHandling"));
			}
		}

		// If field role handling is requested, need to run category and numeric summary.
		if (!udpSettings.getFieldRoleHandling().equals("none")) {
			// Set category summary
			if (!statCalcSettings.isComputeDistSummaryForString()) {
				statCalcSettings.isComputeDistSummaryForString = true;
				params.setParameter(Parameter.makeBoolParam("computeDistSummaryForString", true));
				sendWarningMessage(params.getParameter("computeDistSummaryForString"), params.getParameter("fieldRoleHandling"));
			}

			// Set summary stats
			if (!statCalcSettings.isComputeSummaryStats()) {
				statCalcSettings.isComputeSummaryStats = true;
				params.setParameter(Parameter.makeBoolParam("computeSummaryStats", true));
				sendWarningMessage(params.getParameter("computeSummaryStats"), params.getParameter("fieldRoleHandling"));
			}

			// Set AccuracyLevel for numeric
			if (!statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
				params.setParameter(Parameter.makeStringParam("customPercentilesAccuracy", "approximate"));
				statCalcSettings.ordStatSettings.accurayLevel = "approximate";
				sendWarningMessage(params.getParameter("customPercentilesAccuracy"), params.getParameter("fieldRoleHandling"));
			}
		}

		// If date or time duration is requested but summary stats aren't requested.
		if (udpSettings.isComputeDateDuration() && !statCalcSettings.isComputeSummaryStats()) {
			statCalcSettings.isComputeSummaryStats = true;
			params.setParameter(Parameter.makeBoolParam("computeSummaryStats", true));
			sendWarningMessage(params.getParameter("computeSummaryStats"), params.getParameter("computeDateDuration"));
		}

		// Either duration option alone is enough. If both are on, only the first one sets summary
		// stats and warns, because the second test then finds it already set.
		if (udpSettings.isComputeTimeDuration() && !statCalcSettings.isComputeSummaryStats()) {
			statCalcSettings.isComputeSummaryStats = true;
			params.setParameter(Parameter.makeBoolParam("computeSummaryStats", true));
			sendWarningMessage(params.getParameter("computeSummaryStats"), params.getParameter("computeTimeDuration"));
		}

		// If outlier counting is requested but outlier detection method isn't specified.
		if (udpSettings.isCountUniOutlier() && udpSettings.getOutlierDetectionMethod().equals("none")) {
			// Choosing boxplot here also triggers the outlier block below, which adds summary
			// stats and approximate percentiles when they are missing.
			udpSettings.outlierDetectionMethod = "boxplot";
			params.setParameter(Parameter.makeStringParam("outlierDetectionMethod", "boxplot"));
			sendWarningMessage(params.getParameter("outlierDetectionMethod"), params.getParameter("countUniOutliers"));
		}

		// If outlier detection is performed but summary stats aren't requested.
		if (!udpSettings.getOutlierDetectionMethod().equals("none")) {
			// Set summary stats
			if (!statCalcSettings.isComputeSummaryStats()) {
				statCalcSettings.isComputeSummaryStats = true;
				params.setParameter(Parameter.makeBoolParam("computeSummaryStats", true));
				sendWarningMessage(params.getParameter("computeSummaryStats"), params.getParameter("outlierDetectionMethod"));
			}

			// If percentile accuracy hasn't been set, make it approximate.
			if (!statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
				params.setParameter(Parameter.makeStringParam("customPercentilesAccuracy", "approximate"));
				statCalcSettings.ordStatSettings.accurayLevel = "approximate";
				sendWarningMessage(params.getParameter("customPercentilesAccuracy"), params.getParameter("outlierDetectionMethod"));
			}
		}

		// If trim blanks is requested but categorical summary isn't requested.
		if (udpSettings.isTrimBlank() && !statCalcSettings.isComputeDistSummaryForString()) {
			statCalcSettings.isComputeDistSummaryForString = true;
			params.setParameter(Parameter.makeBoolParam("computeDistSummaryForString", true));
			sendWarningMessage(params.getParameter("computeDistSummaryForString"), params.getParameter("trimBlanks"));
		}

		// If zero inflation handling is requested but zero inflation isn't computed.
		if (udpSettings.isZeroInflationHandling() && !udpSettings.isZeroInflationDetection()) {
			// Only the parameter changes; udpSettings still reports detection as off until the
			// second parse. So the zero-inflation accuracy check below does not fire for this case
			// in the current pass.
			params.setParameter(Parameter.makeBoolParam("zeroInflationDetection", true));
			sendWarningMessage(params.getParameter("zeroInflationDetection"), params.getParameter("zeroInflationHandling"));
		}

		// If zero inflation is computed but percentile accuracy isn't requested.
		if (udpSettings.isZeroInflationDetection() && !statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
			params.setParameter(Parameter.makeStringParam("customPercentilesAccuracy", "approximate"));
			statCalcSettings.ordStatSettings.accurayLevel = "approximate";
			sendWarningMessage(params.getParameter("customPercentilesAccuracy"), params.getParameter("zeroInflationDetection"));
		}
	}

	/**
	 * Target-dependent binning and selection options are turned off when no target field exists.
	 * The options that remain on then force bivariate statistics and percentile settings.
	 */
	private void validateBDPSettings(MutableParameters params) {
		// Without target fields, turn off the target-dependent options
		if (fieldSettings.getTargetIndexList().isEmpty()) {
			if (bdpSettings.isUseFeaSel()) {
				// Feature selection is switched off through the string value "none". The other
				// options are plain booleans.
				bdpSettings.useFeatureSelection = "none";
				params.setParameter(Parameter.makeStringParam("useFeatureSelection", "none"));
				sendWarningMessage(params.getParameter("useFeatureSelection"), params.getParameter("targetFieldList"));
			}

			if (bdpSettings.isUseEFBinning()) {
				bdpSettings.isUseEFBinning = false;
				params.setParameter(Parameter.makeBoolParam("useEqualFreqBinning", false));
				sendWarningMessage(params.getParameter("useEqualFreqBinning"), params.getParameter("targetFieldList"));
			}

			if (bdpSettings.isUseSupMerg()) {
				bdpSettings.isUseSupMerg = false;
				params.setParameter(Parameter.makeBoolParam("useSupervisedMerging", false));
				sendWarningMessage(params.getParameter("useSupervisedMerging"), params.getParameter("targetFieldList"));
			}

			if (bdpSettings.isUseMisValHandling()) {
				bdpSettings.isUseMisValHandling = false;
				params.setParameter(Parameter.makeBoolParam("useMissingValueHandling", false));
				sendWarningMessage(params.getParameter("useMissingValueHandling"), params.getParameter("targetFieldList"));
			}

			if (statCalcSettings.isComputeBivStatsForBDP()) {
				statCalcSettings.isComputeBivStatsForBDP = false;
				params.setParameter(Parameter.makeBoolParam("computeBivStatsForBDP", false));
				sendWarningMessage(params.getParameter("computeBivStatsForBDP"), params.getParameter("targetFieldList"));
			}
		}

		// Any one of the three options forces computeBivStatsForBDP. A warning naming the first
		// active option is sent even when the flag was already on.
		if (bdpSettings.isUseFeaSel() || bdpSettings.isUseMisValHandling() || bdpSettings.isUseSupMerg()) {
			if (!statCalcSettings.isComputeBivStatsForBDP()) {
				statCalcSettings.isComputeBivStatsForBDP = true;
				params.setParameter(Parameter.makeBoolParam("computeBivStatsForBDP", true));
			}

			if (bdpSettings.isUseFeaSel()) {
				sendWarningMessage(params.getParameter("computeBivStatsForBDP"), params.getParameter("useFeatureSelection"));
			} else if (bdpSettings.isUseMisValHandling()) {
				sendWarningMessage(params.getParameter("computeBivStatsForBDP"), params.getParameter("useMissingValueHandling"));
			} else if (bdpSettings.isUseSupMerg()) {
				sendWarningMessage(params.getParameter("computeBivStatsForBDP"), params.getParameter("useSupervisedMerging"));
			}
		}

		// If equal freq binning is requested but percentile accuracy isn't requested.
		if (bdpSettings.isUseEFBinning()) {
			if (!statCalcSettings.getOrdStatSettings().isComputeOrdStat()) {
				params.setParameter(Parameter.makeStringParam("customPercentilesAccuracy", "approximate"));
				statCalcSettings.ordStatSettings.accurayLevel = "approximate";
				sendWarningMessage(params.getParameter("customPercentilesAccuracy"), params.getParameter("useEqualFreqBinning"));
			}

			// Set custom percentile parameter
			List<Double> percentages = bdpSettings.getPercentages4EFBinning();
			percentages.addAll(statCalcSettings.getOrdStatSettings().getPercentages());
			Collections.sort(percentages);

			List<ParamValue> perctParams = new ArrayList<ParamValue>();
			for (Double perct : percentages) {
				// Values are stored as fractions but written as percents. For example, 0.25
				// becomes a RealParamValue of 25.0.
				perctParams.add(new RealParamValue(perct * 100));
			}
			params.setParameter(Parameter.makeBoolParam("computeCustomPercentiles", true));
			params.setParameter(new Parameter("customPercentileList", new ListParamValue(perctParams)));
			// The field keeps the merged fractions in the 0 to 1 range, while the parameter holds
			// the values scaled by 100.
			statCalcSettings.ordStatSettings.percentages = percentages;

			sendWarningMessage(params.getParameter("customPercentileList"), params.getParameter("useEqualFreqBinning"));
		}
	}

	private void validateDISettings(MutableParameters params) {
		// Only checked when interestingness is needed. Each failure throws the bare SETTINGS_ERROR
		// and does not change any parameter.
		if (diSettings.isNeedDI()) {
			// Check significant level
			if (MissingValue.isMissing(diSettings.getSigLevel())) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			} else if (Double.compare(diSettings.getSigLevel(), 0.1) != 0 && Double.compare(diSettings.getSigLevel(), 0.05) != 0 && Double.compare(diSettings.getSigLevel(), 0.01) != 0) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			// Check individual criteria IT and ST
			List<Double> st = diSettings.getiCompleteST();
			List<Double> it = diSettings.getiCompleteIT();
			double stlow = diSettings.getiCompleteSTLow();
			double stupp = diSettings.getiCompleteSTUpp();
			// The same test is repeated for each of the seven criteria. Both threshold lists must
			// be present and of equal length, and the lower bound must be strictly less than the
			// upper. Example: low 0.3 and upp 0.3 throws, as do lists of sizes 3 and 2.
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			st = diSettings.getiUniContOutliersST();
			it = diSettings.getiUniContOutliersIT();
			stlow = diSettings.getiUniContOutliersSTLow();
			stupp = diSettings.getiUniContOutliersSTUpp();
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			st = diSettings.getiUniContAsymmetryST();
			it = diSettings.getiUniContAsymmetryIT();
			stlow = diSettings.getiUniContAsymmetrySTLow();
			stupp = diSettings.getiUniContAsymmetrySTUpp();
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			st = diSettings.getiUniContPeakednessST();
			it = diSettings.getiUniContPeakednessIT();
			stlow = diSettings.getiUniContPeakednessSTLow();
			stupp = diSettings.getiUniContPeakednessSTUpp();
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			st = diSettings.getiUniContDistShapeST();
			it = diSettings.getiUniContDistShapeIT();
			stlow = diSettings.getiUniContDistShapeSTLow();
			stupp = diSettings.getiUniContDistShapeSTUpp();
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			st = diSettings.getiUniCateImbalanceST();
			it = diSettings.getiUniCateImbalanceIT();
			stlow = diSettings.getiUniCateImbalanceSTLow();
			stupp = diSettings.getiUniCateImbalanceSTUpp();
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

			st = diSettings.getiUniCateInfluentialCategoriesST();
			it = diSettings.getiUniCateInfluentialCategoriesIT();
			stlow = diSettings.getiUniCateInfluentialCategoriesSTLow();
			stupp = diSettings.getiUniCateInfluentialCategoriesSTUpp();
			if (st == null || it == null || st.size() != it.size() || stlow >= stupp) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}
		}
	}

	/***********************************************
	 * Wrapped message 
	 ************************************************/
	private void sendWarningMessage(Parameter paramA, Parameter paramB) {
		// Sends nothing if either parameter, or either parameter's value, is missing from params,
		// so repairs on absent parameters happen without a warning. The message arguments are name
		// A, raw value A, name B and raw value B, in that order.
		if (paramA != null && paramB != null && paramA.getValue() != null && paramB.getValue() != null)
			DEMessageService.getIntance().sendWarningMessage(Messages.PARAMA_SETTO_EXPECT_BECAUSE_PARAMB,
					new Object[] { paramA.getName(), paramA.getValue().getRawValue(), paramB.getName(), paramB.getValue().getRawValue() });
	}
}
