/*
 * Builds, once at class load, the table of parameters an SDP run accepts and hands it out through
 * getSupportedParameters. The static block registers the job type and a run flag first, then calls
 * the private group methods one after another. Each group method only appends entries to the
 * shared static generator, and none of them reads anything back. Class initialisation finishes the
 * block before any static method can return, so callers see every entry the block registered.
 */
package com.qualara.ac.sdp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 *
 * Definition of parameters that used in SDP
 *
 */
public class SDPSupportedParameters {

	/**
	 * Shared by the static block and every add method; it holds the accumulating definitions, so
	 * entries exist only after the static block has run.
	 */
	private static final ExpectParamGenerator parameters = new ExpectParamGenerator();

	/**
	 * class initialization
	 */
	static {
		// The list passed after the default is taken from SDPJobType, so the accepted strings
		// follow that enum without a change here; the default is the UNKNOWN entry's string form.
		parameters.addStringParam("mrJobType", SDPJobType.UNKNOWN.toString(), SDPJobType.allStringValues());
		parameters.addBoolParam("isRunRRA", false);

		addFieldsRelatedSettings();
		addDataSummarySettings();
		addCommonSettings();
		addRelAnalysisSettings();
		addRelAndRedAnalysisSettings();
		addSMDSettings();
		addOPTSettings();
	}

	/**
	 * get supported input parameters
	 *
	 * @return input parameters
	 */
	public static Parameters getSupportedParameters() {
		// Returns whatever the generator has collected; the static block has already filled it by
		// the time this runs.
		return parameters.getParameters();
	}

	/**
	 * add settings for computing relevant and redundancy
	 */
	private static void addRelAndRedAnalysisSettings() {
		parameters.addIntParam("maxNumOfInput", 10000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("maxNumOfModelingFields", 200, 1, 2000);
		parameters.addRealParam("relevanceWeight", 1.0, 0.0, Double.MAX_VALUE, false, false);
		parameters.addRealParam("redundancyWeight", 1.0, 0.0, Double.MAX_VALUE, false, false);
		parameters.addBoolParam("limitTotalModelingFields", true);
		parameters.addIntParam("maxNumOfTotalModelingFields", 500, 1, 2000);
		parameters.addIntParam("maxNumOfRelevantFields", 200, 1, 2000);
		parameters.addBoolParam("limitTotalExplorationFields", true);
		parameters.addIntParam("maxNumOfTotalExplorationFields", 1000, 1, 2000);
		parameters.addIntParam("maxNumOfFieldPairs", 1000, 1, 2000);
		parameters.addRealParam("correlationThreshold", 0.95, 0.0, 1.0, false, false);
		parameters.addRealParam("sigLevel", 0.05, 0.0, 1.0, false, false);
		// Uses the four-argument overload without the two trailing false flags, as
		// innerMatrixStructureThreshold does in addOPTSettings.
		parameters.addRealParam("outlierStrenghtThreshold", 3.0, 2.0, 7.0);
	}

	private static void addRelAnalysisSettings() {
		parameters.addIntParam("maxNumOfSelectedFields", 10000, 1, Integer.MAX_VALUE);
		parameters.addRealParam("conCatRatio", 0.5, 0.0, 1.0, false, false);
		parameters.addBoolParam("filterSelectedFields", true);

	}

	private static void addCommonSettings() {
		parameters.addRealParam("percentInvalidPairs", 0.70, 0.0, 1.0, false, false);
		parameters.addRealParam("RMSSEThreshold", 0.70, 0.0, 1.0, false, false);
		parameters.addRealParam("coeOfVarThreshold", 0.05, 0.0, 1.0, false, false);

		parameters.addBoolParam("percentInvalidPairsEnabled", true);
		parameters.addBoolParam("RMSSEThresholdEnabled", true);
		parameters.addBoolParam("coeOfVarThresholdEnabled", true);

		parameters.addIntParam("maxNumOfTarget", 1, 1, 5);
		parameters.addIntParam("catNumThreshold", 24, 2, Integer.MAX_VALUE);
		parameters.addBoolParam("catNumThresholdEnabled", true);
	}

	private static void addFieldsRelatedSettings() {
		parameters.addStringListParam("inputFieldList");
		parameters.addStringListParam("targetFieldList");
		parameters.addStringListParam("mapFieldList");

		// Describes a list whose single given element is a struct pairing a targetName string with
		// its own nested inputFieldList of strings; that nested name is a member of the struct,
		// separate from the top-level inputFieldList registered above.
		ExpectParam inputFieldsForTarget = new ExpectParam("inputFieldListForTarget",
				new ExpectListParam(
						new ParamValue[] {
				new ExpectStructParam(new ExpectParam("targetName", new ExpectStringParam("")),
						new ExpectParam("inputFieldList", new ExpectListParam(
								new ParamValue[] {
				new ExpectStringParam("")
						})
						))
						}

						));

		parameters.addExpectParam(inputFieldsForTarget);

		// The element given for customerPairs is a struct of two empty string parameters named 0
		// and 1, built directly with StructParamValue and Parameter rather than the Expect
		// wrappers used for inputFieldListForTarget.
		parameters.addExpectParam("customerPairs", new ExpectListParam(new ParamValue[] {new StructParamValue(Parameter
				.makeStringParam("0", ""), Parameter.makeStringParam("1", ""))}));
	}

	private static void addSMDSettings() {
		// These two reals use the two-argument overload, so no range or flag arguments are passed.
		parameters.addRealParam("assoThreshold", 0.9);
		parameters.addRealParam("nestThreshold", 0.9);
	}

	private static void addDataSummarySettings() {
		parameters.addIntParam("numOfConBivPairsPerKey"
				, 100000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("numOfConCatPairsPerKey"
				, 10000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("numOfCatBivPairsPerKey"
				, 1000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("mapSplitThreshould"
				, 50000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("numOfMemoryPerJob"
				, 300, 0, Integer.MAX_VALUE);
		parameters.addIntParam("maxNumOfAllPairs"
				, 10000000, 0, Integer.MAX_VALUE);
		parameters.addIntParam("dataSumNumOfVarsPerKey"
				, 1000, 1, Integer.MAX_VALUE);
	}

	private static void addOPTSettings() {
		parameters.addIntParam("dataSumNumOfCatVarsPerKey"
				, 1000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("dataDesNumOfStatObjectsPerKey"
				, 1000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("bivPairSparseThreshold", 5000, 1000, 100000);
		parameters.addIntParam("dataDesNumOfPairsPerKey", 50, 1, 1000);
		parameters.addRealParam("innerMatrixStructureThreshold", 0.3, 0.0, 0.5);

		/**
		 * numOfRecordsPerEmit: number of records per emit(with same key)
		 */
		parameters.addIntParam("numOfRecordsPerEmit", 50000, 1, Integer.MAX_VALUE);
		/**
		 * numOfRecordsPerReducer: number of records per reducer(with same key)
		 */
		parameters.addIntParam("numOfRecordsPerReducer", 10000, 1, Integer.MAX_VALUE);
	}
}
