package com.qualara.ac.upds.base;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SupportedParameters {

	public String copyright(){
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * Built once when the class loads and shared by every caller of getSupportedParameters.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		// The key must match the name UPDSSettings passes to getBool.
		supportParams.addBoolParam("IfUpdateAllSummaries", true);
	}
	
	/**
	 * Get all supported parameters of UPDS component
	 * @return	all supported parameters of UPDS
	 */
	public static Parameters getSupportedParameters(){
		return supportParams.getParameters();
	}
}
