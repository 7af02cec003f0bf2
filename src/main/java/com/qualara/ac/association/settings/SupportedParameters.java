/*
 * Builds, once when the class loads, the full set of parameters an association mining job accepts,
 * each with its default value and, for numbers, its allowed range. Every entry is registered on
 * one shared static ExpectParamGenerator in the static block, and getSupportedParameters hands out
 * what that generator builds. Templates for nested values (lists of structs, structs of lists)
 * describe the shape each entry must have.
 */
package com.qualara.ac.association.settings;

import static com.qualara.ac.association.settings.ParameterConstants.*;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/** Defines all supported parameters. */
public class SupportedParameters {
	public String copyright() { return "Copyright Example Corp. 2011"; }
	/**
	 * Filled only by the static block below, so it is complete before any caller can reach
	 * getSupportedParameters.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static{
		supportParams.addStringParam(PARAM_ITEMCREATIONFLAG,PARAMVALUE_ONLY_TRUE);
		// A list whose element template is a struct pairing a continuous variable name with its
		// own list of real-valued cut points.
		supportParams.addExpectParam(PARAM_BINNINGINFO,
				new ExpectListParam(new ParamValue[]{new StructParamValue(new Parameter[]{
						Parameter.makeStringParam(PARAM_CONTINUOUS_VARNAME, ""),
						new Parameter(PARAM_CONTVAR_CUTPOINTS, new ExpectListParam(new RealParamType()))})}));
		// Integer entries take the default first, then the lower and upper bounds; NBins defaults
		// to 5 and is bounded by 2 and 10.
		supportParams.addIntParam(PARAM_NBINS,5, 2,10);
		// The bounds on support and confidence are the probability range 0 to 1; the two trailing
		// flags are passed as false here and for the other proportions.
		supportParams.addRealParam(PARAM_MINRULESUPPORT,0.1d,0.0d,1.0d,false,false);
		supportParams.addRealParam(PARAM_MINRULECONFIDENCE,0.8d,0.0,1.0d,false,false);
		supportParams.addIntParam(PARAM_MAXLENGTH,6,2,10);
		supportParams.addRealParam(PARAM_MINANTSUPPORT,0.2d,0.0d,1.0d,false,false);
		supportParams.addIntParam(PARAM_MAXNUMANT,5,1,9);
		supportParams.addIntParam(PARAM_MAXNUMCONS,1,1,5);
		// The upper bound of Double.MAX_VALUE leaves MinLift open-ended above, while its lower
		// bound of 1.0 rejects lifts below independence.
		supportParams.addRealParam(PARAM_MINLIFT,2.0d,1.0d,Double.MAX_VALUE);
		supportParams.addBoolParam(PARAM_HASEMPTYANTECEDENTRULE,false);

		supportParams.addIntParam(PARAM_MAXNRULES, 1000, 1, 10000);
		// The default ranking criterion is confidence; the other accepted criterion names are the
		// PARAMVALUE_CRITERION constants.
		supportParams.addStringParam(PARAM_RULECRITERION,PARAMVALUE_CRITERION_CONF);
		supportParams.addStringParam(PARAM_FREQUENCYWEIGHT_FIELD,"");
		
		/* fields specified by the user */
		
		supportParams.addStringListParam (PARAM_INPUTFIELDS,new String[]{});
		// Empty arrays make the default an empty field list.
		supportParams.addStringListParam (PARAM_OUTPUTFIELDS,new String[]{});
		supportParams.addStringListParam (PARAM_BOTHFIELDS,new String[]{});
		
		/* pairs to exclude */
		supportParams.addExpectParam (PARAM_PAIRSTOEXCLUDE,
				new ExpectListParam(new ParamValue[]{new StructParamValue(new Parameter[]{
							Parameter.makeStringParam(PARAMVALUE_PAIR_0,""),
							Parameter.makeStringParam(PARAMVALUE_PAIR_1,"")})}));
		
		/* 
		 * fields with identical encoding
		 * List<Struct<List<String>>>
		 *  */
		supportParams.addExpectParam (PARAM_SAMEENCODING,
				new ExpectListParam(new ParamValue[]{new StructParamValue(new Parameter[]{
						new Parameter(PARAMVALUE_VARSET, new ExpectListParam(new StringParamType()))})}));
		
		/* for geospatial analysis */
		supportParams.addIntParam(PARAM_MAXNUMOFRULES_MAP, 5, 0, 10);
		supportParams.addIntParam (PARAM_MAXUNUSUALRULES, 10, 0, 1000);
		// Registered under the constant spelled PAARM_COEFF_UNUSUAL, whose key is "Coeff4Unusual".
		supportParams.addRealParam (PAARM_COEFF_UNUSUAL, 3.0d,1.0d,9.0d);
		// A single struct rather than a list, holding the names of the X and Y coordinate
		// variables.
		supportParams.addExpectParam(PARAM_EVENT_COORDINATES,
				new ExpectStructParam(new StructParamValue(new Parameter[]{
						Parameter.makeStringParam(PARAMVALUE_ABSCISSA_VARNAME,""),
						Parameter.makeStringParam(PARAMVALUE_ORDINATE_VARNAME,"")})));
		supportParams.addStringParam (PARAM_EVENT_LOCATIONIDVAR,"");
		supportParams.addStringListParam(PARAM_GEOCONTEXT_IDVARLIST,new String[]{});
	
		/* specify the number of Mappers */
		supportParams.addIntParam(PARAM_NUMOFMAPPERS,-1,-1,1000);
		/* specify the number of Reducers */
		supportParams.addIntParam(PARAM_NUMOFREDUCERS,1,1,1000);
		/* specify to mine rules in Reducers from HCE or not */
		supportParams.addBoolParam(PARAM_MININGRULESINREDUCERS, true);
		/* specify to use candidate itemsets or not */
		supportParams.addBoolParam(PARAM_USECANDIDATEITEMSETS, true);
		
		/* limit the number of categories for nominal and ordinal fields */
		supportParams.addIntParam(PARAM_LIMITNUMOFCATS_NOMINAL, 250, 10, 300);
		// Ordinal fields get a tighter category limit than nominal ones: default 50 within 5 to
		// 100, against 250 within 10 to 300.
		supportParams.addIntParam(PARAM_LIMITNUMOFCATS_ORDINAL, 50, 5, 100);

		/* specify the job type */
		supportParams.addStringParam(PARAM_JOBTYPE, PARAM_JOBTYPE_MODELBUILDING);
		/* specify the max value for the support of an item */
		supportParams.addRealParam(PARAM_HIGHESTSUPPORT_ITEM, 0.95d, 0.9d, 1.0d);
		
		supportParams.addIntParam(PARAM_ACTUALNUMOFREDUCERS, 1, 1, 1000);
		supportParams.addBoolParam(PARAM_MANAGEREDUCERS_FLAG, true);
		supportParams.addIntParam(PARAM_MANAGEREDUCERS_CANDIDATESNUM, 1000, 100, 1000000);
		supportParams.addIntParam(PARAM_REDUCETASKCAPACITY, 1, 1, 10000);
		// The upper bound of 100000000 still fits in an int, roughly a twentieth of
		// Integer.MAX_VALUE.
		supportParams.addIntParam(PARAM_MAX_CANDIDATESNUM, 500000, 10000, 100000000);
	}
	
	/** Get supported parameters for this component */
	public static Parameters getSupportedParameters(){
		// Built from the generator that the static initializer has already filled.
		return supportParams.getParameters();
	}
}
