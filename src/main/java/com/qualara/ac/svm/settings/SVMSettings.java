package com.qualara.ac.svm.settings;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.SortOrderType;

/**
 * used for storing svm settings
 */
public class SVMSettings {
    
    public String copyright(){
        return "Copyright Sample Vendor 2011";
    }
    

    /** large p threshold; it will be used only in large p problem */
    public static final int PARAMETERS_THRESHOD = 2000;
    
    /** default lambda value  */
    public static final double LAMBDA_DEF_VAL = 0.1;

    /** default epsilon value */
    public static final double EPSILON_DEF_VAL = 0.1;

    /** default eta value */
    public static final double ETA_DEF_VAL = 2.5;

    /** default tolerance value */
    public static final double TOL_DEF_VAL = 1E-12;

    /** default random seed value */
    public static final long RANDOM_DEF_VAL = 9369526L;
    
    /** default confidence interval value */
    public static final double CILEVEL_DEF_VAL = 0.95;

    /** flag indicating whether it is debug mode */
    private boolean isDebug = false;

    /**
     * regression settings: dependent variable, frequency variable, factors and
     * covariates
     */
    private RegSettings regSettings = new RegSettings();

    /** penalty function */
    private PenaltyFunction penaltyFunction = PenaltyFunction.L2;

    /** lambda parameter */
    private double lambda = LAMBDA_DEF_VAL;

    /** epsilon parameter */
    private double epsilon = EPSILON_DEF_VAL;

    /** eta parameter */
    private double eta = ETA_DEF_VAL;
    
    /** random seed */
    private long randomSeed = RANDOM_DEF_VAL;
    
    /** factor sort order */
    private SortOrderType factorSortOrder = SortOrderType.ASCENDING;

    /** flag indicating whether it is a large p problem */
    private boolean largeP = false;
    
    /** threshold, it will be used only in large p problem */
    private int largePThreshold = PARAMETERS_THRESHOD;

    /** whether do listwise delete */
    private boolean listwiseDelete = false;

    /** target type */
    private TargetType targetType = TargetType.Binary;
    
    /** computation tolerance */
    private double computeTolerance = TOL_DEF_VAL;
    
    /** flag indicating whether export iteration history or not */
    private boolean ifExportsIterHistory = false;
    
    /** number of target values */
    private int numTargetCats = 1;

    /** flag indicating whether cache records or not */
    private boolean isCachedRecords = true;

    /**
     * Constructor 
     */
    public SVMSettings() {
        // Defaults are intercept on, effects not transformed and confidence level 0.95. The parser
        // may override the intercept and confidence level afterwards.
        this.regSettings.setInterceptUse(true);
        this.regSettings.setTransformEffects(false);
        this.regSettings.setConfidenceLevel(CILEVEL_DEF_VAL);
    }

    /**
     * get epsilon value
     * 
     * @return epsilon 
     */
    public double getEpsilon() {
        return epsilon;
    }

    /**
     * set epsilon value
     * 
     * @param epsilon epsilon value
     */
    public void setEpsilon(double epsilon) {
        this.epsilon = epsilon;
    }
    
    /**
     * get lambda parameter
     * 
     * @return lambda value
     */
    public double getLambda() {
        return lambda;
    }

    /**
     * set lambda parameter
     * 
     * @param lambda lambda value
     */
    public void setLambda(double lambda) {
        this.lambda = lambda;
    }

    /**
     * get penalty function
     *  
     * @return penalty function 
     */
    public PenaltyFunction getPenaltyFunction() {
        return penaltyFunction;
    }

    /**
     * set penalty function
     * 
     * @param penaltyFunction penalty function 
     */
    public void setPenaltyFunction(PenaltyFunction penaltyFunction) {
        this.penaltyFunction = penaltyFunction;
    }

    /**
     * get regression settings
     * 
     * @return regression settings
     */
    public RegSettings getRegSettings() {
        return regSettings;
    }

    /**
     * set regression settings
     * 
     * @param regSettings regression settings
     */
    public void setRegSettings(RegSettings regSettings) {
        // The constructor defaults belong to the replaced object, so the new RegSettings keeps its
        // own values.
        this.regSettings = regSettings;
    }

    /**
     * get factor sort order
     * 
     * @return {@link SortOrderType}
     */
    public SortOrderType getFactorSortOrder() {
        return factorSortOrder;
    }

    /**
     * set factor sort order
     * 
     * @param factorSortOrder factor sort order 
     */
    public void setFactorSortOrder(SortOrderType factorSortOrder) {
        this.factorSortOrder = factorSortOrder;
    }

    /**
     * Check if it is a large p problem
     * 
     * @return if it is a large p problem; true means it is a large p problem and vice versa
     */
    public boolean isLargeP() {
        // Stays false until setLargeP runs. After that it reflects only the state at that call.
        return largeP;
    }

