package com.qualara.ac.paramregresmodel.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Stores all message IDs generated or used
 * 
 *
 */
public enum Messages implements LocMsgId {
    
    /**
     * Message ID for first error line
     * in the case there were no predictors selected
     */
    NO_PRED_SELECTED("AEQWE5001E"), 
    
    /**
     * Message ID for the error when there are not enough (i.e. 1) records
     * read in
     */
    ONE_RECORD_CANNOT_BUILD("AEQWE5002E"), 
    
    /**
     * The error when all the subjects are invalid.
     */
    NO_VALID_SUBJECT("AEQWE5003E"), 
    
    /**
     * The standard error of initial value is zero
     */
    INITVAL_STDERR_ISZERO("AEQWE5004E"), 
    
    /**
     * Error message for the invalid status found
     */
    INVALID_STATUS_FOUND("AEQWE5009E"), 
    
    /**
     * Error message for no valild record
     */
    NO_VALID_RECORD("AEQWE5010E"), 
    
    /**
     * ALL CRIT AICC is invalid for 'Both' and 'Akaike' model selection method
     */
    AICC_INVALID_IN_MODEL_SELECT("AEQWE5011E"),
    
    /**
     * Invalid initial parameters error message
     */
    INVALID_INIT_PARAMS("AEQWE5012E"),
    
    /**
     * Invalid log-likehood error message
     */
    INVALID_LOGLIKEHOOD("AEQWE5014E"),
    
    /**
     * Invalid length of initial values
     */
    INVALID_INITVALUE_LENGTH("AEQWE5015E"),
    
    /**
     * The number of records exceed the upper limit
     */
    RECORDS_OUT_OF_NUMBER("AEQWE5021E"),
    
    /**
     * The error in the case of the time is not a selected field in PMML
     */
    PMML_TIME_NAME("AEQWE5006E"),
    
    /**
     * The erorr in the case of the name of survival distribution in PMML must be 'Weibull'
     */
    PMML_SURVIVAL_NAME("AEQWE5007E"),
    
    /**
     * The error in the case of the name of baseline hazard distribution in PMML must be 'Weibull'
     */
    PMML_HAZARD_NAME("AEQWE5008E"),
    
    /**
     * All the convergence criteria for p > 0. Some should be positive.
     */
    ALL_CRIT_FALSE("AEQWE5013E"),
    
    /**
     * The error in the case of the field of SEP_LINE isn't predictor
     */
    SEP_LINE_NOT_PRED("AEQWE5016E"),
    
    /**
     * The error in the case of the field of SEP_REP isn't predictor
     */
    SEP_REP_FIELD_NOT_PRED("AEQWE5017E"),
    
    /**
     * The intercept is 0.
     */
    INTERCEPT_IS_ZERO("AEQWE5018E"), 
    
    /**
     * The parameter estimate of sigma, SIGMA, is smaller than zero.
     */
    SIGMA_SMALLER_ZERO("AEQWE5019E"),
    
    /**
     * At least one of the parameter estimates of theta, THETA, is smaller than or equal zero.
     */
    THETA_SMALLER_ZERO("AEQWE5020E"),
    
    
    /**
     * Warning ID for the message to be appared
     * in the case where the accelerated failure time model
     * is recommended.
     */
    AFT_RECOMMENDED("AEQWE5001W"),
    
    /**
     * Message ID for warning about L-BFGS model used
     */
    LBFGS_USED("AEQWE5002W"),
    
    /**
     * Message ID for warning about the required maximum
     * iteration number reached in parameter estimation
     */
    MAX_ITER_REACHED_PARAM_EST("AEQWE5003W"), 
    
    /**
     * AICC cannot be computed.
     */
    AICC_INVALID("AEQWE5004W"), 
    
    /**
     * Message ID for warning about no strata variable and no factor
     * with three or more levels
     */
    STRATA_NOT_FOR_REC("AEQWE5005W"), 
    
    /**
     * Message ID for the warning about the case where the SEP_REP
     * field is not included in Predictor panel
     */
    SEP_REP_NOT_SELECT("AEQWE5006W"),
    
    /**
     * The warning in the case of the field of SEP_LINE isn't selected
     */
    SEP_LINE_NOT_SELECT("AEQWE5007W"),
    
    /**
     * Model not convergent. Parameter estimates not stable.
     */
    MODEL_NOT_CONVERGENT("AEQWE5008W");
    
    
    /**
     * copyright statement
     */
    public static final String COPYRIGHT = "IBM Confidential " +   //$NON-NLS-1$
        "OCO Source Materials IBM SPSS Products: Analytic Engine " + //$NON-NLS-1$
        "(C) Copyright IBM Corp. 2012 The source code for this program is not " + //$NON-NLS-1$
        "published or otherwise divested of its trade secrets, irrespective of what has " + //$NON-NLS-1$
        "been deposited with the U.S. Copyright Office."; //$NON-NLS-1$
    
    
    /**
     * <ul>
     * <li>message ID</li>
     * </ul>
     */
    private String code;
    
    /**
     * If a message has more than 1 component, the message needs to
     * specify ID for the subcomponent it relates to. By default the
     * subcomponent is null
     */
    private String subCode;
    
    /**
     * Static classwide cache for mappings
     * from error codes to enumerators
     */
    private static final class CodesCache {
    	/**
    	 * Enum constants are built before the enum's own static fields are set, so a map field
    	 * declared directly in the enum would still be null when the constructors below run. This
    	 * holder class is initialized on first use from inside a constructor, so the map already
    	 * exists then.
    	 */
    	static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
    
    /**
     * Creates error from the specified code,
     * subCode is left null
     * @param code code for the error
     */
    private Messages(String code) {
        // Messages with a single component leave subCode null.
        this (code, null);
    } 
    
    /**
     * Creates the error from the specified code and subcode
     * @param code code for the error
     * @param subCode subcode for the error
     */
    private Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Each constant adds itself to the lookup map as it is built, so the map holds every
        // constant once the enum class has loaded. It is keyed by code only; subCode plays no part
        // in the lookup.
        CodesCache.code2Enum.put(code, this);
    }
    
    /** {@inheritDoc} */
    @Override
    public String getCode() {
        return code;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getSubCode() {
        return subCode;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getBundleName() {
        // Constants here have no bodies, so getClass() is the enum class itself. The bundle name
        // is therefore the fully qualified name of Messages, and the localized texts must be
        // stored under that name.
        return getClass().getName();
    }
    
    /**
     * Get the enumerator from LocMsgId 
     * @param code message code
     * @return the matching enumerator, or null if there is none
     */
    public static Messages fromCode(String code) {
    	// Returns null for a code that no constant declares and for a null code, because no null
    	// key is ever stored.
    	Messages msgId = CodesCache.code2Enum.get(code);
    	return msgId;
    }
 
}
