package com.qualara.ac.paramdistfit.settings;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.MedianRankEstimation;
import com.qualara.ac.paramdistfit.enums.MethodToObtainMedianRank;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;

import java.util.List;

/**
 * PDFSettings contains the settings for parametric distribution fitting
 * algorithm
 */

public class PDFSettings extends DPSettings {

  /** Service to handle messages/warnings */
  private ACMessageService messageService = null;

  /** Index of left truncation field */
  private int leftTruncationFieldIndex = -1;

  /** Distribution Type */
  private DistributionType distType = DistributionType.WEIBULL;

  /** Parameter Estimation method */
  private ParamEstimationMethod paramEstMethod = ParamEstimationMethod.MLE;;

  /** Method to obtain median rank */
  private MethodToObtainMedianRank obtainMedianRankMethod = MethodToObtainMedianRank.BERNARD;

  /** Median rank estimation method */
  private MedianRankEstimation medianRankEstMethod = MedianRankEstimation.RRY;

  /** Stopping tolerance for Reliasoft method for median rank estimation */
  private double stopTol4ReliaSoft = 1.0e-3;

  /** Settings for the optimization process */
  private OptimSettings optimSettings = null;

  /** Confidence level; level should be between 0 and 1 */
  private double confidenceLevel = 0.95;

  /** Initial values for parameters */
  private List<Double> initialValues = null;

  /** Whether to export probability density function */
  private boolean exportProbabilityDensityFun = false;

  /** Whether to export cumulative distribution function (F) */
  private boolean exportCumulativeDistributionFun = false;

  /** Whether to export survivor function (S) */
  private boolean exportSurvivorFunction = true;

  /** Whether to export hazard function (h) */
  private boolean exportHazardFun = false;

  /** Whether to export PMML and print regression plot */
  private boolean exportRegressionPlot = false;

  /** Whether to export median rank plot for regression */
  private boolean exportMedianRankRegPlot = false;

  /** Whether to compute goodness of fit */
  private boolean exportGoodnessOfFit = false;

  /** Flag for whether to compare groups */
  private boolean compareGroups = false;

  /** Setting to limit to number of groups to be compared. */
  private int maxGroupsForComparison = 10;

  /** Significance level used for some tests of goodness of fit */
  private double sigLevel4Goodness = 0.05;

  /** Setting for minimum model selection criterion */
  private ModelSelectionCriterion modelSelectionCriterion = ModelSelectionCriterion.AIC;

  /** PMML name for time */
  private String namePMMLTime = "";
  /** PMML name for survival */
  private String namePMMLSurvival = "";
  /** PMML name for hazard */
  private String namePMMLHazard = "";
  /** PMML name for cumulative hazard */
  private String namePMMLCumulativeHazard = "";

  /** flag to print the results on the screen for debug purpose */
  private boolean debug = false;

  /** flag to print the results on the screen for debug purpose */
  private boolean printScreen = false;

  /** The initial values for debug */
  private List<Double> debugInitValues = null;

  /**
   * Max iterations start at 50, the same default that the "maxIterations" parameter declares.
   * Every other optimizer setting keeps whatever a fresh OptimSettings holds.
   */
  public PDFSettings() {
    optimSettings = new OptimSettings();
    optimSettings.setMaxIter(50);
  }


  /**
   * Set the index of left truncation field
   *
   * @param index
   */
  public void setLeftTruncationFieldIndex(final int index) {
    this.leftTruncationFieldIndex = index;
  }

  /**
   * Get the index of left truncation field
   */
  public int getLeftTruncationFieldIndex() {
    // Returns -1 until the setter is called; the stored index is never range checked here.
    return leftTruncationFieldIndex;
  }

  /**
   * Get the {@link ACMessageService}
   */
  public ACMessageService getMessageService() {
    // Null until setMessageService is called.
    return messageService;
  }

  /**
   * Set the {@link ACMessageService}
   *
   * @param messageService
   */
  public void setMessageService(final ACMessageService messageService) {
    this.messageService = messageService;
  }

  /**
   * Set distribution type
   *
   * @param type
   */
  public void setDistributionType(final DistributionType type) {
    // Null is accepted; the default is WEIBULL.
    this.distType = type;
  }