    /**
     * Check if it is large p problem according to the parameters num and threshold
     * 
     */
    public void setLargeP() {
        // Counts parameters: 1 for the intercept, plus the non-negative factor sizes, plus the
        // number of covariates. For example, intercept, factors of sizes 3 and 4, and 5 covariates
        // give 13.
        int result = regSettings.isIntercept() ? 1 : 0;

        if (regSettings.getFactorSizes() != null) {
            for (Integer e : regSettings.getFactorSizes()) {
                if (e >= 0) {
                    result += e;
                }
            }
        }

        result += ACUtils.size(regSettings.getCovariates());

        // Binary targets are not multiplied. With 4 target categories, 13 becomes 52.
        if (numTargetCats > 2) {
            result *= numTargetCats;
        }

        // The comparison is strict, so a count equal to the threshold (default 2000) is not large
        // p.
        this.largeP = (result > this.largePThreshold);
    }

    /**
     * get eta parameter
     * 
     * @return eta
     */
    public double getEta() {
        return eta;
    }

    /**
     * set eta parameter
     * 
     * @param eta
     */
    public void setEta(double eta) {
        this.eta = eta;
    }

    /**
     * get random seed
     * 
     * @return random seed
     */
    public long getRandomSeed() {
        return randomSeed;
    }

    /**
     * set random seed
     * 
     * @param randomSeed random seed
     */
    public void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
    }
    
    /**
     * get whether to use listwise delete
     * 
     * @return true if we need to perform listwise delete and vice versa
     */
    public boolean isListwiseDelete() {
        return listwiseDelete;
    }

    /**
     * set if listwise delete is needed
     * 
     * @param listwiseDelete true if we need to perform listwise delete
     *         and vice versa
     */
    public void setListwiseDelete(boolean listwiseDelete) {
        this.listwiseDelete = listwiseDelete;
    }

    /**
     * get large p threshold
     * 
     * @return threshold
     */
    public int getLargePThreshold() {
        return largePThreshold;
    }

    /**
     * set large p threshold
     * 
     * @param largePThreshold large p threshold
     */
    public void setLargePThreshold(int largePThreshold) {
        // Does not recompute largeP. Call setLargeP after changing the threshold.
        this.largePThreshold = largePThreshold;
    }

    /**
     * get target type
     * 
     * @return {@link TargetType}
     */
    public TargetType getTargetType() {
        return targetType;
    }

    /**
     * set target type
     * 
     * @param targetType target type
     */
    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    /**
     * check if the target is continuous
     * 
     * @return true if the target is continuous and vice versa
     */
    public boolean isContTarget() {
        // These three checks test the same field, so at most one of them is true.
        return this.targetType == TargetType.Continuous;
    }

    /**
     * check if the target is binary
     * 
     * @return true if the target is binary and vice versa
     */
    public boolean isBinary() {
        return this.targetType == TargetType.Binary;
    }

    /**
     * check if the target is multi-class
     * 
     * @return true if the target is multi-class and vice versa
     */
    public boolean isMultiClass() {
        return this.targetType == TargetType.MultiClass;
    }

    /**
     * get tolerance 
     * 
     * @return tolerance value
     */
    public double getComputeTolerance() {
        return computeTolerance;
    }

    /**
     * set tolerance value
     * 
     * @param computeTolerance tolerance value
     */
    public void setComputeTolerance(double computeTolerance) {
        this.computeTolerance = computeTolerance;
    }
    
    /**
     * check if it is debug mode
     * 
     * @return true if it is in debug mode and vice versa
     */
    public boolean isDebug() {
        return isDebug;
    }

    /**
     * set whether it is debug mode
     * 
     * @param isDebug true if we use debug mode and vice versa
     */
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * check if we need to export iteration history
     * 
     * @return true if we need to export iteration history and vice versa
     */
    public boolean isExportIterHistory() {
        return ifExportsIterHistory;
    }

    /**
     * set if we need to export iteration history.
     * 
     * @param ifExportsIterHistory true if we need to export iteration history and vice versa
     */
    public void setExportIterHistory(boolean ifExportsIterHistory) {
        this.ifExportsIterHistory = ifExportsIterHistory;
    }

    /**
     * get number of target value
     * 
     * @return number of target value
     */
    public int getNumTargetCats() {
        return numTargetCats;
    }

    /**
     * set number of target values
     * 
     * @param numTargetCats number of target values
     */
    public void setNumTargetCats(int numTargetCats) {
        // Does not recompute largeP. It must be set before setLargeP for the multiplier to apply.
        this.numTargetCats = numTargetCats;
    }

    /**
     * Get whether records should be cached
     * 
     * @return records caching status
     */
    public boolean isCachedRecords() {
        return isCachedRecords;
    }

    /**
     * Set whether records should be cached
     * @param isCachedRecords records caching status
     */
    public void setCachedRecords(boolean isCachedRecords) {
        this.isCachedRecords = isCachedRecords;
    }

}
