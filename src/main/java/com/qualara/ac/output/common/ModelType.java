package com.qualara.ac.output.common;

import java.util.HashMap;
import java.util.Map;

/**
 * To describe the model type.
 */
@Copyright
public enum ModelType {
  /**
   * The string argument is both what toString returns and the key get looks up.
   */
  UNKNOWN("UNKNOWN"),
  GSAR("GSAR"),
  STP("STP"),
  TCM("TCM"),
  // The linear engine(LE) model.
  LE("spss.linearEngine"),
  // The tree engine(TREE) model.
  TREE("spss.treeEngine"),
  // The generalizedLinearModel(GLM) model.
  GLE("spss.generalizedLinearEngine"),
  // SVM
  SVM("spss.linearSVM"),
  // Random Trees
  RANDOM_TREES("spss.randomTrees"),
  // Time Series 
  TIME_SERIES("spss.timeSeries"),
  // Event-Based TImeSeries
  EBTS("spss.eventBasedTimeSeries"),
  // Lifetime Analysis
  LTA("spss.lifeTimeAnalysis"),
  // Generic Model
  GENERIC_ASSOCIATION("GENERIC_ASSOCIATION"),
  /**
   * Each name must be unique. A duplicate would overwrite the earlier constant in the name map.
   */
  GENERIC_CLUSTER("GENERIC_CLUSTER"),
  GENERIC_GENREG("GENERIC_GENREG"),
  GENERIC_NNET("GENERIC_NNET"),
  GENERIC_TREE("GENERIC_TREE"),
  // Association rules
  ASSOCIATION_RULES("ASSOCIATION_RULES"),
  // Model Comparsion
  MODEL_COMPARISON("MODEL_COMPARISON"),
  // Cox Regression 
  COX_REG("COX_REG"),
  // Anomaly Detection
  ANOMALY_DETECTION("ANOMALY_DETECTION"),
  // PCA - Factor
  PCA_FACTOR("PCA_FACTOR"),
  // Decision List
  DECISION_LIST("DECISION_LIST"),
  //Bayesian Network
  BAYES_NET("BAYES_NET"),
  //KNN
  KNN("KNN"),
  //Discriminant 
  DISCRIMINANT("DISCRIMINANT"),
  //Timeseries
  TS("TS"),
  //Sequence
  SEQUENCE("SEQUENCE"),
  //Support Vector Machine
  SUPPORT_VECTOR_MACHINE("SUPPORT_VECTOR_MACHINE"),
  //Logistc Regression
  LOGISTIC_REGRESSION("LOGISTIC_REGRESSION"),
  //Nominal Regression
  NOMINAL_REGRESSION("NOMINAL_REGRESSION"),
  //Regression
  REGRESSION("REGRESSION"),
  ADP("ADP"),
  //One Class SVM
  ONE_CLASS_SVM("ONE_CLASS_SVM"),
  //Self-Learning Response Model
  SLRM("SLRM"),
  GENERIC_SIMEVAL("GENERIC_SIMEVAL");

  private final String modelType;
  
  /** a map from names to type constants for {@linkplain #get} */
  private static final Map<String, ModelType> mNameMap = new HashMap<String, ModelType>();
  
  /**
   * @param model_type_name the pure-language-neutral model-type-name
   */
  ModelType(String model_type_name) {
    this.modelType = model_type_name;
  }

  @Override
  public String toString() {
    return modelType;
  }

  public static ModelType get(String type) {
    // Returns null for a name that matches no constant.
    return mNameMap.get(type);
  }

  // load name map
  static {
    for (ModelType type : values()) {
      mNameMap.put(type.modelType, type);
    }
  }
}
