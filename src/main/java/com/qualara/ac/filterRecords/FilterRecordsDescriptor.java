/*
 * Declares the component's identity and the three parameters it accepts: an integer random seed,
 * plus two strings that name and define the filtering lambda. The constants are the keys
 * FilterRecordsComponent uses to read these values in init; when randomSeed is absent, init seeds
 * from the clock.
 */
package com.qualara.ac.filterRecords;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

public class FilterRecordsDescriptor implements ComponentDescriptor {
	
	public static final String RANDOM_SEED = "randomSeed";
	public static final String LAMBDA_ID = "lambdaId";
	public static final String LAMBDA_EXPRESSION = "lambdaExpression";

	/**
	 * The component id and the module id are the same string.
	 */
	public String getComponentId() {
		return "filterRecords";
	}

	public String getModuleId() {
		return "filterRecords";
	}

	public String getDescription() {
		return "Filter records based on ASL lambda expressions";
	}

	public String getVendor() {
		return "Example Corp";
	}

	public String getCopyright() {
		return "Copyright Example Corp. 2012";
	}

	/**
	 * Silences deprecation warnings from the Parameters and ExpectParam constructors used below.
	 */
	@SuppressWarnings("deprecation")
	public Parameters getSupportedParameters() {
		
		return new Parameters(
				new ExpectParam(RANDOM_SEED, new ExpectIntParam(0), true),
				new ExpectParam(LAMBDA_ID, new ExpectStringParam()),
				new ExpectParam(LAMBDA_EXPRESSION, new ExpectStringParam())
		);
	}

	public String getVersion() {
		return "0.0.1";
	}

}
