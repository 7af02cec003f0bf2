package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.actimeseries.datetime.PeriodCalculateRule;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Time Intervals detector related settings
 */
public class TIDetectorSettings {
	// essential information
	public static final String STD_DATE_TIME_FIELD_LIST = "stdDateTimeFieldList";
	public static final String NON_STD_DATE_TIME_FIELD_LIST = "nonStdDateTimeFieldList";
	public static final String NUM_OF_SAMPLES = "numOfSamples";
	public static final String PERIOD_CALCULATE_RULE = "periodCalculateRule";

	// advanced information
	public static final String MAX_NUM_TIME_FIELDS = "maxNumOfTimeFields";
	public static final String THRESHOLD_ALPHA = "thresholdAlpha";
	public static final String THRESHOLD_BETA = "thresholdBeta";
	public static final String DIFF_NUM_VALUE_THRESHOLD = "tfDiffNumValueThreshold";
	public static final String MISSING_VALUE_THRESHOLD = "tmMissingValueThreshold";

	protected List<Integer> stdTimeIndexList = new ArrayList<Integer>();
	protected List<List<Integer>> nonStdTimeIndexList = new ArrayList<List<Integer>>();
	protected int numOfSamples = 5000;
	protected PeriodCalculateRule periodRule = PeriodCalculateRule.OPT_0;
	protected int maxNumOfTimeFields = 5;
	protected double thresholdAlpha = 0.90;
	protected double thresholdBeta = 0.90;
	protected int diffNumValueThreshold = 8;
	/**
	 * parseParameters sets diffNumValueThreshold and missingValueThreshold only when supplied;
	 * otherwise they keep these defaults.
	 */
	protected double missingValueThreshold = 0.5;

	/**
	 * Holds the column indices of standard, non-standard and derived time fields. isTimeField
	 * answers from this set only.
	 */
	private HashSet<Integer> timeFieldSet = new HashSet<Integer>();

	/**
	 * Parameter parser for time series parameters
	 *
	 * @param parameters
	 *            Parameters
	 * @param varList
	 *            Metadata of input data
	 */
	public void parseParameters(Parameters parameters, VarList varList) {
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam(STD_DATE_TIME_FIELD_LIST)) {
			List<String> stdTimeFieldList = parser.getStringList(STD_DATE_TIME_FIELD_LIST);
			// The list is replaced only when the parameter is present; otherwise the previous list
			// stays.
			stdTimeIndexList = new ArrayList<Integer>(stdTimeFieldList.size());
			for (String name : stdTimeFieldList) {
				// Null or empty names are skipped without error.
				if (isValidString(name)) {
					int index = getVarIndex(name, varList);
					Variable var = varList.getVar(index);
					if (var.isList()) {
						throw new ACException(ACMessages.METADATA_VAR_IN_PARAM_NOT_SUPPORT_LIST_FIELD, name,
								STD_DATE_TIME_FIELD_LIST);
					}
					// Standard fields need date-time storage, while the non-standard ones below
					// need numeric storage.
					if (!var.isDateTime()) {
						throw new ACException(ACMessages.METADATA_VAR_WRONG_STORAGE, name);
					}
					stdTimeIndexList.add(index);
				}
			}
		}
		if (parser.hasParam(NON_STD_DATE_TIME_FIELD_LIST)) {
			List<List<String>> nonStdTimeFieldList = parser.getStringListList(NON_STD_DATE_TIME_FIELD_LIST);
			nonStdTimeIndexList = new ArrayList<List<Integer>>(nonStdTimeFieldList.size());
			for (List<String> subList : nonStdTimeFieldList) {
				if (subList != null) {
					List<Integer> nonStdTime = new ArrayList<Integer>();
					for (String name : subList) {
						if (isValidString(name)) {
							int index = getVarIndex(name, varList);
							Variable var = varList.getVar(index);
							if (var.isList()) {
								throw new ACException(ACMessages.METADATA_VAR_IN_PARAM_NOT_SUPPORT_LIST_FIELD, name,
										NON_STD_DATE_TIME_FIELD_LIST);
							}
							if (!var.isNumeric()) {
								throw new ACException(ACMessages.METADATA_VAR_WRONG_STORAGE, name);
							}
							nonStdTime.add(index);
						}
					}
					// A group whose names were all skipped is dropped, so it does not count toward
					// the maximum.
					if (!nonStdTime.isEmpty()) {
						nonStdTimeIndexList.add(nonStdTime);
					}
				}
			}
		}
		// Unlike the field lists, these are read unconditionally. An unknown rule name makes
		// valueOf throw IllegalArgumentException.
		numOfSamples = parser.getInt(NUM_OF_SAMPLES);
		periodRule = PeriodCalculateRule.valueOf(parser.getString(PERIOD_CALCULATE_RULE));
		maxNumOfTimeFields = parser.getInt(MAX_NUM_TIME_FIELDS);
		thresholdAlpha = parser.getDouble(THRESHOLD_ALPHA);
		thresholdBeta = parser.getDouble(THRESHOLD_BETA);
		if (parser.hasParam(DIFF_NUM_VALUE_THRESHOLD)) {
			diffNumValueThreshold = parser.getInt(DIFF_NUM_VALUE_THRESHOLD);
		}
		if (parser.hasParam(MISSING_VALUE_THRESHOLD)) {
			missingValueThreshold = parser.getDouble(MISSING_VALUE_THRESHOLD);
		}

