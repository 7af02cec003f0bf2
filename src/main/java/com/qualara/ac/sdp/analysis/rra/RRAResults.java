/*
 * Holds analysis results as plain mutable fields with getters and setters: per-target insights, a
 * list of field names and three lists of string pairs; each getter hands back the stored list
 * itself, so a caller's edits are seen by every other holder of it.
 */
package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acbase.tuple.Tuple2;

import java.util.List;

public class RRAResults {

  /**
   * Each field stays null until its setter runs; no setter copies or checks its argument.
   */
  protected List<Insights> insightsForEachTarget;
  protected List<String> totalExpFields;
  /**
   * Each pair is an ordered two-string tuple, and this class keeps its three pair lists
   * independent of one another.
   */
  protected List<Tuple2<String, String>> selectedPairs;
  protected List<Tuple2<String, String>> redundantPairs;
  protected List<Tuple2<String, String>> regularPairs;

  public String copyright() {
    return "Copyright Sample Company 2011";
  }

  public List<Insights> getInsightsForEachTarget() {
    return insightsForEachTarget;
  }

  public void setInsightsForEachTarget(List<Insights> insightsForEachTarget) {
    this.insightsForEachTarget = insightsForEachTarget;
  }

  public List<String> getTotalExpFields() {
    return totalExpFields;
  }

  public void setTotalExpFields(List<String> totalExpFields) {
    this.totalExpFields = totalExpFields;
  }

  public List<Tuple2<String, String>> getSelectedPairs() {
    return selectedPairs;
  }

  public void setSelectedPairs(List<Tuple2<String, String>> selectedPairs) {
    this.selectedPairs = selectedPairs;
  }

  public List<Tuple2<String, String>> getRedundantPairs() {
    return redundantPairs;
  }

  public void setRedundantPairs(List<Tuple2<String, String>> redundantPairs) {
    this.redundantPairs = redundantPairs;
  }

  public List<Tuple2<String, String>> getRegularPairs() {
    return regularPairs;
  }

  public void setRegularPairs(List<Tuple2<String, String>> regularPairs) {
    this.regularPairs = regularPairs;
  }

}
