package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.CorrStat;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A class of a iterative selection algorithm that selects a set of modeling fields for the target
 * variable
 * 
 */
public class PredictiveModelingFieldsSelection {
  protected SDPSettings settings;
  protected VarList varList;
  protected List<List<String>> inputFieldList;
  protected List<List<CorrStat>> corrFieldsVSTarget;
  protected DataDescriptiveRedResult ddResult;

  public String copyright() {
    return "Copyright Sample Company 2011";
  }

  /**
   * A constructor of the predictive modeling fields selection
   * 
   * @param settings A SDPSettings object
   * @param varList A VarList object
   * @param inputFieldList A list of input fields for each target variable
   * @param corrFieldsVSTarget A list of the relationships between input fields and targets
   *          corresponding to inputFieldList
   * @param ddResult A DataDescriptiveRedResult object
   */
  public PredictiveModelingFieldsSelection(SDPSettings settings, VarList varList,
      List<List<String>> inputFieldList, List<List<CorrStat>> corrFieldsVSTarget,
      DataDescriptiveRedResult ddResult) {
    this.settings = settings;
    this.varList = varList;
    this.corrFieldsVSTarget = corrFieldsVSTarget;
    this.inputFieldList = inputFieldList;
    this.ddResult = ddResult;
  }

  /**
   * Select modeling fields for each target using a simple iterative algorithm as follows
   * <ul>
   * <li>Choose field h0 from IH to start SH . Here H means a field in IH , and IH refers to the
   * input fields of a target variable. The most correlated field is the field that has the
   * maximum correlation with a target.</li>
   * <li>The remaining fields in IH that match the following conditions will go to the set S :
   * <ul>
   * <li>The correlation between the field and the last selected field is less than the
   * correlation threshold.</li>
   * <li>The significance level of the correlation between the field and the target is less than a
   * user setting;</li>
   * </ul>
   * S may be empty.
   * </ul>
   * 
   * @return A list of modeling fields for each target field
   */
  public List<List<String>> selection() {
    /*
     * The set of fields for group by each target
     */
    List<List<String>> candidateFieldsList = new ArrayList<List<String>>();

    /*
     * Select the candidate modeling fields for each target
     */
    for (int i = 0; i < inputFieldList.size(); i++) {
      // inputFieldList and corrFieldsVSTarget are read in parallel. Both need one entry per
      // target, and corrFieldsVSTarget.get(i) must line up element by element with
      // inputFieldList.get(i).
      List<String> candidateFields = relevanceRedundancyRanking(inputFieldList.get(i),
          corrFieldsVSTarget.get(i));
      candidateFieldsList.add(candidateFields);
    }

    /*
     * Prune the candidate modeling fields to control the total number.
     */
    List<List<String>> modelFieldsForEachTarget = modelingFieldPruning(candidateFieldsList);

    return modelFieldsForEachTarget;
  }

