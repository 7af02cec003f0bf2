/*
 * Holds the settings of a PRM run as plain mutable fields, on top of what DPSettings provides;
 * each field has a default and usually a getter and setter. The constructor creates a fresh
 * OptimSettings, so getOptimSettings is non-null until a caller replaces it. Most accessors only
 * read or store a field, and setters keep the reference they are given, so lists passed in stay
 * shared with the caller. Two methods derive values: getDistName turns the distribution enum into
 * its PRMParameterNames text, and getSepLineReplaceList groups the flat replacement pairs by field
 * index. No method is synchronized.
 */
package com.qualara.ac.paramregresmodel.settings;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.paramregresmodel.base.enums.Crit4DistSel;
import com.qualara.ac.paramregresmodel.base.enums.CriteriaChangeType;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.FrailtyDistribution;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to store the values of the setting page parameters.
 */
public class PRMSettings extends DPSettings {
    
    /* General Settings */
    // ACMessageService.
    private ACMessageService        messageService          = null;
    
    /* Optimizer Settings */
    // The instance that stores the optimization settings.
    private OptimSettings optimSettings = null;
    
    /* Model Options */
    // The value of AutoPRM parameter.
    private boolean autoPRM = false;
    
    // The type of distribution.
    private DistributionType distType = DistributionType.WEIBULL;
    
    /**
     * Default criterion for picking a distribution; AIC is one of the three values
     * PRMParameterNames lists for crit4DistSel.
     */
    private Crit4DistSel crit4DistSel = Crit4DistSel.AIC;
    
    // The value indicates if apply modified stepwise.
    private boolean featureSel = true;
    
    // The value indicates if apply PRM model diagnose.
    private boolean applyAFTDiagnose = true;
    
    /**
     * Off by default, unlike featureSel and applyAFTDiagnose, which start true.
     */
    private boolean binContinuous = false;
    
    /**
     * Both significance levels start at 0.05 and are stored as given; no setter checks that a
     * value lies between 0 and 1.
     */
    private double sigLevel4CI = 0.05;
    
    private double sigLevel4LLRatioTest = 0.05;
    
    /* Advanced Settings - Optimizer Control Parameters */
    // The initial values for parameters.
    private ArrayList<Double> initialValues = null;
    
    // The maximum number of iterations.
    private int maxIteration = 20;
    
    /**
     * By default the objective-function check is off, while the parameter and Hessian checks are
     * on; each check pairs with a change type and a tolerance below.
     */
    private boolean checkObjFunCrit = false;
    
    private boolean checkParamCrit = true;
    
    private boolean checkHessianCrit = true;
    
    /**
     * All three change types start as Absolute; PRMParameterNames also lists Relative as a value
     * for each.
     */
    private CriteriaChangeType objFunCriteriaChangeType = CriteriaChangeType.Absolute;
    
    private CriteriaChangeType paramCriteriaChangeType = CriteriaChangeType.Absolute;
    
    private CriteriaChangeType hessianCriteriaChangeType = CriteriaChangeType.Absolute;
    
    /**
     * Tolerances for the three checks: 1.0e-6 for the objective function and for the parameters,
     * and a looser 1.0e-4 for the Hessian.
     */
    private double objFunConverCrit = 1.0e-6;
    
    private double paramConverCrit = 1.0e-6;
    
    private double hessianConverCrit = 1.0e-4;
    
    private boolean displayIterationHistory = false;
    
    /**
     * Like the other numeric settings, this value is stored without any range check.
     */
    private int threshold4PredictorNum = 5000;
    
    private FrailtyDistribution frailtyDist = FrailtyDistribution.Gamma;
    
    private boolean applyGoodnessOfFit = true;
    
    private int outputCurvePointNum = 100;
    
    /**
     * Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not the most negative one;
     * this class has no setter for tolerance, so nothing here changes it from that value.
     */
    private double tolerance = Double.MIN_VALUE;
    
    private int numCutpoints = 20;
    
    private double epsilonAbs = 1.0e-4;
    
    private double epsilonRel = 1.0e-2;
    
    private boolean defaultSigma = true;
    
    private boolean exportSurvivalCurves = true;
    
    /**
     * The four PMML names start as empty strings rather than null, so their getters return null
     * only after a setter stores null.
     */
    private String namePMMLTime = "";
    
    private String namePMMLSurvival = "";
    
    private String namePMMLHazard = "";
    
    private String namePMMLCumulativeHazard = "";
    
    /**
     * Starts at -1, which is not a valid zero-based index, until setSepLineFiledIndex stores a
     * real one.
     */
    private int sepLineFiledIndex = -1;
    
    /**
     * Flat list of (field index, replacement value) pairs, null until set; getSepLineReplaceList
     * groups it, and applySepLineReplace is a separate flag that starts false.
     */
    private List<Tuple2<Integer, Double>> sepLineReplace = null;
    