		/*
		 * Check if number of specified time fields is not more than maximum
		 * number of time fields
		 */
		if (getNumOfTimeFields() > maxNumOfTimeFields) {
			throw new ACException(ACMessages.EXCEED_MAX_NUM_TIME_FIELDS, maxNumOfTimeFields);
		}

		// The set is filled only after the limit check, so a rejected configuration adds nothing
		// to it.
		timeFieldSet.addAll(stdTimeIndexList);
		for (List<Integer> subList : nonStdTimeIndexList) {
			timeFieldSet.addAll(subList);
		}
	}

	public boolean isTimeField(int index) {
		return timeFieldSet.contains(index);
	}

	/**
	 * Lets fields created later be reported as time fields by isTimeField.
	 */
	public void addDerivedTimeField(int index) {
		timeFieldSet.add(index);
	}

	/**
	 * Get standard date time field list
	 *
	 * @return the stdTimeFieldList
	 */
	public List<Integer> getStdTimeIndexList() {
		// Returns the live list, so changes made by the caller change these settings.
		return stdTimeIndexList;
	}

	/**
	 * Get non-standard date time field list
	 *
	 * @return the nonStdTimeFieldList
	 */
	public List<List<Integer>> getNonStdTimeIndexList() {
		return nonStdTimeIndexList;
	}

	/*
	 * Get time fields number
	 */
	public int getNumOfTimeFields() {
		// Each non-standard group counts as one field however many variables it holds. For
		// example, 2 standard fields and 3 groups give 5, which the default maximum of 5 allows.
		return stdTimeIndexList.size() + nonStdTimeIndexList.size();
	}

	/*
	 * Get standard time fields number
	 */
	public int getNumOfStdTimeFields() {
		return stdTimeIndexList.size();
	}

	/**
	 * Get number of samples
	 *
	 * @return the numOfSamples
	 */
	public int getNumOfSamples() {
		return numOfSamples;
	}

	/**
	 * Get period calculate rule
	 *
	 * @return the periodCalculateRule
	 */
	public PeriodCalculateRule getPeriodRule() {
		return periodRule;
	}

	/**
	 * Get max number of time fields
	 *
	 * @return the max number of time fields
	 */
	protected int getMaxNumOfTimeFields() {
		return maxNumOfTimeFields;
	}

	/**
	 * Get threshold alpha
	 *
	 * @return the threshold alpha
	 */
	protected double getThresholdAlpha() {
		return thresholdAlpha;
	}

	/**
	 * Get threshold beta
	 *
	 * @return the threshold beta
	 */
	protected double getThresholdBeta() {
		return thresholdBeta;
	}

	/**
	 * Get the diffNumValueThreshold
	 *
	 * @return the diffNumValueThreshold
	 */
	public int getDiffNumValueThreshold() {
		return diffNumValueThreshold;
	}

	/**
	 * Get the missingValueThreshold
	 *
	 * @return the missingValueThreshold
	 */
	public double getMissingValueThreshold() {
		return missingValueThreshold;
	}

	private boolean isValidString(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * A negative index becomes a missing-variable error, so getVar only receives found indices.
	 */
	private int getVarIndex(String name, VarList varList) {
		int result = varList.indexOf(name);
		if (result < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return result;
	}
}
