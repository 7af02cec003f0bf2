/*
 * Builds, once in a static initializer, the expected-parameter tree for this component. The tree
 * is a single "emmeans" list whose element struct holds EMMEANSType, an EMMEANSTerms struct
 * (fields list, compare list, contrast, referCateg), an EMMEANSContVar list of
 * field/constType/value structs, and adjustSigLevel. Each leaf carries a default, and enumerated
 * strings list their allowed values from each enum's allStringValues. EmmeansSettings casts
 * parameter values to exactly these shapes, so a change to one must be matched in the other.
 * getSupportedParameters exposes the result.
 */
package com.qualara.ac.emmeans.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.acregres.emmeans.EmmeansType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Define the valid parameters which can be supported in this component instance.
 * 
 */
public class EmmeansSupportedParameters {
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    /*
     * The define of the static part
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static{
        
        // EMMEANS
        ExpectParam emmeans = new ExpectParam(EmmeansParamConstants.EMMEANS,
                new ExpectListParam(new ParamValue[]{new ExpectStructParam(new Parameter[]{
                                    // EMMEANSTYPE and its values
                                    new ExpectParam(EmmeansParamConstants.EMMEANSTYPE,
                                                        new ExpectStringParam(EmmeansType.RESPONSE.toString(), 
                                                                            EmmeansType.allStringValues())),
                                                                            
                                    new ExpectParam(EmmeansParamConstants.EMMEANSTERMS,
                                                new ExpectStructParam(new Parameter[]{
                                                // EMMEANSTERMS-fields list
                            					new ExpectParam(EmmeansParamConstants.EMMEANSTERMS_FIELDS,
                                                        		new ExpectListParam(new ParamValue[]{new ExpectStringParam("", new String[]{ })}) ),
                                                                                    
                            				  	new ExpectParam(EmmeansParamConstants.EMMEANSTERMS_COMPARE,
                                                                        new ExpectListParam(new ParamValue[]{new ExpectStringParam("", new String[]{ })}) ),
                                
                                                // EMMEANSTERMS-contrast
                                                new ExpectParam(EmmeansParamConstants.EMMEANSTERMS_CONTRAST,
                                                					new ExpectStringParam(ContrastType.NONE.toString(), 
                                                                    ContrastType.allStringValues() )), 
											    // EMMEANSTERMS_REFERCAT                                                    
											    new ExpectParam(EmmeansParamConstants.EMMEANSTERMS_REFERCAT,
                                                        				new ExpectStringParam("", new String[]{}))
											        
							    }) ),
                                                        // end EMMEANSTERMS
										
                                    // EMMEANSContVar
									new ExpectParam(EmmeansParamConstants.EMMEANSCONTVAR, 
                                                        new ExpectListParam(new ParamValue[]{new ExpectStructParam(new Parameter[]{
                                                                new ExpectParam(EmmeansParamConstants.EMMEANSCONTVAR_FIELD,
                                                                        new ExpectStringParam("", new String[]{})),
                                                                new ExpectParam(EmmeansParamConstants.EMMEANSCONTVAR_CONSTTYPE,
                                                                         new ExpectStringParam(ConstantType.MEAN.toString(), 
                                                                         ConstantType.allStringValues() )),
                                                                new ExpectParam(EmmeansParamConstants.EMMEANSCONTVAR_VALUE,
                                                                        new ExpectRealParam(Double.NaN) )})}) ), // end EMMEANSContVar                                                                            
									new ExpectParam (EmmeansParamConstants.ADJUSTSIGLEVEL,
                                            new ExpectStringParam(PAdjustType.LSD.toString(),
                                                                             PAdjustType.allStringValues()))
								})}) );          
                
        // The tree is registered when the class loads. Its defaults are RESPONSE for EMMEANSType,
        // NONE for contrast, MEAN for constType, NaN for value, LSD for adjustSigLevel and "" for
        // every field name and reference category. EmmeansSettings skips "" field names, so a
        // default entry adds no factor or covariate. With the NONE default contrast, the compare
        // list is not read at all.
        supportParams.addExpectParam(emmeans);
    }

    /**
     * Delegates to the generator filled by the static block; every call reads the same generator.
     */
    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }
}