  /**
   * Get distribution type
   */
  public DistributionType getDistributionType() {
    return this.distType;
  }

  /**
   * Set method to estimate parameters
   *
   * @param method
   */
  public void setParamEstimationMethod(final ParamEstimationMethod method) {
    // Null is accepted; the default is MLE.
    this.paramEstMethod = method;
  }

  /**
   * Get method to estimate parameters
   */
  public ParamEstimationMethod getParamEstimationMethod() {
    return this.paramEstMethod;
  }

  /**
   * Set method to get median rank
   *
   * @param method
   */
  public void setObtainMedianRankMethod(final MethodToObtainMedianRank method) {
    this.obtainMedianRankMethod = method;
  }

  /**
   * Get method to get median rank
   */
  public MethodToObtainMedianRank getObtainMedianRankMethod() {
    return this.obtainMedianRankMethod;
  }

  /**
   * Set median rank estimation method
   *
   * @param method
   */
  public void setMedianRankEstimationMethod(final MedianRankEstimation method) {
    this.medianRankEstMethod = method;
  }

  /**
   * Get median rank estimation method
   */
  public MedianRankEstimation getMedianRankEstimationMethod() {
    return this.medianRankEstMethod;
  }

  /**
   * Sets the stopping tolerance for Reliasoft method
   *
   * @param tol
   */
  public void setStopTol4ReliaSoft(final double tol) {
    // Stored without a check; the matching parameter is declared with bounds 1.0e-10 to 1.0e-2 and
    // default 0.001.
    this.stopTol4ReliaSoft = tol;
  }

  /**
   * Gets the stopping tolerance for Reliasoft method
   */
  public double getStopTol4ReliaSoft() {
    return this.stopTol4ReliaSoft;
  }

  /**
   * Get optimization settings
   */
  public OptimSettings getOptSettings() {
    return optimSettings;
  }

  /**
   * Set optimization settings
   *
   * @param optSettings
   */
  public void setOptSettings(final OptimSettings optSettings) {
    // The iteration, tolerance and relative-change accessors below all read and write through this
    // object. Replacing it discards values set earlier through them, and passing null makes each
    // of those accessors throw NullPointerException.
    this.optimSettings = optSettings;
  }

  /**
   * Get max number of iterations
   */
  public int getMaxIterations() {
    // There is no separate field here; the count lives in the current OptimSettings instance.
    return optimSettings.getMaxIter();
  }

  /**
   * Set max number of iterations
   *
   * @param val
   */
  public void setMaxIterations(final int val) {
    optimSettings.setMaxIter(val);
  }

  /**
   * Get parameter convergence tolerance
   */
  public double getParamConvMLE() {
    return optimSettings.getParamConverCrit();
  }

  /**
   * Set parameter convergence tolerance
   *
   * @param val
   */
  public void setParamConvMLE(double val) {
    optimSettings.setParamConverCrit(val);
  }

  /**
   * Get objective convergence tolerance
   */
  public double getObjConvMLE() {
    return optimSettings.getObjFunConverCrit();
  }

  /**
   * Set objective convergence tolerance
   *
   * @param val
   */
  public void setObjConvMLE(double val) {
    optimSettings.setObjFunConverCrit(val);
  }

  /**
   * Get Hessian convergence tolerance
   */
  public double getHessConvMLE() {
    return optimSettings.getHessianConverCrit();
  }

  /**
   * Set Hessian convergence tolerance
   *
   * @param val
   */
  public void setHessConvMLE(double val) {
    optimSettings.setHessianConverCrit(val);
  }

  /**
   * Get flag of relative parameter change convergence condition
   */
  public boolean getFlagOfRelativeParam() {
    // OptimSettings stores whether the parameter change test is absolute, so relative is its
    // negation. For example, setFlagOfRelativeParam(true) stores false there, and this getter then
    // returns true.
    return !optimSettings.getParamAbsChange();
  }

  /**
   * Set flag of relative parameter change convergence condition
   *
   * @param flag
   */
  public void setFlagOfRelativeParam(final boolean flag) {
    // Stores the inverse; keep this and the getter negated together, or the flag flips on a round
    // trip.
    optimSettings.setParamAbsChange(!flag);
  }