  /**
   * A method for selecting the modeling fields for a target variable with field index. fieldsList
   * is one element of the parameter <b>inputFieldList</b> in the constructor.
   * <p>
   * The calculation method is a greedy search algorithm. It repeats computing and adding the
   * fields into a solution set of candidates until there is no valid element left or the maximum
   * number of modeling fields is reached.
   * <p>
   * 
   * @param fieldsList A subset of input fields for a target, which are selected by appropriate
   *          conditions.
   * @param corrFT The correlation between each input field and the target
   * @return The names of the selected candidate fields
   */
  private List<String> relevanceRedundancyRanking(List<String> fieldsList, List<CorrStat> corrFT) {
    /*
     * fieldsIndexList: The indices of the fields in fieldsList
     * candidateFieldsIndex: The indices of the modeling fields for this target
     */
    List<Integer> fieldsIndexList = new ArrayList<Integer>();
    List<Integer> candidateFieldsIndex = new ArrayList<Integer>();

    // An empty field list skips the search and yields an empty list for this target.
    if (fieldsList.size() > 0) {
      /*
       * Choose the most correlated field from fieldsList and then initialize the candidates for
       * modeling fields.
       */
      double rIH = MissingValue.getMissing();
      int indexWithMaxCorr = -1;
      int iPos = -1;
      List<Integer> fieldsIndexLeft = new ArrayList<Integer>();
      for (int i = 0; i < fieldsList.size(); i++) {
        /*
         * Obtain the index of a field in the fields list;
         */
        int index = settings.getInputFieldList().indexOf(fieldsList.get(i));
        int ffIndex = settings.getInputIndexList().get(index);
        // fieldsIndexLeft shrinks as the search goes on. fieldsIndexList keeps every index in
        // fieldsList order, so a position found in it also addresses corrFT and fieldsList.
        fieldsIndexLeft.add(ffIndex);
        fieldsIndexList.add(ffIndex);

        /*
         * Get the correlation between this field and the target, and keep the maximum.
         */
        double corr = corrFT.get(i).getCorrelation();

        if (MissingValue.isMissing(rIH)) {
          rIH = corr;
          iPos = i;
          // iPos is a position in fieldsList. It is later passed to remove(int) on a
          // List<Integer>, which removes by position, not by value.
          indexWithMaxCorr = ffIndex;
        } else if (rIH < corr) {
          rIH = corr;
          iPos = i;
          indexWithMaxCorr = ffIndex;
        }
      }

      /*
       * Initialize the set, candidateFieldsIndex with the element
       */
      candidateFieldsIndex.add(indexWithMaxCorr);

      /*
       * Remove the field indices in fieldsList that have been added to the candidate fields in
       * candidateFieldsIndex
       */
      fieldsIndexLeft.remove(iPos);

      double w1 = settings.getRelevanceWeight();
      double w2 = settings.getRedundancyWeight();

      /*
       * Repetition procedure for selecting the fields of each target until fieldsIndexLeft is
       * empty, the maximum number of modeling fields is reached or no valid candidate remains
       */
      while (candidateFieldsIndex.size() < settings.getMaxNumOfModelingFields()
          && fieldsIndexLeft.size() > 0) {
        /*
         * The set includes the remaining elements whose correlation with the last added candidate
         * is less than the threshold and whose correlation with the target is significant.
         */
        List<Integer> omegaS = new ArrayList<Integer>();

        /*
         * Find the fields that satisfy the conditions, i.e. the correlation stat between two
         * elements is less than a threshold. The field is added to the "set".
         */
        int lastCandidateIndex = candidateFieldsIndex.get(candidateFieldsIndex.size() - 1);
        // Redundancy is tested only against the most recently added candidate, and the correlation
        // is compared with its sign, not as an absolute value.
        for (int i = 0; i < fieldsIndexLeft.size(); i++) {
          int fIndex = fieldsIndexLeft.get(i);

          /*
           * Get the correlation between two fields, one is the last added to the "set" and another
           * is a field in fieldsList.
           */
          double corr = ddResult.getCatBivStatMatrix().get(
              ddResult.getNewCatIndexList().indexOf(fIndex),
              ddResult.getNewCatIndexList().indexOf(lastCandidateIndex)).getCorrStat()
              .getCorrelation();

          /*
           * Get the significance level of the correlation between the field and the target variable
           */
          int cIndex = fieldsIndexList.indexOf(fIndex);
          // cIndex maps the field back to its position in corrFT.
          double pValue = corrFT.get(cIndex).getpValue();

          // Both tests are strict, so a field exactly at either threshold is rejected.
          if (corr < settings.getCorrelationThreshold() && pValue < settings.getSigLevel()) {
            omegaS.add(fIndex);
          }
        }

        int selectFieldIndex = -1;
        // When no remaining field passes both tests, the search for this target stops and every
        // field still left is dropped.
        if (omegaS.size() == 0) {
          selectFieldIndex = 0;
          break; // Terminate the searching with no valid candidate
        }

        /*
         * Search the element in the "set" that maximizes the decision function. The decision
         * function is w1*corr_fg - w2*mean_corr_sum; where corr_fg is the correlation stat between
         * the field and the target and mean_corr_sum is the mean value of the relationship between
         * a field in the set and the modeling fields in "candidateFieldsIndex".
         */
        double maxValue = MissingValue.getMissing();
        // Example: with w1 = 1, w2 = 0.5, a target correlation of 0.6, and correlations of 0.2 and
        // 0.4 with two chosen candidates, value = 0.6 - 0.5 * 0.6 / 2 = 0.45.
        for (int i = 0; i < omegaS.size(); i++) {
          int fIndex = omegaS.get(i);
          int cIndex = fieldsIndexList.indexOf(fIndex);
          CorrStat corrStat = corrFT.get(cIndex);

          double value1 = w1 * corrStat.getCorrelation();

          double corrSum = 0.0;
          for (int j = 0; j < candidateFieldsIndex.size(); j++) {
            int cfIndex = candidateFieldsIndex.get(j);

            /*
             * Get the relationship between the field and the field already added to
             * candidateFieldsIndex.
             */
            corrSum += ddResult.getCatBivStatMatrix()
                .get(ddResult.getNewCatIndexList().indexOf(fIndex),
                    ddResult.getNewCatIndexList().indexOf(cfIndex)).getCorrStat().getCorrelation();
          }

          // candidateFieldsIndex always holds at least the first chosen field here, so the mean
          // never divides by zero.
          double value2 = w2 * corrSum / candidateFieldsIndex.size();
          double value = value1 - value2;

          /*
           * Choose the element of fIndex as a new item in the "set" if it complies with the
           * conditions.
           */
          if (MissingValue.isMissing(maxValue)) {
            maxValue = value;
            selectFieldIndex = fIndex;
          } else if (maxValue < value) {
            maxValue = value;
            selectFieldIndex = fIndex;
          } else if (Math.abs(maxValue - value) < 1.0E-14) // Both are within an epsilon
          {
            /*
             * If two elements have the same value of decision function, then the field that comes
             * first in the variable list is selected.
             */
            int vIndex1 = varList.indexOf(varList.getVar(selectFieldIndex).getName());
            int vIndex2 = varList.indexOf(varList.getVar(fIndex).getName());
            if (vIndex2 < vIndex1) {
              selectFieldIndex = fIndex;
            }
          }

        }

        candidateFieldsIndex.add(selectFieldIndex);
        /*
         * Remove the field from the "set".
         */
        omegaS.remove(omegaS.indexOf(selectFieldIndex));

        /*
         * Reset fieldsIndexLeft = omegaS
         */
        fieldsIndexLeft.clear();
        // Only fields that passed the tests against this round's candidate stay in play. A field
        // rejected in one round is never reconsidered against later candidates.
        for (Integer index : omegaS)
          fieldsIndexLeft.add(index);

      }
    }

    /*
     * Generate a list including the name of modeling fields for a target variable
     */
    List<String> candidateFields = new ArrayList<String>();
    // Names come out in selection order, most correlated field first. Pruning takes fields from
    // the front of each list, so this order decides which fields survive.
    for (int i = 0; i < candidateFieldsIndex.size(); i++) {
      int cdIndex = candidateFieldsIndex.get(i);
      int pos = fieldsIndexList.indexOf(cdIndex);
      candidateFields.add(fieldsList.get(pos));
    }

    return candidateFields;
  }

