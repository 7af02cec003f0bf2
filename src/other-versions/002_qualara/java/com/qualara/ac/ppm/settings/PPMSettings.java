package com.qualara.ac.ppm.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class records the settings for PPM.
 */
public class PPMSettings {
  /**
   * Autoregressive Lag default value.
   */
  public static final int AR_LAG_DEF_VAL = 1;

  /**
   * Significant level.
   */
  public static final double SIGNIFICANCE_LEVEL = 0.05;

  // input variables
  /** the target field index */
  private int targetField;
  /** the list of input fields */
  private List<Integer> inputFieldList;
  /** the list of location fields */
  private List<Integer> locationFieldList;
  /** the time index field */
  private int timeIndexField;
  /** the area size field*/
  private int areaSizeField;

  // Model options
  /** intercept */
  private boolean intercept;
  /** compute type III tests */
  private boolean isComputeTypeIII;

  /** Compute location clusters as high level predictors */
  private boolean isComputeLocationCluster;
  /** Top n location clusters model as high level predictors*/
  private int topNCluster;
  /** Similarity threshold in clustering */
  private double similarityThreshold;


  /** Autoregressive model order */
  private int arLag;
  /** significance level to compute confidence interval */
  private double significanceLevel;
  /** significance level to do statistics test */
  private double confidenceLevel = 0.05;

  // Expert

  /** the threshold for missing value in input data*/
  private double missingRecordsRatio = 0.05;
  /** the threshold for number of targets in target field */
  private int targetCountThreshold = 10;
  /** the threshold for size of input data */
  private int dataSizeThreshold = 5000;
  /** the tolerance for computation */
  private double computeTolerance = 1e-12;
  /** the threshold for excluding categories in string fields */
  private int excludeStrPredictorCategories = 100;
  /** the threshold for converting dummy categories to scale*/
  private int convertNumPredictorCategories = 24;

  /**
   * the threshold for significant predictors and distinct groups values
   */
  private int modelEffectThreshold = 300;


  /**
   * Default constructor.
   */
  public PPMSettings() {
    // Field indexes start at -1, but areaSizeField is never set here and stays 0. topNCluster and
    // similarityThreshold also stay 0, and type III and location clustering are off. The expert
    // values keep their field initializers: 0.05, 10, 5000, 1e-12, 100, 24 and 300.
    this.targetField = -1;
    // Lists start empty rather than null on a default instance. Setters and the other constructors
    // may still store null, and equals and hashCode allow for that.
    this.inputFieldList = new ArrayList<Integer>(); // default to empty list
    this.locationFieldList = new ArrayList<Integer>();
    this.timeIndexField = -1;
    this.intercept = true;
    this.arLag = AR_LAG_DEF_VAL;
    // significanceLevel takes the 0.05 constant, while confidenceLevel gets its own 0.05 from its
    // initializer. They are separate fields, and changing one never moves the other.
    this.significanceLevel = SIGNIFICANCE_LEVEL;
  }

  /**
   * Constructor to set the options in the panel.
   *
   * @param targetField target field
   * @param inputFieldList input fields
   * @param locationFieldList location fields
   * @param timeIndexField time index field
   * @param intercept intercept
   * @param arLag autoregressive lag order
   * @param significanceLevel significant level
   * @param missingRecordsRatio missing record ratio
   * @param dataSizeThreshold data size threshold
   */
  public PPMSettings(final int targetField, final List<Integer> inputFieldList,
      final List<Integer> locationFieldList, final int timeIndexField, final boolean intercept,
      final int arLag, final double significanceLevel, final double missingRecordsRatio,
      final int dataSizeThreshold) {
    // Fields not passed here keep their initializers or Java defaults: type III and location
    // clustering false, topNCluster 0, similarityThreshold 0.0 and areaSizeField 0.
    super();

    this.targetField = targetField;
    // The caller's lists are held as given, with no copy. Later changes to them show through the
    // getters and change the results of equals and hashCode.
    this.inputFieldList = inputFieldList;
    this.locationFieldList = locationFieldList;
    this.timeIndexField = timeIndexField;
    this.intercept = intercept;
    this.arLag = arLag;
    this.significanceLevel = significanceLevel;
    // Only this constructor sets these two expert values; the other constructors leave them at
    // 0.05 and 5000.
    this.missingRecordsRatio = missingRecordsRatio;
    this.dataSizeThreshold = dataSizeThreshold;
  }

