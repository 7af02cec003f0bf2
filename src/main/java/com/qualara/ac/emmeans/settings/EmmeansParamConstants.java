/*
 * Names the keys of the "emmeans" parameter tree, which EmmeansSupportedParameters declares and
 * EmmeansSettings reads. EMMEANS is the top-level list key; the other keys name entries inside
 * each list element or inside its nested structs.
 */
package com.qualara.ac.emmeans.settings;

public class EmmeansParamConstants {
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    // the parameter names
    public static final String EMMEANS           = "emmeans";
    public static final String EMMEANSTYPE       = "EMMEANSType";
    public static final String EMMEANSTERMS      = "EMMEANSTerms";

    /**
     * Keys inside the EMMEANSTerms struct.
     */
    public static final String EMMEANSTERMS_FIELDS  = "fields";
    public static final String EMMEANSTERMS_COMPARE = "compare";
    public static final String EMMEANSTERMS_CONTRAST= "contrast";
    public static final String EMMEANSTERMS_REFERCAT= "referCateg";
    
    /**
     * Key of a list of structs, each read through the three keys below.
     */
    public static final String EMMEANSCONTVAR    = "EMMEANSContVar";
    public static final String EMMEANSCONTVAR_FIELD      = "field";
    public static final String EMMEANSCONTVAR_CONSTTYPE  = "constType";
    public static final String EMMEANSCONTVAR_VALUE      = "value";
    
    // adjust siginifcance
    public static final String ADJUSTSIGLEVEL    = "adjustSigLevel";
}
