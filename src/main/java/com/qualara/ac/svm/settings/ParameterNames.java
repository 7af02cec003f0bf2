package com.qualara.ac.svm.settings;

import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.svm.base.MapReduceJob;

/**
 * Parameter names accepted as inputs by {@link SVMSettingParser}.
 */
public class ParameterNames {
    
    /**
     * These constants are the keys SVMSettingParser looks up. The enum-based values are the enum
     * constant names, so renaming an enum constant changes the accepted parameter text.
     */
    public String copyright(){
        return "Copyright Sample Vendor 2011";
    }
    

    /** factor sort order parameter */
    public static final String FACTOR_SORTORDER ="factorSortOrder";
    
    /** sort order is ascending */
    public static final String SORTORDER_ENUM_ASCENDING = SortOrderType.ASCENDING.name();
    
    /** sort order is descending */
    public static final String SORTORDER_ENUM_DESCENDING = SortOrderType.DESCENDING.name();
    
    /** intercept */
    public static final String INTERCEPT = "intercept";

    /** confidence interval level */
    public static final String CILEVEL = "CILevel";
    
    //////////////////////////////
    // related to SVM algorithm//
    //////////////////////////////

    /** penalty function parameter */
    public static final String PENALTYFUNCTION = "penaltyFunction";

    /** L2 penalty function */
    public static final String PENALTYFUNCTION_L2 = PenaltyFunction.L2.name();

    /** L1 penalty function */
    public static final String PENALTYFUNCTION_L1 = PenaltyFunction.L1.name();
    
    /** lambda parameter */
    public static final String LAMBDA = "lambda";
    
    /** epsilon parameter */
    public static final String EPSILON = "epsilon";
    
    /** eta parameter */
    public static final String ETA = "eta"; //for large p
    
    /** random seed parameter */
    public static final String RANDOMSEED="randomseed"; //for large p
    
    /** threshold parameter for large p problem */
    public static final String THRESHOLD4LARGEP="threshold4LargeP"; //for large p
    
    /** listwise delete parameter */
    public static final String LISTWISTDELET="listwiseDelete";
    
    /** computation tolerance parameter */
    public static final String COMP_TOLERANCE = "compTolerance";
    
    /** parameter for generating debug info */   
    public static final String IS_DEBUG = "isDebug";
    
    /** Export iteration history */   
    public static final String IF_EXPORT_ITERATION_HISTORY = "ifExportsIterHistory";

    /** Option for cache record */
    public static final String IS_CACHED_RECORDS = "isCachedRecords";

    /** maximum number of outer iterations */
    public static final String MAXNUM_OUTERITERATIONS = "maxNumOfOuterIterations";
    
    /** maximum number of inner iterations */
    public static final String MAXNUM_INNERITERATIONS = "maxNumOfInnerIterations";
    
    /** maximum number of inner iterations for L-BFGS */
    public static final String MAXNUM_INNERITERATIONS_BFGS = "maxNumOfInnerIterations4LBFGS";
    
    /** maximum number of line search iterations */
    public static final String MAXNUM_LINESEARCH_ITERATIONS = "maxNumOfLineSearchIterations";
    
    /** MR job type */
    public static final String MR_JOB_TYPE = "jobType";

    /** MR job type is "computing initial value" */
    public static final String MR_JOB_INITIAL_VAL = MapReduceJob.COMPUTE_INITIAL_VALUE.name();

    /** MR job type is "estimation" */
    public static final String MR_JOB_ESTIMATION = MapReduceJob.ESTIMATION.name();

    /** MR job type is the first post estimation job */
    public static final String MR_JOB_POSTESTIMATION_FIRST = MapReduceJob.POST_ESTIMATION_FIRST.name();
    
    /** MR job type is the second post estimation job */
    public static final String MR_JOB_POSTESTIMATION_SECOND = MapReduceJob.POST_ESTIMATION_SECOND.name();
    
}