  /**
   * Constructor to set the options in the panel.
   *
   * @param targetField target field
   * @param inputFieldList input fields
   * @param locationFieldList location fields
   * @param timeIndexField time index field
   * @param intercept intercept
   * @param isComputeTypeIII if type III tests are computed
   * @param isComputeLocationCluster if location clusters are computed
   * @param similarityThreshold similarity threshold in clustering
   * @param topNCluster top n location clusters
   * @param arLag autoregressive lag order
   * @param variogramModelOrder variogram model order (not stored)
   * @param significanceLevel significant level
   */
  public PPMSettings(final int targetField, final List<Integer> inputFieldList,
                     final List<Integer> locationFieldList, final int timeIndexField,
                     final boolean intercept, final boolean isComputeTypeIII,
                     final boolean isComputeLocationCluster, final double similarityThreshold,
                     final int topNCluster, final int arLag,
                     final double variogramModelOrder, final double significanceLevel) {
    // variogramModelOrder is accepted but never stored, so two calls differing only there build
    // equal objects. missingRecordsRatio and dataSizeThreshold keep 0.05 and 5000, and
    // areaSizeField stays 0.
    super();

    this.targetField = targetField;
    // The lists are stored as given here too, not copied.
    this.inputFieldList = inputFieldList;
    this.locationFieldList = locationFieldList;
    this.timeIndexField = timeIndexField;


    this.intercept = intercept;
    this.isComputeTypeIII = isComputeTypeIII;


    this.arLag = arLag;
    this.significanceLevel = significanceLevel;

    this.isComputeLocationCluster = isComputeLocationCluster;
    this.similarityThreshold = similarityThreshold;
    this.topNCluster = topNCluster;
  }

  /**
   * Get target field.
   *
   * @return target field.
   */
  public int getTargetField() {
    return targetField;
  }

  /**
   * Get input fields.
   *
   * @return input fields.
   */
  public List<Integer> getInputFieldList() {
    // Returns the stored list itself, so edits by the caller change this object and its hash code.
    return inputFieldList;
  }

  /**
   * Get location field.
   *
   * @return locaiton fields.
   */
  public List<Integer> getLocationFieldList() {
    return locationFieldList;
  }

  /**
   * Get time index field.
   *
   * @return time index field.
   */
  public int getTimeIndexField() {
    return timeIndexField;
  }

  /**
   * Get intercept field.
   *
   * @return intercept.
   */
  public boolean isIntercept() {
    return intercept;
  }

  /**
   * Checks if is compute type III.
   *
   * @return true, if is compute type III
   */
  public boolean isComputeTypeIII() {
    return isComputeTypeIII;
  }

  /**
   * set if compute type III.
   *
   * @param isComputeTypeIII if is compute type III
   */
  public void setComputeTypeIII(final boolean isComputeTypeIII) {
    this.isComputeTypeIII = isComputeTypeIII;
  }

  /**
   * Get Autoregressive lag.
   *
   * @return Autoregressive lag.
   */
  public int getArLag() {
    return arLag;
  }

  /**
   * Get the significant level.
   *
   * @return the significant level
   */
  public double getSignificanceLevel() {
    return significanceLevel;
  }

  /**
   * Gets the confidence level.
   *
   * @return the confidence level
   */
  public double getConfidenceLevel() {
    return confidenceLevel;
  }

  /**
   * Sets the confidence level.
   *
   * @param confidenceLevel the confidence level to set
   */
  public void setConfidenceLevel(final double confidenceLevel) {
    // confidenceLevel takes no part in equals or hashCode, so settings differing only here compare
    // equal.
    this.confidenceLevel = confidenceLevel;
  }

  /**
   * Set the target field index.
   *
   * @param targetField the target field index
   */
  public void setTargetField(final int targetField) {
    this.targetField = targetField;
  }

  /**
   * Set the list of input fields.
   *
   * @param inputFieldList the list of input fields
   */
  public void setInputFieldList(final List<Integer> inputFieldList) {
    this.inputFieldList = inputFieldList;
  }

  /**
   * Set the list of location fields.
   *
   * @param locationFieldList the list of location fields.
   */
  public void setLocationFieldList(final List<Integer> locationFieldList) {
    this.locationFieldList = locationFieldList;
  }

  /**
   * Set the time index field.
   *
   * @param timeIndexField Time index field.
   */
  public void setTimeIndexField(final int timeIndexField) {
    this.timeIndexField = timeIndexField;
  }

  /**
   * Set if intercept.
   *
   * @param intercept if intercept
   */
  public void setIntercept(final boolean intercept) {
    this.intercept = intercept;
  }

  /**
   * Set Autoregressive lag.
   *
   * @param arLag Autoregressive lag.
   */
  public void setArLag(final int arLag) {
    // No range check is made; zero or negative lags are stored as given.
    this.arLag = arLag;
  }

  /**
   * Set the significance level.
   *
   * @param significanceLevel the significance level
   */
  public void setSignificanceLevel(final double significanceLevel) {
    this.significanceLevel = significanceLevel;
  }

  /**
   * Gets the missing records ratio.
   *
   * @return the missing records ratio
   */
  public double getMissingRecordsRatio() {
    return missingRecordsRatio;
  }

