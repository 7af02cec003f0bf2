/*
 * Builds, once per class load, the table of expected parameters that callers read through
 * getSupportedParameters. A single static ExpectParamGenerator is filled in the static
 * initializer: first the job type and the RRA switch, then grouped helpers for field lists, data
 * summary, shared thresholds, relevance, relevance-and-redundancy, SMD and OPT settings. Each
 * helper only appends to that shared generator, so all of them must run after the generator field
 * is set and before anyone reads the table. The class keeps no per-instance state.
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

public class SDPSupportedParameters {
    
    public SDPSupportedParameters() {}
    
    public String copyright() {
        return "Copyright Example Company 2011";
    }
    
    /**
     * Must stay above the static block: static initializers run in text order, and the helper
     * methods called there would otherwise find this field still null.
     */
    private static final ExpectParamGenerator parameters = new ExpectParamGenerator();
    
    static {
        // The job type starts as the UNKNOWN name, and its choices are the full list returned by
        // SDPJobType.allStringValues.
        parameters.addStringParam( "mrJobType", SDPJobType.UNKNOWN.toString(),
                SDPJobType.allStringValues() );
        parameters.addBoolParam( "isRunRRA", false );
        
        // Each helper appends to the shared generator and none reads what an earlier one added;
        // the top-level names they add are all distinct, so changing their order does not change
        // which settings exist.
        addFieldsRelatedSettings();
        addDataSummarySettings();
        addCommonSettings();
        addRelAnalysisSettings();
        addRelAndRedAnalysisSettings();
        addSMDSettings();
        
        addOPTSettings();
    }

    /**
     * Any caller can reach this only after class initialization has run every helper, so the table
     * it returns is complete.
     */
    public static Parameters getSupportedParameters() {
        return parameters.getParameters();
    }
    
    private static void addRelAndRedAnalysisSettings() {
        // Each int and real call here passes a name, a starting value and two limits; the
        // field-count limits share an upper bound of 2000, and the two weights take 0 and
        // Double.MAX_VALUE.
        parameters.addIntParam( "maxNumOfModelingFields", 200, 1, 2000 );
        parameters.addRealParam( "relevanceWeight", 1., 0., Double.MAX_VALUE );
        parameters.addRealParam( "redundancyWeight", 1., 0., Double.MAX_VALUE );
        parameters.addBoolParam( "limitTotalModelingFields", true );
        parameters.addIntParam( "maxNumOfTotalModelingFields", 500, 1, 2000 );
        parameters.addIntParam( "maxNumOfRelevantFields", 200, 1, 2000 );
        parameters.addBoolParam( "limitTotalExplorationFields", true );
        parameters.addIntParam( "maxNumOfTotalExplorationFields", 1000, 1, 2000 );
        parameters.addIntParam( "maxNumOfFieldPairs", 1000, 1, 2000 );
        parameters.addRealParam( "correlationThreshold", 0.95, 0., 1. );
        parameters.addRealParam( "sigLevel", 0.05, 0., 1. );
        parameters.addRealParam( "outlierStrenghtThreshold", 3., 2., 7. );
    }
    
    private static void addRelAnalysisSettings() {
        // Integer.MAX_VALUE as the upper limit leaves this count, like the data summary counts,
        // effectively unbounded above.
        parameters.addIntParam( "maxNumOfSelectedFields", 10000, 1, Integer.MAX_VALUE );
        parameters.addRealParam( "conCatRatio", 0.5, 0., 1. );
        parameters.addBoolParam( "filterSelectedFields", true );
    }

    private static void addCommonSettings() {
        parameters.addRealParam( "percentInvalidPairs", 0.7, 0., 1. );
        parameters.addRealParam( "RMSSEThreshold", 0.7, 0., 1. );
        parameters.addRealParam( "coeOfVarThreshold", 0.5, 0., 1., true, true);
        
        // Each of the three thresholds above has a matching on/off flag, and all three start
        // enabled.
        parameters.addBoolParam( "percentInvalidPairsEnabled", true );
        parameters.addBoolParam( "RMSSEThresholdEnabled", true );
        parameters.addBoolParam( "coeOfVarThresholdEnabled", true );
        parameters.addIntParam( "maxNumOfTarget", 1, 1, 5 );
    }

    private static void addFieldsRelatedSettings() {
        // The three top-level field lists start empty.
        parameters.addStringListParam( "inputFieldList", new String[]{} );
        parameters.addStringListParam( "targetFieldList", new String[]{} );
        parameters.addStringListParam( "mapFieldList", new String[]{} );
        // The element template is a struct of a target name and that target's own string list; the
        // inner inputFieldList name lives inside the struct and does not clash with the top-level
        // list of the same name.
        final ExpectParam inputFieldForTarget = new ExpectParam( "inputFieldListForTarget", new ExpectListParam(
           new ParamValue[]{
                new ExpectStructParam( new Parameter[]{
                    new ExpectParam( "targetName", new ExpectStringParam( "", new String[]{} ) ),
                    new ExpectParam( "inputFieldList", new ExpectListParam(
                        new ParamValue[]{new ExpectStringParam( "", new String[]{} )} ) ) } ) } ),
           // optional: without it every target takes the inputs of inputFieldList
           true );
        parameters.addExpectParam( inputFieldForTarget );
        // Each entry is a struct of two strings named "0" and "1", both starting empty, so one
        // entry holds one pair; unlike the struct above, it is built from StructParamValue and
        // Parameter.makeStringParam rather than from expected-parameter types.
        parameters.addExpectParam( "customerPairs", new ExpectListParam( new ParamValue[]{
            new StructParamValue( 
                new Parameter[]{Parameter.makeStringParam("0", ""),Parameter.makeStringParam("1", "")} )} ) );
    }

    private static void addSMDSettings(){
        // These two real settings are given only a starting value, with no limits passed.
        parameters.addRealParam("assoThreshold", 0.9);
        parameters.addRealParam("nestThreshold", 0.9);
    }
    
    private static void addDataSummarySettings() {
        parameters.addIntParam( "numOfConBivPairsPerKey", 100_000, 1, Integer.MAX_VALUE);
        parameters.addIntParam( "numOfConCatPairsPerKey", 10_000, 1, Integer.MAX_VALUE);
        parameters.addIntParam( "numOfCatBivPairsPerKey", 1_000, 1, Integer.MAX_VALUE);
        parameters.addIntParam( "mapSplitThreshould", 50_000, 1, Integer.MAX_VALUE);
        // numOfMemoryPerJob and maxNumOfAllPairs take 0 as their lower limit, whereas the other
        // counts here start at 1.
        parameters.addIntParam( "numOfMemoryPerJob", 300, 0, Integer.MAX_VALUE);
        parameters.addIntParam( "maxNumOfAllPairs", 10_000_000, 0, Integer.MAX_VALUE);
        parameters.addIntParam( "dataSumNumOfVarsPerKey", 1_000, 1, Integer.MAX_VALUE);
    }
    
    private static void addOPTSettings() {
        parameters.addIntParam( "dataSumNumOfCatVarsPerKey", 1_000, 1, Integer.MAX_VALUE);
        parameters.addIntParam( "dataDesNumOfStatObjectsPerKey", 1_000, 1, Integer.MAX_VALUE);
        // These two have narrow limits: 1,000 to 100,000 for the sparse threshold and 0 to 0.5 for
        // the matrix structure threshold.
        parameters.addIntParam( "bivPairSparseThreshold", 5_000, 1_000, 100_000);
        parameters.addIntParam( "dataDesNumOfPairsPerKey", 50, 1, 1_000);
        parameters.addRealParam( "innerMatrixStructureThreshold", 0.3, 0., 0.5);
        parameters.addIntParam( "numOfRecordsPerEmit", 50000, 1, Integer.MAX_VALUE);
        parameters.addIntParam( "numOfRecordsPerReducer", 10000, 1, Integer.MAX_VALUE);
    }
}