  /**
   * The method that prunes the modeling fields when the total number of the fields for all targets
   * is larger than a threshold.
   * 
   * @param candidateFieldsList The set of candidate fields for the targets
   * @return The set of final modeling fields for the targets
   */
  private List<List<String>> modelingFieldPruning(List<List<String>> candidateFieldsList) {
    // One empty list per target is built first, so the rounds below can append by target position.
    List<List<String>> modelFieldsForEachTarget = new ArrayList<List<String>>();

    /*
     * Compute the number of total predictive fields for all targets
     */
    int totalCandidateNum = 0;
    for (int i = 0; i < candidateFieldsList.size(); i++) {
      List<String> modelFields = new ArrayList<String>();
      modelFieldsForEachTarget.add(modelFields);

      totalCandidateNum += candidateFieldsList.get(i).size();
    }

    // Without pruning, the input lists themselves are returned.
    if (totalCandidateNum <= settings.getMaxNumOfTotalModelingFields()
        || !settings.isLimitTotalModelingFields()) {
      modelFieldsForEachTarget = candidateFieldsList;
    } else {
      int totalNum = 0;
      // Each round gives every target up to delta more fields from the front of its remaining
      // list. Example: a limit of 10 with targets holding 8, 1 and 1 fields gives delta 4 and 6
      // fields. Then rest is 4 with one non-empty target, which gives 4 more, for 10.
      while (totalNum < settings.getMaxNumOfTotalModelingFields()) {
        /*
         * Compute the latest gap number
         */
        int rest = settings.getMaxNumOfTotalModelingFields() - totalNum;

        /*
         * Compute the number of targets that still have candidate fields left
         */
        int nonEmptyNum = getNum(candidateFieldsList, 1);

        /*
         * The number of candidate fields that are moved to the modeling fields for each of the
         * targets
         */
        int delta = (int) Math.ceil((double) rest / (double) nonEmptyNum);

        for (int i = 0; i < candidateFieldsList.size(); i++) {
          List<String> candidateFields = candidateFieldsList.get(i);
          for (int j = 0; j < delta && j < candidateFields.size(); j++) {
            modelFieldsForEachTarget.get(i).add(candidateFields.get(j));
          }
        }

        // Dropping the first delta fields of each list makes the next round continue where this
        // one stopped.
        candidateFieldsList = resetList(candidateFieldsList, delta);

        /*
         * Update the total number of modeling fields
         */
        totalNum = getNum(modelFieldsForEachTarget, 0);
      }
    }

    return modelFieldsForEachTarget;
  }