    private boolean applySepLineReplace = false;
    
    private boolean featureSelFinished = false;
    
    public boolean isFeatureSelFinished() {
        return featureSelFinished;
    }

    public void setFeatureSelFinished(boolean featureSelFinished) {
        this.featureSelFinished = featureSelFinished;
    }

    public boolean isApplySepLineReplace() {
        return applySepLineReplace;
    }

    public void setApplySepLineReplace(boolean applySepLineReplace) {
        this.applySepLineReplace = applySepLineReplace;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this setting.
     */
    public List<Tuple2<Integer, Double>> getSepLineReplace() {
        return sepLineReplace;
    }

    /**
     * The replace values grouped by field: one entry per field index, in order of first mention,
     * with the values given for it in input order (the value of curve i at position i).
     */
    public List<Tuple2<Integer, List<Double>>> getSepLineReplaceList() {
        // A null list yields null rather than an empty result, so callers must check; an empty
        // list yields an empty grouping.
        if (sepLineReplace == null) {
            return null;
        }
        List<Tuple2<Integer, List<Double>>> grouped = new ArrayList<Tuple2<Integer, List<Double>>>();
        // For each pair, the loop scans the groups built so far, so the cost grows with the number
        // of pairs times the number of distinct indices; for [(2,0.5),(4,1.0),(2,0.7)] the result
        // is [(2,[0.5,0.7]),(4,[1.0])].
        for (Tuple2<Integer, Double> entry : sepLineReplace) {
            Tuple2<Integer, List<Double>> group = null;
            for (Tuple2<Integer, List<Double>> g : grouped) {
                // Compares the boxed indices with equals, because == on Integer objects compares
                // references and can fail for values outside the small cached range.
                if (g.first.equals(entry.first)) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                // Each group gets its own new list, so adding values never touches the caller's
                // sepLineReplace.
                group = new Tuple2<Integer, List<Double>>(entry.first, new ArrayList<Double>());
                grouped.add(group);
            }
            group.second.add(entry.second);
        }
        return grouped;
    }

    /**
     * Stores the reference without copying, so later changes by the caller show up here and in
     * getSepLineReplaceList.
     */
    public void setSepLineReplace(List<Tuple2<Integer, Double>> sepLineReplace) {
        this.sepLineReplace = sepLineReplace;
    }

    public int getSepLineFiledIndex() {
        return sepLineFiledIndex;
    }

    public void setSepLineFiledIndex(int sepLineFiledIndex) {
        this.sepLineFiledIndex = sepLineFiledIndex;
    }

    /**
     * Boolean getters in this class mix the get and is prefixes, so callers must use the exact
     * name; this one uses get.
     */
    public boolean getExportSurvivalCurves() {
        return exportSurvivalCurves;
    }

    public void setExportSurvivalCurves(boolean exportSurvivalCurves) {
        this.exportSurvivalCurves = exportSurvivalCurves;
    }

    public boolean isDefaultSigma() {
        return defaultSigma;
    }

    public void setDefaultSigma(boolean defaultSigma) {
        this.defaultSigma = defaultSigma;
    }

    public String getDefaultTheta() {
        return defaultTheta;
    }

    public void setDefaultTheta(String defaultTheta) {
        this.defaultTheta = defaultTheta;
    }

    /**
     * Declared after its accessors, but all field initializers run before the constructor body, so
     * getDefaultTheta returns the ten-percent value on a new instance.
     */
    private String defaultTheta = PRMParameterNames.PARAMVAL_THETA_TENPERCENT;
    
    /**
     * Has no initializer, so it starts false, as every boolean field does.
     */
    private boolean cachedRecords;

    public double getEpsilonAbs() {
        return epsilonAbs;
    }

    public void setEpsilonAbs(double epsilonAbs) {
        this.epsilonAbs = epsilonAbs;
    }

    public double getEpsilonRel() {
        return epsilonRel;
    }

    public void setEpsilonRel(double epsilonRel) {
        this.epsilonRel = epsilonRel;
    }

    public int getNumCutpoints() {
        return numCutpoints;
    }

    public void setNumCutpoints(int numCutpoints) {
        this.numCutpoints = numCutpoints;
    }

    /*
     * The constructor.
     */
    public PRMSettings() {
        // Created here so that getOptimSettings is never null on a new instance; setOptimSettings
        // replaces this object rather than copying into it.
        this.optimSettings = new OptimSettings();
    }
    
    /*
     * Gets the ACMessageService.
     * 
     * @return The ACMessageService.
     */
    public ACMessageService getMessageService() {
        // Null until setMessageService is called, since the field starts null.
        return this.messageService;
    }
    
    /*
     * Sets the ACMessageService.
     * 
     * @param messageService The ACMessageService.
     */
    public void setMessageService(ACMessageService messageService) {
        this.messageService = messageService;
    }
    
    /*
     * Gets the OptimSettings.
     * 
     * @return The OptimSettings.
     */
    public OptimSettings getOptimSettings() {
        return this.optimSettings;
    }
    
    /*
     * Sets the OptimSettings.
     * 
     * @param optimSettings The OptimSettings.
     */
    public void setOptimSettings(OptimSettings optimSettings) {
        // Stores the given object, including null, and replaces the one the constructor created.
        this.optimSettings = optimSettings;
    }
    
    /*
     * Gets the auto PRM setting.
     * 
     * @return The auto PRM setting.
     */
    public boolean getAutoPRM() {
        return this.autoPRM;
    }
    
    /*
     * Sets the value indicates if apply Auto PRM.
     * 
     * @param flag The auto PRM setting.
     */
    public void setAutoPRM(boolean flag) {
        this.autoPRM = flag;
    }
    
    /*
     * Gets the distribution type.
     * 
     * @return The distribution type.
     */
    public DistributionType getDistType() {
        return this.distType;
    }
    
    /**
     * Maps each of the four handled DistributionType values to its PRMParameterNames text by
     * identity comparison; any other value, including a null distType, falls through every branch
     * and returns the empty string.
     */
    public String getDistName() {
        String name = "";
        if (this.distType == DistributionType.WEIBULL) {
            name = PRMParameterNames.PARAMVAL_DIST_WEIBULL;
        } else if (this.distType == DistributionType.EXPONENTIAL) {
            name = PRMParameterNames.PARAMVAL_DIST_EXPONENTIAL;
        } else if (this.distType == DistributionType.LOGLOGISTIC) {
            name = PRMParameterNames.PARAMVAL_DIST_LOGLOGISTIC;
        } else if (this.distType == DistributionType.LOGNORMAL) {
            name = PRMParameterNames.PARAMVAL_DIST_LOGNORMAL;
        }
        return name;
    }
    
    /*
     * Sets the distribution type.
     * 
     * @param distType The distribution type.
     */
    public void setDistType(DistributionType distType) {
        // Accepts null, in which case getDistName returns the empty string.
        this.distType = distType;
    }
    
    /*
     * Gets the criterion for distribution selection.
     * 
     * @return The criterion for distribution selection.
     */
    public Crit4DistSel getCrit4DistSel() {
        return this.crit4DistSel;
    }
    
    /*
     * Sets the criterion for distribution selection.
     * 
     * @param crit4DistSel The criterion for distribution selection.
     */
    public void setCrit4DistSel(Crit4DistSel crit4DistSel) {
        this.crit4DistSel = crit4DistSel;
    }

    /*
     * Gets the modified stepwise setting.
     * 
     * @return The modified stepwise setting.
     */
    public boolean getFeatureSel() {
        return this.featureSel;
    }
    
    /*
     * Sets the value indicates if apply modified stepwise.
     * 
     * @param featureSel The value indicates if apply modified stepwise.
     */
    public void setFeatureSel(boolean featureSel) {
        this.featureSel = featureSel;
    }
    
    public boolean getApplyAFTDiagnose() {
        return this.applyAFTDiagnose;
    }
    
    public void setApplyAFTDiagnose(boolean applyAFTDiagnose) {
        this.applyAFTDiagnose = applyAFTDiagnose;
    }
    
    public boolean getBinContinuous() {
        return this.binContinuous;
    }
    
    public void setBinContinuous(boolean binContinuous) {
        this.binContinuous = binContinuous;
    }
    
    public double getSigLevel4CI() {
        return this.sigLevel4CI;
    }
    
    public void setSigLevel4CI(double sigLevel4CI) {
        this.sigLevel4CI = sigLevel4CI;
    }
    
    public double getSigLevel4LLRatioTest() {
        return this.sigLevel4LLRatioTest;
    }
    
    public void setSigLevel4LLRatioTest(double sigLevel4LLRatioTest) {
        this.sigLevel4LLRatioTest = sigLevel4LLRatioTest;
    }
    
    /*
     * Gets the initial values.
     * 
     * @return The initial values.
     */
    public ArrayList<Double> getInitialValues() {
        // Returns the stored list itself, which is null until setInitialValues stores one.
        return this.initialValues;
    }
    
    /*
     * Sets the initial values.
     * 
     * @param initialValues The initial values.
     */
    public void setInitialValues(ArrayList<Double> initialValues) {
        this.initialValues = initialValues;
    }
    
    /*
     * Gets the maximum number of iterations.
     * 
     * @return The maximum number of iterations.
     */
    public int getMaxIteration() {
        return this.maxIteration;
    }
    
    /*
     * Sets the maximum number of iterations.
     * 
     * @param maxIteration The maximum number of iterations.
     */
    public void setMaxIteration(int maxIteration) {
        // Stored as given; no check rejects zero or negative counts.
        this.maxIteration = maxIteration;
    }
    
    public boolean getCheckObjFunCrit() {
        return this.checkObjFunCrit;
    }
    
    public void setCheckObjFunCrit(boolean checkObjFunCrit) {
        this.checkObjFunCrit = checkObjFunCrit;
    }
    
    public boolean getCheckParamCrit() {
        return this.checkParamCrit;
    }
    
    public void setCheckParamCrit(boolean checkParamCrit) {
        this.checkParamCrit = checkParamCrit;
    }
    
    public boolean getCheckHessianCrit() {
        return this.checkHessianCrit;
    }
    
    public void setCheckHessianCrit(boolean checkHessianCrit) {
        this.checkHessianCrit = checkHessianCrit;
    }
    
    public CriteriaChangeType getObjFunCriteriaChangeType() {
        return this.objFunCriteriaChangeType;
    }
    
    public void setObjFunCriteriaChangeType(CriteriaChangeType objFunCriteriaChangeType) {
        this.objFunCriteriaChangeType = objFunCriteriaChangeType;
    }
    
    public CriteriaChangeType getParamCriteriaChangeType() {
        return this.paramCriteriaChangeType;
    }
    
    public void setParamCriteriaChangeType(CriteriaChangeType paramCriteriaChangeType) {
        this.paramCriteriaChangeType = paramCriteriaChangeType;
    }
    
    public CriteriaChangeType getHessianCriteriaChangeType() {
        return this.hessianCriteriaChangeType;
    }
    
    public void setHessianCriteriaChangeType(CriteriaChangeType hessianCriteriaChangeType) {
        this.hessianCriteriaChangeType = hessianCriteriaChangeType;
    }
    
    public double getObjFunConverCrit() {
        return this.objFunConverCrit;
    }
    
    public void setObjFunConverCrit(double objFunConverCrit) {
        this.objFunConverCrit = objFunConverCrit;
    }
    
    public double getParamConverCrit() {
        return this.paramConverCrit;
    }
    
    public void setParamConverCrit(double paramConverCrit) {
        this.paramConverCrit = paramConverCrit;
    }
    
    public double getHessianConverCrit() {
        return this.hessianConverCrit;
    }
    
    public void setHessianConverCrit(double hessianConverCrit) {
        this.hessianConverCrit = hessianConverCrit;
    }
    
    public boolean getDisplayIterationHistory() {
        return this.displayIterationHistory;
    }
    
    public void setDisplayIterationHistory(boolean displayIterationHistory) {
        this.displayIterationHistory = displayIterationHistory;
    }
    
    public int getThreshold4PredictorNum() {
        return this.threshold4PredictorNum;
    }
    
    public void setThreshold4PredictorNum(int threshold4PredictorNum) {
        this.threshold4PredictorNum = threshold4PredictorNum;
    }
    
    public FrailtyDistribution getFrailtyDist() {
        return this.frailtyDist;
    }
    
    public void setFrailtyDist(FrailtyDistribution frailtyDist) {
        this.frailtyDist = frailtyDist;
    }
    
    public boolean isApplyGoodnessOfFit() {
        return this.applyGoodnessOfFit;
    }
    
    public void setApplyGoodnessOfFit(boolean applyGoodnessOfFit) {
        this.applyGoodnessOfFit = applyGoodnessOfFit;
    }
    
    public int getOutputCurvePointNum() {
        return this.outputCurvePointNum;
    }
    
    public void setOutputCurvePointNum(int outputCurvePointNum) {
        // Stored as given; zero or negative point counts are not rejected here.
        this.outputCurvePointNum = outputCurvePointNum;
    }
    
    public double getTolerance() {
        return this.tolerance;
    }
    
    public String getNamePMMLTime() {
        return namePMMLTime;
    }

    public void setNamePMMLTime(String namePMMLTime) {
        this.namePMMLTime = namePMMLTime;
    }

    public String getNamePMMLSurvival() {
        return namePMMLSurvival;
    }

    public void setNamePMMLSurvival(String namePMMLSurvival) {
        this.namePMMLSurvival = namePMMLSurvival;
    }

    public String getNamePMMLHazard() {
        return namePMMLHazard;
    }

    public void setNamePMMLHazard(String namePMMLHazard) {
        this.namePMMLHazard = namePMMLHazard;
    }

    public String getNamePMMLCumulativeHazard() {
        return namePMMLCumulativeHazard;
    }

    public void setNamePMMLCumulativeHazard(String namePMMLCumulativeHazard) {
        this.namePMMLCumulativeHazard = namePMMLCumulativeHazard;
    }

    public boolean isCachedRecords() {
        return cachedRecords;
    }
    
    public void setCachedRecords(boolean cachedRecords) {
        this.cachedRecords = cachedRecords;
    }
    
}
