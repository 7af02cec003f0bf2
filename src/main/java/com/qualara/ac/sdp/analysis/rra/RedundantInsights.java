package com.qualara.ac.sdp.analysis.rra;

import java.util.List;

/**
 * A class of the redundant insights for a modeling field and a set of target variables
 * 
 */
public class RedundantInsights {

  protected String modelingField;
  protected List<String> strongRelFields;
  protected List<String> highCorFields;

  public String copyright() {
    return "Copyright Sample Company 2011";
  }

  /**
   * A constructor of RedundantInsights
   * 
   * @param modelingField The modeling field that is predictive to a target variable
   * @param strongRelFields A set of fields that are strongly-related to the predictive modeling
   *          field
   * @param highCorFields A set of fields that have high correlation with the predictive modeling
   *          field
   */
  public RedundantInsights(String modelingField, List<String> strongRelFields,
      List<String> highCorFields) {
    // The lists are kept by reference. SplitFieldPairs reads only the modeling field and
    // strongRelFields, pairing each strong-related field with the modeling field; highCorFields is
    // not read there.
    this.modelingField = modelingField;
    this.strongRelFields = strongRelFields;
    this.highCorFields = highCorFields;
  }

  public String getModelingField() {
    return modelingField;
  }

  public List<String> getStrongRelFields() {
    return strongRelFields;
  }

  public List<String> getHighCorFields() {
    return highCorFields;
  }

}