  /**
   * Get the number of elements for a set of lists. If flag is equal to 0, then compute the total
   * number of elements for all the sub-list; Otherwise, compute the number of non-empty sub-list.
   * 
   * @param fieldsList A list with multiple sub-lists
   * @param flag Configuration to instruct the method to compute the total number or the number of
   *          non-empty sub-list.
   * @return The number of elements for a set of lists
   */
  private int getNum(List<List<String>> fieldsList, int flag) {
    int totalNum = 0;
    // Any flag other than 0 counts non-empty lists.
    if (flag == 0) // Calculate the total number of elements for all the sub-list
    {
      for (List<String> list : fieldsList) {
        totalNum += list.size();
      }
    } else // Calculate the number of non-empty sub-list
    {
      for (List<String> list : fieldsList) {
        if (list.size() > 0) {
          totalNum++;
        }
      }
    }
    return totalNum;
  }

  /**
   * A creating list from a sub-list that is the offset (subLen)-th of every sub-list.
   * 
   * @param fieldsList A list with multiple sub-lists
   * @param subLen The start offset of every sub-list
   * @return A new List
   */
  private List<List<String>> resetList(List<List<String>> fieldsList, int subLen) {
    List<List<String>> newList = new ArrayList<List<String>>();
    for (int i = 0; i < fieldsList.size(); i++) {
      List<String> subList = new ArrayList<String>();
      // When subLen reaches or passes the list size, the target gets a new empty list. Otherwise
      // the result is a subList view backed by the input list.
      if (subLen < fieldsList.get(i).size()) {
        subList = fieldsList.get(i).subList(subLen, fieldsList.get(i).size());
      }
      newList.add(subList);
    }
    return newList;
  }
}
