package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acbase.tuple.Tuple2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class for separating the list of field pairs to the redundant pairs and the regular pairs.
 * 
 */
public class SplitFieldPairs {
  protected List<String> targetList;
  protected List<List<String>> redFieldList;
  protected List<List<String>> redTargetList;
  protected List<List<RedundantInsights>> redundantInsights;
  protected List<Tuple2<String, String>> selectedPairs;

  public String copyright() {
    return "Copyright Sample Company 2011";
  }

  /**
   * Both lists start empty, so the getters do not return null, and splitPairs appends to them.
   * Calling splitPairs twice on one instance adds every pair again.
   */
  protected List<Tuple2<String, String>> redundantPairs = new ArrayList<Tuple2<String, String>>();
  protected List<Tuple2<String, String>> regularPairs = new ArrayList<Tuple2<String, String>>();

  /**
   * A constructor of SplitFieldPairs
   * 
   * @param targetList The list of target variables
   * @param redFieldList A list of predictive modeling fields, each of which is strongly-related or
   *          highly correlated with a target variable
   * @param redTargetList A list of targets, each of which is strongly-related or highly correlated
   *          with a target variable
   * @param redundantInsights A list of insights with strongly-related or highly correlated fields
   *          to a target variable
   * @param selectedPairs The field pairs to be split
   */
  public SplitFieldPairs(List<String> targetList, List<List<String>> redFieldList,
      List<List<String>> redTargetList, List<List<RedundantInsights>> redundantInsights,
      List<Tuple2<String, String>> selectedPairs) {
    this.targetList = targetList;
    this.redFieldList = redFieldList;
    this.redTargetList = redTargetList;
    this.redundantInsights = redundantInsights;
    this.selectedPairs = selectedPairs;
  }

  /**
   * This is a process for separating the list of field pairs to two parts, related and independent
   * parts. They are the redundant pairs and the regular pairs, respectively.
   */
  public void splitPairs() {
    /*
     * Combine all of the redundant pairs into a Tuple2 Set
     */
    Set<Tuple2<String, String>> allPairsList = new HashSet<Tuple2<String, String>>();
    // redFieldList, redTargetList and redundantInsights are indexed in parallel with targetList
    // and need an entry for each target.
    for (int i = 0; i < targetList.size(); i++) {
      String target = targetList.get(i);
      List<String> redField = redFieldList.get(i);
      List<String> redTarget = redTargetList.get(i);
      List<RedundantInsights> redInsights = redundantInsights.get(i);

      /*
       * Obtain the redundant field pairs consisting of the field and its target
       */
      for (String field : redField) {
        Tuple2<String, String> redFieldPair = new Tuple2<String, String>(field, target);
        allPairsList.add(redFieldPair);
      }

      /*
       * Obtain the redundant field pairs consisting of a field and another target
       */
      for (String field : redTarget) {
        // Here the field is another target that is related to this target.
        Tuple2<String, String> redTargetPair = new Tuple2<String, String>(field, target);
        allPairsList.add(redTargetPair);
      }

      /*
       * Obtain the field pairs that consisting of a field and another modeling field in the
       * strong-relationship with the field.
       */
      for (int j = 0; j < redInsights.size(); j++) {
        RedundantInsights insights = redInsights.get(j);
        String modelingField = insights.getModelingField();
        List<String> strongRelFields = insights.getStrongRelFields();
        for (String field : strongRelFields) {
          Tuple2<String, String> strongRelPair = new Tuple2<String, String>(field, modelingField);
          allPairsList.add(strongRelPair);
        }
      }
    }

    /*
     * Divide the field pairs to two parts; the redundant pairs and regular (selected) pairs
     */
    List<Integer> redundantPairsIndex = new ArrayList<Integer>();
    for (int i = 0; i < selectedPairs.size(); i++) {
      Tuple2<String, String> pair = selectedPairs.get(i);
      // The reversed pair makes the match independent of order: (a, b) counts as redundant when
      // either (a, b) or (b, a) was collected. Matching relies on Tuple2 comparing by its two
      // values.
      Tuple2<String, String> peerPair = new Tuple2<String, String>(pair.second, pair.first);

      if (allPairsList.contains(pair) || allPairsList.contains(peerPair)) {
        /*
         * Pairs found in the redundant set, in either order, are labeled as the redundant pairs.
         */
        redundantPairsIndex.add(i);

        if (redundantPairs == null) {
          redundantPairs = new ArrayList<Tuple2<String, String>>();
        }
        redundantPairs.add(pair);
      }
    }

    // Every selected pair lands in exactly one of the two lists. Each list keeps the order of
    // selectedPairs, and duplicates in selectedPairs are kept.
    for (int i = 0; i < selectedPairs.size(); i++) {
      Tuple2<String, String> pair = selectedPairs.get(i);
      if (!redundantPairsIndex.contains(i)) {
        if (regularPairs == null) {
          regularPairs = new ArrayList<Tuple2<String, String>>();
        }
        regularPairs.add(pair);
      }
    }

  }

  public List<Tuple2<String, String>> getRedundantPairs() {
    return redundantPairs;
  }

  public List<Tuple2<String, String>> getRegularPairs() {
    return regularPairs;
  }

}