  /**
   * Get flag of relative objective function change convergence condition
   */
  public boolean getFlagOfRelativeObjFun() {
    // Same inversion as the parameter flag, applied to the objective function test.
    return !optimSettings.getObjFunAbsChange();
  }

  /**
   * Set flag of relative objective function change convergence condition
   *
   * @param flag
   */
  public void setFlagOfRelativeObjFun(final boolean flag) {
    optimSettings.setObjFunAbsChange(!flag);
  }

  /**
   * Get flag of relative Hessain change convergence condition
   */
  public boolean getFlagOfRelativeHess() {
    // Same inversion as the parameter flag, applied to the Hessian test.
    return !optimSettings.getHessianAbsChange();
  }

  /**
   * Set flag of relative Hessain change convergence condition
   *
   * @param flag
   */
  public void setFlagOfRelativeHess(final boolean flag) {
    optimSettings.setHessianAbsChange(!flag);
  }

  /**
   * Get initial parameter values
   */
  public List<Double> getInitialValues() {
    return initialValues;
  }

  /**
   * Set initial parameter values
   *
   * @param vals
   */
  public void setInitialValues(final List<Double> vals) {
    // The list reference is stored as given, so later changes made by the caller show through
    // here. Null is accepted and is also the default.
    this.initialValues = vals;
  }

  /**
   * Get confidence level
   */
  public double getConfidenceLevel() {
    return this.confidenceLevel;
  }

  /**
   * Set confidence level
   *
   * @param confidenceLevel
   */
  public void setConfidenceLevel(final double confidenceLevel) {
    // Stored without a range check; the confLevel parameter in SupportedParameters is declared
    // with bounds 0.0 to 1.0 and default 0.95.
    this.confidenceLevel = confidenceLevel;
  }

  /**
   * Get flag of export probability density function
   */
  public boolean getFlagOfExportProbabilityDensityFun() {
    return exportProbabilityDensityFun;
  }

  /**
   * Set flag of export probability density function
   *
   * @param flag
   */
  public void setFlagOfExportProbabilityDensityFun(final boolean flag) {
    exportProbabilityDensityFun = flag;
  }

  /**
   * Get flag of export probability cumulative distribution
   */
  public boolean getFlagOfExportCumulativeDistributionFun() {
    return exportCumulativeDistributionFun;
  }

  /**
   * Set flag of export probability cumulative distribution
   * 
   * @param flag
   */
  public void setFlagOfExportCumulativeDistributionFun(final boolean flag) {
    exportCumulativeDistributionFun = flag;
  }

  /**
   * Get flag of export probability survivor function
   */
  public boolean getFlagOfExportSurvivorFunction() {
    // This is the only export flag that starts true, matching the default of the
    // exportSurvivorFunction parameter.
    return exportSurvivorFunction;
  }

  /**
   * Set flag of export probability survivor function
   *
   * @param flag
   */
  public void setFlagOfExportSurvivorFunction(final boolean flag) {
    exportSurvivorFunction = flag;
  }

  /**
   * Get flag of export probability hazard function
   */
  public boolean getFlagOfExportHazardFun() {
    return exportHazardFun;
  }

  /**
   * Set flag of export probability hazard function
   *
   * @param flag
   */
  public void setFlagOfExportHazardFun(final boolean flag) {
    exportHazardFun = flag;
  }

  /**
   * Get flag of export PMML and print regression plot
   */
  public boolean getFlagOfExportRegressionPlot() {
    return exportRegressionPlot;
  }

  /**
   * Set flag of export PMML and print regression plot
   *
   * @param flag
   */
  public void setFlagOfExportRegressionPlot(final boolean flag) {
    exportRegressionPlot = flag;
  }

  /**
   * Get flag of print median rank regression plot
   */
  public boolean getFlagOfExportMediaRankRegPlot() {
    return exportMedianRankRegPlot;
  }

  /**
   * Set flag of print median rank regression plot
   *
   * @param flag
   */
  public void setFlagOfExportMediaRankRegPlot(final boolean flag) {
    exportMedianRankRegPlot = flag;
  }

