package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;

/**
 * Static registry of the supported parameter names, defaults and ranges.
 */
public class SelectionStrategySupportedParams {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Filled once by the static initializer. getSupportedParameters returns what was added there.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	
	static {
		// common parameters for all association algorithms
		//-----------------------------------------------------------------------------
		// fields
		supportParams.addStringListParam("inputFieldList", new String[0]);
		
		supportParams.addStringListParam("targetFieldList", new String[0]);
				
		// customer pairs
		Parameter firstScalarField = Parameter.makeStringParam("0", ""); 
		Parameter secondScalarField = Parameter.makeStringParam("1", "");
		
		supportParams.addExpectParam("customerPairs", 
				 new ExpectListParam(new ParamValue[]{new StructParamValue(new Parameter[]{firstScalarField, secondScalarField})}));
		
		// threshould for two stage selection
		supportParams.addIntParam("selectionStrategyThreshold",
				1000, 1, Integer.MAX_VALUE);
		
		// whether append input targets pairs that are excluded by two-stage selection
		supportParams.addBoolParam("appendSSExcludedPairs", false);
		
		// Its default of 0.05 matches the sigLevel default in EffectSettings.
		supportParams.addRealParam("sigLevel", 0.05, 0.0, 1.0);
		
		// recommended value for mapper algorithm
		supportParams.addIntParam("numOfScaBivPairsPerKey", 100000, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("numOfScaCatPairsPerKey", 10000, 1, Integer.MAX_VALUE);

		// recommended value for sum up algorithm
		supportParams.addIntParam("numOfCatBivPairsPerKey", 1000, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("mapSplitThreshould", 50000, 1, Integer.MAX_VALUE);
		// Unlike the neighbouring counts, this one allows 0.
		supportParams.addIntParam("numOfMemoryPerJob", 300, 0, Integer.MAX_VALUE);
		
		// 10000 * 1000 = 10,000,000, which fits well within int.
		supportParams.addIntParam("maxNumOfAllPairs", 10000 * 1000,
				0, Integer.MAX_VALUE);
		
		// for effect size
		addScaBivAssociationParameters();
		addCatBivAssociationParameters();
		addMixedBivAssociationParameters();
		//-----------------------------------------------------------------------------
	}
	
	/**
	 * Each list holds four ascending cutoffs from 0 to 1 that bound three bands. For example, an
	 * ST value of 0.2 is medium because 0.04 < 0.2 <= 0.36.
	 */
	private static void addScaBivAssociationParameters() {
		/*
		  initialize and add the bivariate association parameters
		 * the constants assess the effects of ST, IT for scalar input field and scalar target field
		 * ST: (small) <= 0.04 (medium) <= 0.36 (large) > 0.36
		 * IT: (small) <= 0.33 (medium) <= 0.67 (large) > 0.67
		 */
		supportParams.addRealListParam("IBiContAssociationST", 0.0, 1.0, new Double[]{0.0, 0.04, 0.36, 1.0});
		supportParams.addRealListParam("IBiContAssociationIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
	}

	private static void addCatBivAssociationParameters() { 
		/*  initialize and add the bivariate association parameters
		 * the constants assess the effects of ST, IT for categorical input field and categorical target field
		 * ST: (small) <= 0.2 (medium) <= 0.6 (large) > 0.6
		 * IT: (small) <= 0.33 (medium) <= 0.67 (large) > 0.67
		 */
		supportParams.addRealListParam("IBiCateAssociationST", 0.0, 1.0, new Double[]{0.0, 0.2, 0.6, 1.0});
		supportParams.addRealListParam("IBiCateAssociationIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});
	}

	private static void addMixedBivAssociationParameters() {
		// initialize and add the bivariate association parameters
		// the constants assess the ST, IT effects for categorical input field and 
		// categorical target field(ST) or scalar target field(IT)
		// ST: (small) <= 0.04 (medium) <= 0.36 (large) > 0.36
		// IT: (small) <= 0.33 (medium) <= 0.67 (large) > 0.67

		supportParams.addRealListParam("IBiMixedAssociationST", 0.0, 1.0, new Double[]{0.0, 0.04, 0.36, 1.0});
		supportParams.addRealListParam("IBiMixedAssociationIT", 0.0, 1.0, new Double[]{0.0, 0.33, 0.67, 1.0});		
	}
	
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
