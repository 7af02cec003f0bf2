package com.qualara.ac.acpmml.model.generalregression;

/**
 * Contains tags for SPSS extensions.
 */
public interface SPSSExtensionTags {

    /** xml element name of X-Basis */
    String ELE_XBASIS = "X-Basis"; //$NON-NLS-1$
    
    /**
     * Same text as ELE_XBASIS except for a lower-case first letter. XML names are case-sensitive,
     * so this is a different element name.
     */
    String ELE_xBASIS = "x-Basis"; //$NON-NLS-1$

    /** name mapping of contrastMatrix */
    String ELE_CONTRAST_MATRIX = "contrastMatrix"; //$NON-NLS-1$
    
    /** xml element name of X_BasisRow */
    String ELE_XBASIS_ROW = "X-BasisRow"; //$NON-NLS-1$
    
    /**
     * Lower-case variant of ELE_XBASIS_ROW; as with x-Basis, it is a distinct XML name.
     */
    String ELE_xBASIS_ROW = "x-BasisRow"; //$NON-NLS-1$

    /** xml attribute name of number of row*/
    String ATT_NROW = "nRow"; //$NON-NLS-1$
    /** xml attribute name of number of column*/
    String ATT_NCOL = "nCol"; //$NON-NLS-1$
    
    String VAL_SPSS_COM = "qualara.com"; //$NON-NLS-1$
    
    String VAL_ORDINAL_SIGN_CHANGED = "ordinalSignChanged"; //$NON-NLS-1$
    
    
    String VAL_GENERALREGRESSION_SIGMA = "sigma";  //$NON-NLS-1$
    String VAL_GENERALREGRESSION_PERCENTILE = "percentile"; //$NON-NLS-1$
    String VAL_GENERALREGRESSION_ALLOWMISSINGFACTORS = "allowMissingFactors"; //$NON-NLS-1$
    

    String VAL_RECODE_TARGET_SYSMIS = "recodeTargetSysmis"; //$NON-NLS-1$
    String VAL_RECODE_ELSE_COPY = "recodeElseCopy"; //$NON-NLS-1$
    String VAL_RECODE_INTERVAL_COPY = "recodeIntervalCopy"; //$NON-NLS-1$
    
    /**
     * Interface fields are implicitly public static final, so constants declared with or without
     * these modifiers behave the same.
     */
    public static final String VAL_MAP_MIS_TO = "mapSysmisTo"; //$NON-NLS-1$
    
    public static final String VAL_COXREG = "COXREG"; //$NON-NLS-1$ 
    public static final String VAL_CSCOX = "CSCOX"; //$NON-NLS-1$
    
    public static final String VAL_END_TIME_VARAIBLE = "endTimeVariable"; //$NON-NLS-1$
    
    public static final String VAL_REFERENCE_POINT ="referencePoint"; //$NON-NLS-1$ 
    public static final String VAL_X_BASEPOINT = "X-BasePoint"; //$NON-NLS-1$ 
    public static final String VAL_X_BASE_CUM_HAZARD_TABLES = "X-BaseCumHazardTables"; //$NON-NLS-1$ 
    public static final String ELE_X_STRATUM = "X-Stratum"; //$NON-NLS-1$
    public static final String ATT_VAR_NAME = "varName"; //$NON-NLS-1$
    
    public static final String ELE_X_BASE_CUM_HAZARD_TABLE = "X-BaseCumHazardTable"; //$NON-NLS-1$ 
    public static final String ELE_X_BASELINE = "X-Baseline"; //$NON-NLS-1$ 
    
    public static final String ELE_X_BASE_MAX_TIME = "X-BaseMaxTime"; //$NON-NLS-1$ 
    
    public static final String VAL_MISSING_VALUES = "MissingValues"; //$NON-NLS-1$
    
    public static final String VAL_TRIALS_VALUE="trialsValue"; //$NON-NLS-1$
    public static final String VAL_LINK = "link"; //$NON-NLS-1$
    public static final String VAL_DISTRIBUTION = "distribution"; //$NON-NLS-1$
    
    public static final String VAL_GZLM = "GZLM"; //$NON-NLS-1$
    public static final String VAL_GEE = "GEE"; //$NON-NLS-1$
    public static final String VAL_GLMM = "GLMM"; //$NON-NLS-1$
    public static final String VAL_IDENTITY = "identity"; //$NON-NLS-1$
    public static final String VAL_LOGIT = "logit"; //$NON-NLS-1$
    public static final String VAL_BINOMIAL = "binomial"; //$NON-NLS-1$
    
    public static final String VAL_OFFSET_VARIABLE = "offsetVariable"; //$NON-NLS-1$

    public static final String VAL_LINK_PARAMETER = "linkParameter"; //$NON-NLS-1$
    public static final String VAL_TRIALS_VARIABLE = "trialsVariable"; //$NON-NLS-1$
    
    public static final String VAL_IS_FINAL_RESULT = "isFinalResult"; //$NON-NLS-1$
}
