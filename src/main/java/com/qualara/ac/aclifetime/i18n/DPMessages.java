package com.qualara.ac.aclifetime.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Messages of the lifetime data preparation: its settings and the checks of the survival time
 * records. The texts are in the bundle of the same name.
 */
public enum DPMessages implements LocMsgId {

    NO_BEGINTIME( "AEQWE3001E" ),

    INVALID_FIELD( "AEQWE3002E" ),

    NON_NUMERIC_TIME_FIELD( "AEQWE3003E" ),

    NON_NUMERIC_FREQ( "AEQWE3004E" ),

    INVALID_SETTING_IN( "AEQWE3005E" ),

    INVALID_MEASUREMENT( "AEQWE3006E" ),

    MISSING_BOTH_SETTING( "AEQWE3007E" ),

    NEED_GREATER_THAN( "AEQWE3008E" ),

    DUPLICATED_VALUE( "AEQWE3009E" ),

    STRAT_NOT_CATEG( "AEQWE3010E" ),

    GROUP_NOT_CATEG( "AEQWE3011E" ),

    MISSING_PREDICTOR_SPECIFICATION( "AEQWE3012E" ),

    ERROR_SAME_PREDICTOR_OTHER_FIELD( "AEQWE3013E" ),

    ERROR_SAME_TIME_FIELDS( "AEQWE3014E" ),

    THREE_TIME_VARS( "AEQWE3015E" ),

    MISSING_DEFINITION( "AEQWE3016E" ),

    ERROR_SAME_GROUP_STRATA( "AEQWE3017E" ),

    ERROR_SAME_STATUS( "AEQWE3018E" ),

    UNSUPPORT_SETTING( "AEQWE3019E" ),

    MISSING_DEFINITION_IN( "AEQWE3020E" ),

    EMPTY_VALUE( "AEQWE3021E" ),

    EXCLUSIVE_ERROR( "AEQWE3022E" ),

    INVALID_SETTING_RANGE( "AEQWE3023E" ),

    WARNING_RIGHT_TIMEPOINTS_TOO_BIG( "AEQWE3001W" )
    ;

    private String code;

    private String subCode;

    /**
     * An enum constructor may not touch the enum's own static fields, so the map sits in a holder
     * class, initialized while the first constant is constructed.
     */
    private static final class CodesCache {

        static HashMap<String, DPMessages> code2Enum =
                new HashMap<String, DPMessages>();

    }

    private DPMessages( String code ) {
        this( code, null );
    }

    private DPMessages( String code, String subCode ) {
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
        return this.getClass().getName();
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static DPMessages fromCode( String code ) {
        return CodesCache.code2Enum.get( code );
    }

}