  /**
   * Sets the missing records ratio.
   *
   * @param missingRecordsRatio the new missing records ratio
   */
  public void setMissingRecordsRatio(final double missingRecordsRatio) {
    this.missingRecordsRatio = missingRecordsRatio;
  }

  /**
   * Gets the data size threshold.
   *
   * @return the data size threshold
   */
  public int getDataSizeThreshold() {
    return dataSizeThreshold;
  }

  /**
   * Sets the data size threshold.
   *
   * @param dataSizeThreshold the new data size threshold
   */
  public void setDataSizeThreshold(final int dataSizeThreshold) {
    this.dataSizeThreshold = dataSizeThreshold;
  }


  /**
   * Gets the target count threshold.
   *
   * @return the target count threshold
   */
  public int getTargetCountThreshold() {
    return targetCountThreshold;
  }

  /**
   * Sets the target count threshold.
   *
   * @param targetCountThreshold the new target count threshold
   */
  public void setTargetCountThreshold(final int targetCountThreshold) {
    this.targetCountThreshold = targetCountThreshold;
  }

  /**
   * Gets the tolerance for computation.
   *
   * @return the tolerance for computation
   */
  public double getComputeTolerance() {
    return computeTolerance;
  }

  /**
   * Sets the tolerance for computation.
   *
   * @param computeTolerance the new tolerance for computation
   */
  public void setComputeTolerance(final double computeTolerance) {
    this.computeTolerance = computeTolerance;
  }

  /**
   * Gets the threshold for excluding categories in string fields.
   *
   * @return the threshold for excluding categories in string fields
   */
  public int getExcludeStrPredictorCategories() {
    return excludeStrPredictorCategories;
  }

  /**
   * Sets the threshold for excluding categories in string fields.
   *
   * @param excludeStrPredictorCategories the new threshold for excluding categories in string fields
   */
  public void setExcludeStrPredictorCategories(final int excludeStrPredictorCategories) {
    this.excludeStrPredictorCategories = excludeStrPredictorCategories;
  }

  /**
   * Gets the threshold for converting dummy categories to scale.
   *
   * @return the threshold for converting dummy categories to scale
   */
  public int getConvertNumPredictorCategories() {
    return convertNumPredictorCategories;
  }

  /**
   * Sets the threshold for converting dummy categories to scale.
   *
   * @param convertNumPredictorCategories the new threshold for converting dummy categories to scale
   */
  public void setConvertNumPredictorCategories(final int convertNumPredictorCategories) {
    this.convertNumPredictorCategories = convertNumPredictorCategories;
  }

  /**
   * Checks if is compute location cluster.
   *
   * @return true, if is compute location cluster
   */
  public boolean isComputeLocationCluster() {
    return isComputeLocationCluster;
  }

  /**
   * Sets the compute location cluster.
   *
   * @param isComputeLocationCluster the new compute location cluster
   */
  public void setComputeLocationCluster(final boolean isComputeLocationCluster) {
    this.isComputeLocationCluster = isComputeLocationCluster;
  }

  /**
   * Gets the top n location clusters.
   *
   * @return the top n location clusters
   */
  public int getTopNCluster() {
    return topNCluster;
  }

  /**
   * Sets the top n location clusters.
   *
   * @param topNCluster the new top n location clusters
   */
  public void setTopNCluster(final int topNCluster) {
    this.topNCluster = topNCluster;
  }

  /**
   * Gets the threshold for significant predictors and distinct groups values.
   *
   * @return the threshold for significant predictors and distinct groups values
   */
  public int getModelEffectThreshold() {
    return modelEffectThreshold;
  }

  /**
   * Sets the threshold for significant predictors and distinct groups values.
   *
   * @param modelEffectThreshold the new threshold for significant predictors and distinct groups values
   */
  public void setModelEffectThreshold(final int modelEffectThreshold) {
    this.modelEffectThreshold = modelEffectThreshold;
  }

  /**
   * Gets the similarity threshold in clustering.
   *
   * @return the similarity threshold in clustering
   */
  public double getSimilarityThreshold() {
    return similarityThreshold;
  }

  /**
   * Sets the similarity threshold in clustering.
   *
   * @param similarityThreshold the new similarity threshold in clustering
   */
  public void setSimilarityThreshold(final double similarityThreshold) {
    this.similarityThreshold = similarityThreshold;
  }

  /**
   * Gets the area size field.
   * @return the area size field.
   */
  public int getAreaSizeField() {
    return areaSizeField;
  }

