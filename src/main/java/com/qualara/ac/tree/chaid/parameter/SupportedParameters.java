/*
 * Declares, once in a static initializer, every parameter the CHAID component accepts, with its
 * default, range or allowed values. The definitions go into a shared ExpectParamGenerator and
 * getSupportedParameters returns them. The names match the keys that ParametersParser reads.
 */
package com.qualara.ac.tree.chaid.parameter;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.tree.chaid.parameter.type.ChiSquareType;
import com.qualara.ac.tree.chaid.parameter.type.MergingMethod;
import com.qualara.ac.tree.chaid.parameter.type.NodeSizeRequirement;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;

/**
 * Class for handling CHAID parameters, it calls ExpectParamGenerator to add CHAID properties parameters 
 */
public class SupportedParameters {
	/**
	 * Returns the copyright for the file
	 * @return Copyright as a string
	 */
	public String copyright() {
		final String CR = "Copyright Example Corp. " + "2011";
		return CR;
	}
	
	/**
	 * Shared by all callers and filled only during class initialization.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		supportParams.addStringListParam("inputFieldList", new String[0]);
		supportParams.addStringParam("targetField", "");
		
		supportParams.addStringParam("frequencyWeightField", "");
		supportParams.addStringParam("analysisWeightField", "");
		// Growth criteria
		supportParams.addRealParam("alphaMerge", 0.05D, 0, 1, false, false);
		supportParams.addRealParam("alphaSplit", 0.05D, 0, 1, false, false);
		supportParams.addRealParam("alphaSplitMerge", 0.025D, 0, 1, false, false);
		
		// effectSizeFTest=0.04 and effectSizeChisqTest=0.2
		supportParams.addRealParam("effectSizeFTest", 0.04D, 0, 1, false, false);
		supportParams.addRealParam("effectSizeChisqTest", 0.2D, 0, 1, false, false);
		
		supportParams.addBoolParam("bonferroniAdjustment", true);
		// Only the two listed names are accepted, with pearson as the default; the parser maps the
		// string back with ChiSquareType.fromString.
		supportParams.addStringParam("chiSquareType",
				ChiSquareType.pearson.toString(), new String[] { ChiSquareType.pearson.toString(),
						ChiSquareType.likelihood.toString() });
		//costs
		ExpectParam paramCosts = new ExpectParam("costs", //
				new ExpectListParam(true, //
				new ParamValue[] { new ExpectListParam(new ParamValue[] { new ExpectRealParam() }) }), //
				true);
		supportParams.addExpectParam(paramCosts);

		supportParams.addRealParam("epsilon", 0.001D, 0d, 1.0d, false, false);
		supportParams.addIntParam("maxIterations", 100, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("maxTreeDepth", 5, 1, 20);
		supportParams.addIntParam("maxNodeNumber", 1000, 1, Integer.MAX_VALUE);

		// The defaults keep the parser's rule that a parent minimum exceeds the child minimum (100
		// over 50, 2 over 1), but the ranges alone accept pairs that the parser rejects.
		supportParams.addLongParam("minChildCasesABS", 50L, 1L, Long.MAX_VALUE);
		supportParams.addIntParam("minChildCasesPct", 1, 1, 100);
		supportParams.addLongParam("minParentCasesABS", 100L, 1L, Long.MAX_VALUE);
		supportParams.addIntParam("minParentCasesPct", 2, 1, 100);
		supportParams.addStringParam("nodeSizeRequirement",
				NodeSizeRequirement.absolute.toString(), new String[] {
						NodeSizeRequirement.absolute.toString(), NodeSizeRequirement.percentage.toString() });

		//scores
		ExpectParam paramScores = new ExpectParam("scores", //
				new ExpectListParam(new RealParamType()), true);
		supportParams.addExpectParam(paramScores);

		supportParams.addBoolParam("splitMergedCategories", false);
		supportParams.addStringParam("mergingMethod", MergingMethod.chaid.toString(),
				new String[] { MergingMethod.chaid.toString(), MergingMethod.exhaustiveChaid.toString() });
		supportParams.addRealParam("significanceLevel", 0.05D, 0, 1, false, false);
		
		// The empty default leaves the target class index unset in the parser.
		supportParams.addStringParam("targetClass", "");
		
		// Targets with at most this many valid cases are treated as small data and grown by
		// p-value.
		supportParams.addLongParam("treeGrowthThreshold", 1000000L, 1L, Long.MAX_VALUE);
		
	}

	/**
	 * Returns the properties parameters
	 * @return properties parameters
	 */
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
