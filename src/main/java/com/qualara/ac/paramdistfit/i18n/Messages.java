/*
 * Defines the message identifiers used by distribution fitting, each holding a code and an
 * optional sub-code, and maps codes back to constants. Every constructor call registers its
 * constant in a static map inside a nested holder class, so fromCode can resolve any listed code
 * once the enum is loaded. The enum's class name serves as the bundle name.
 */
package com.qualara.ac.paramdistfit.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

    WEIBULL_INITIAL_VALUE_ERR( "AEQWE0001E" ),
    
    LOG_NORMAL_INITIAL_VALUE_ERR( "AEQWE0002E" ),
    
    INVALID_FIELD_SETTING_MRR( "AEQWE0003E" ),
    
    EXP_INITIAL_VALUE_ERR( "AEQWE0004E" ),
    
    LOG_LOGISTIC_INITIAL_VALUE_ERR( "AEQWE0005E" ),
    
    PMML_TIME_NAME( "AEQWE0006E" ),
    
    PMML_SURVIVAL_NAME( "AEQWE0007E" ),
    
    PMML_HAZARD_NAME( "AEQWE0008E" ),
    
    PMML_SURVIVAL_TIME( "AEQWE0009E" ),
    
    PMML_HAZARD_TIME( "AEQWE0010E" ),
    
    PMML_HAZARD_SURVIVAL( "AEQWE0011E" ),
    
    PMML_CUM_HAZARD_NAME( "AEQWE0012E" ),
    
    PMML_CUM_HAZARD_TIME( "AEQWE0013E" ),
    
    PMML_CUM_HAZARD_SURVIVAL( "AEQWE0014E" ),
    
    PMML_CUM_HAZARD_HAZARD( "AEQWE0015E" ),
    
    TOO_MANY_OBS_TIME( "AEQWE1001E" ),
    
    ERROR_FAILURE_ZERO_PDF( "AEQWE1002E" ),
    
    ERROR_FAILURE_ONE_PDF( "AEQWE1003E" ),
    
    SETTING_PARAM_REGRESSIONPLOT( "AEQWE0001W" ),

    SETTING_PARAM_MRRPLOT( "AEQWE0002W" ),

    SETTING_PARAM_GROUP_COMPARE( "AEQWE0003W" ),

    SETTING_MRR_GROUP_COMPARE( "AEQWE0004W" ),

    SETTING_MRR_GOODNESS( "AEQWE0005W" ),
    
    AUTO_INIT_VALUES( "AEQWE0006W" ),
    
    MLE_NOT_CONVERGE_GROUP( "AEQWE1003W" ),
    
    MLE_NOT_CONVERGE( "AEQWE1004W" ),
    
    MLE_NOT_VALID_USE_MRR_GROUP( "AEQWE1005W" ),
    
    MLE_FAILED_MRR_FAILED_GROUP( "AEQWE1006W" ),
    
    GROUP_COMPARE_INVALID( "AEQWE1007W" ),
    
    FAILURE_POINTS_MRR_TO_MLE( "AEQWE1008W" ),
    
    ALL_GROUPS_ESTIMATION_FAILED( "AEQWE1009W" ),
    
    ALG_NOCOMPAREGROUP_INDIST( "AEQWE1010W" ),
    
    ALG_GROUPCOMPARE_OVERLIMIT_INDIST( "AEQWE1011W" ),
    
    ALG_MLE_HESSIAN_REDUNDANT_GROUP( "AEQWE1012W" ),
    
    ALG_MLE_HESSIAN_REDUNDANT( "AEQWE1013W" ),
    
    ALG_MLE_HESSIAN_NON_PD_GROUP( "AEQWE1014W" ),
    
    ALG_MLE_HESSIAN_NON_PD( "AEQWE1015W" ),
    
    WARNING_FAILURE_ZERO_PDF( "AEQWE1016W" ),
    
    WARNING_FAILURE_ONE_PDF( "AEQWE1017W" ),
    
    MLE_FAILED_MRR_FAILED( "AEQWE1018W" ),
    
    MLE_NOT_VALID_USE_MRR( "AEQWE1019W" ),
    
    MLE_FAILED_BIGDATA( "AEQWE1020W" ),
    
    MLE_FAILED_BIGDATA_GROUP( "AEQWE1021W" ),
    
    FAILURE_POINTS_MRR_TO_MLE_GROUP( "AEQWE1022W" ),

    NO_DIST_SELECT( "AEQWE1023W" ),
    
    NO_DIST_SELECT_GROUP( "AEQWE1024W" )
    ;

    public static final String COPYRIGHT = "Example Corp. Confidential OCO Source Materials Example Products: Analytic Engine (C) Copyright Example Corp. 2016 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    private String code;

    private String subCode;

    /**
     * Holds the lookup map outside the enum because enum constructors may not read the enum's own
     * static fields, and those would still be null while the constants are built; this class is
     * initialized on first use from a constructor instead.
     */
    private static final class CodesCache {

        /**
         * Filled only during enum initialization; a duplicate code would keep just the later
         * constant, though the codes here are all distinct.
         */
        static HashMap<String, Messages> code2Enum =
                new HashMap<String, Messages>();

    }

    private Messages( String code ) {
        // Every constant here uses this form, so getSubCode returns null for all of them.
        this( code, null );
    }

    private Messages( String code, String subCode ) {
        this.code = code;
        this.subCode = subCode;

        CodesCache.code2Enum.put( code, this );
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getSubCode() {
        return subCode;
    }

    @Override
    public String getBundleName() {
        // No constant has a body, so getClass() is the enum itself and the bundle name is
        // com.qualara.ac.paramdistfit.i18n.Messages.
        return this.getClass().getName();
    }

    public static Messages fromCode( String code ) {
        // Exact, case-sensitive lookup: "AEQWE0001W" gives SETTING_PARAM_REGRESSIONPLOT, while an
        // unknown code gives null.
        Messages msgId = CodesCache.code2Enum.get( code );

        return msgId;
    }

}