  /**
   * Get flag for goodness of fit
   */
  public boolean getFlagOfExportGoodnessOfFit() {
    return exportGoodnessOfFit;
  }

  /**
   * Set flag for goodness of fit
   *
   * @param flag
   */
  public void setFlagOfExportGoodnessOfFit(final boolean flag) {
    exportGoodnessOfFit = flag;
  }

  /**
   * Get flag for comparing groups
   */
  public boolean getFlagCompareGroups() {
    return compareGroups;
  }

  /**
   * Set flag for comparing groups
   *
   * @param flag
   */
  public void setFlagOfCompareGroups(final boolean flag) {
    compareGroups = flag;
  }

  /**
   * flag to print the results on the screen for debug purpose
   * 
   * @return
   */
  public boolean isDebug() {
    return debug;
  }

  /**
   * flag to print the results on the screen for debug purpose
   * 
   * @param debug
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * flag to print the results on the screen for debug purpose
   * 
   * @return
   */
  public boolean isPrintScreen() {
    return printScreen;
  }

  /**
   * flag to print the results on the screen for debug purpose
   *
   * @param printScreen
   */
  public void setPrintScreen(final boolean printScreen) {
    this.printScreen = printScreen;
  }

  /** Max number of groups for group comparison */
  public int getMaxGroupsForComparison() {
    return maxGroupsForComparison;
  }

  /**
   * Set max number of groups for group comparison
   *
   * @param maxGroupsForComparison
   */
  public void setMaxGroupsForComparison(int maxGroupsForComparison) {
    // Stored without a check; the declared parameter allows 10 to 30, with default 10.
    this.maxGroupsForComparison = maxGroupsForComparison;
  }

  /**
   * Get model selection criterion
   */
  public ModelSelectionCriterion getModelSelectionCriterion() {
    return modelSelectionCriterion;
  }

  /**
   * Set model selection criterion.
   *
   * @param modelSelectionCriterion
   */
  public void setModelSelectionCriterion(
      ModelSelectionCriterion modelSelectionCriterion) {
    this.modelSelectionCriterion = modelSelectionCriterion;
  }

  /**
   * Get significant level for goodness of fit tests.
   */
  public double getSigLevel4Goodness() {
    return sigLevel4Goodness;
  }

  /**
   * Set significant level for goodness of fit tests.
   *
   * @param sigLevel4Goodness
   */
  public void setSigLevel4Goodness(double sigLevel4Goodness) {
    // Stored without a check; the declared parameter allows 0.01 to 0.1, with default 0.05.
    this.sigLevel4Goodness = sigLevel4Goodness;
  }

  /** PMML name for time */
  public String getNamePMMLTime() {
    // Empty string, not null, until a setter is called; the same holds for the other PMML names.
    return namePMMLTime;
  }

  /** PMML name for time */
  public void setNamePMMLTime(String namePMMLTime) {
    this.namePMMLTime = namePMMLTime;
  }

  /** PMML name for survival */
  public String getNamePMMLSurvival() {
    return namePMMLSurvival;
  }

  /** PMML name for survival */
  public void setNamePMMLSurvival(String namePMMLSurvival) {
    this.namePMMLSurvival = namePMMLSurvival;
  }

  /** PMML name for hazard */
  public String getNamePMMLHazard() {
    return namePMMLHazard;
  }

  /** PMML name for hazard */
  public void setNamePMMLHazard(String namePMMLHazard) {
    this.namePMMLHazard = namePMMLHazard;
  }

  /** PMML name for cumulative hazard */
  public String getNamePMMLCumulativeHazard() {
    return namePMMLCumulativeHazard;
  }

  /** PMML name for cumulative hazard */
  public void setNamePMMLCumulativeHazard(String namePMMLCumulativeHazard) {
    this.namePMMLCumulativeHazard = namePMMLCumulativeHazard;
  }

  /**
   * Initial values used for debug runs; null until set.
   */
  public List<Double> getDebugInitValues() {
    return debugInitValues;
  }

  public void setDebugInitValues(List<Double> debugInitValues) {
    // The list reference is stored as passed, not copied.
    this.debugInitValues = debugInitValues;
  }

}