  /**
   * Set the area_size_field
   * @param areaSizeField the field number of <code>area_size_field</code>.
   */
  public void setAreaSizeField(final int areaSizeField) {
    // areaSizeField is compared by equals but not folded into hashCode. Equal objects still hash
    // alike, so the contract holds.
    this.areaSizeField = areaSizeField;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // targetCountThreshold and modelEffectThreshold are not printed, so two settings with the same
    // text can still differ in those fields.
    return "PPMSettings [targetField=" + targetField + ", inputFieldList="
        + inputFieldList + ", locationFieldList=" + locationFieldList
        + ", timeIndexField=" + timeIndexField + ", intercept=" + intercept
        + ", areaSizeField=" + areaSizeField
        + ", isComputeTypeIII=" + isComputeTypeIII
        + ", isComputeLocationCluster=" + isComputeLocationCluster
        + ", topNCluster=" + topNCluster
        + ", similarityThreshold=" + similarityThreshold
        + ", spatialCovarianceMaxtrixMethod=" + ", arLag=" + arLag
        + ", significanceLevel=" + significanceLevel
        + ", confidenceLevel=" + confidenceLevel
        + ", missingRecordsRatio=" + missingRecordsRatio
        + ", dataSizeThreshold=" + dataSizeThreshold
        + ", computeTolerance=" + computeTolerance
        + ", excludeStrPredictorCategories=" + excludeStrPredictorCategories
        + ", convertNumPredictorCategories=" + convertNumPredictorCategories + "]";
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Folds the same fields equals compares, except areaSizeField. Changing the order of the steps
    // changes the values but not their consistency with equals. confidenceLevel,
    // targetCountThreshold and modelEffectThreshold are left out in both methods.
    final int prime = 31;
    int result = 1;
    result = prime * result + arLag;
    long temp;
    temp = Double.doubleToLongBits(computeTolerance);
    // Folds the 64 bits into 32 by xoring the high half onto the low half, the same way
    // Double.hashCode does.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + convertNumPredictorCategories;
    result = prime * result + dataSizeThreshold;
    result = prime * result + excludeStrPredictorCategories;
    // A null list contributes 0, matching the null handling in equals.
    result = prime * result + ((inputFieldList == null) ? 0 : inputFieldList.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (intercept ? 1231 : 1237);
    result = prime * result + (isComputeLocationCluster ? 1231 : 1237);
    result = prime * result + (isComputeTypeIII ? 1231 : 1237);
    result = prime * result + ((locationFieldList == null) ? 0 : locationFieldList.hashCode());
    temp = Double.doubleToLongBits(missingRecordsRatio);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(significanceLevel);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(similarityThreshold);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + targetField;
    result = prime * result + timeIndexField;
    result = prime * result + topNCluster;
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // getClass rather than instanceof, so a subclass instance never equals a base instance and
    // equals stays symmetric.
    if (getClass() != obj.getClass()) {
      return false;
    }
    PPMSettings other = (PPMSettings) obj;
    if (arLag != other.arLag) {
      return false;
    }
    // Doubles are compared by bit pattern, as in hashCode. NaN therefore equals NaN, while 0.0 and
    // -0.0 differ.
    if (Double.doubleToLongBits(computeTolerance) != Double.doubleToLongBits(other.computeTolerance)) {
      return false;
    }
    if (convertNumPredictorCategories != other.convertNumPredictorCategories) {
      return false;
    }
    if (dataSizeThreshold != other.dataSizeThreshold) {
      return false;
    }
    if (excludeStrPredictorCategories != other.excludeStrPredictorCategories) {
      return false;
    }
    // Two null lists are equal. Otherwise List.equals compares the elements in order, so the same
    // indexes in another order are not equal.
    if (inputFieldList == null) {
      if (other.inputFieldList != null) {
        return false;
      }
    }
    else if (!inputFieldList.equals(other.inputFieldList)) {
      return false;
    }
    if (intercept != other.intercept) {
      return false;
    }
    if (isComputeLocationCluster != other.isComputeLocationCluster) {
      return false;
    }
    if (isComputeTypeIII != other.isComputeTypeIII) {
      return false;
    }
    if (locationFieldList == null) {
      if (other.locationFieldList != null) {
        return false;
      }
    }
    else if (!locationFieldList.equals(other.locationFieldList)) {
      return false;
    }
    if (Double.doubleToLongBits(missingRecordsRatio) != Double.doubleToLongBits(other.missingRecordsRatio)) {
      return false;
    }
    if (Double.doubleToLongBits(significanceLevel) != Double.doubleToLongBits(other.significanceLevel)) {
      return false;
    }
    if (Double.doubleToLongBits(similarityThreshold) != Double.doubleToLongBits(other.similarityThreshold)) {
      return false;
    }
    if (targetField != other.targetField) {
      return false;
    }
    if (timeIndexField != other.timeIndexField) {
      return false;
    }
    if (topNCluster != other.topNCluster) {
      return false;
    }
    if (areaSizeField != other.areaSizeField) {
      return false;
    }
    // confidenceLevel, targetCountThreshold and modelEffectThreshold are never compared.
    return true;
  }
}
