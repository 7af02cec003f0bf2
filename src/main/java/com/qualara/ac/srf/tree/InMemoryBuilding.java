package com.qualara.ac.srf.tree;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.ac.srf.tree.split.SplitStatistics;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.Traversable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * In-memory building
 */
public class InMemoryBuilding
{
  public String copyright()
  {
    return "Copyright Example Ltd. 2011";
  }

  /**
   * The frequency field index is read once here; build treats -1 as no weight field and gives each
   * record weight 1.0.
   */
  public InMemoryBuilding(SRFSettings setting, VarList vars, TargetCategoricalDistribute targetDist, double seed)
  {
    this.setting = setting;
    this.varlist = vars;
    this.randonSeed = seed;
    this.targetDist = targetDist;
    this.freqIndex = this.setting.getFrequencyWeightFieldIndex();
  }

  /**
   * Split original case list to left and right.
   */
  private static void splitCases(VarList vars, SplitRule rule, List<double[]> original, List<double[]> left, List<double[]> right)
  {
    // Each case goes to exactly one side and is removed from original, so original ends empty once
    // the split is done.
    Iterator<double[]> it = original.iterator();
    while (it.hasNext())
    {
      double[] aCase = it.next();
      int varIndex = rule.getVariableIndex();
      double value = aCase[varIndex];

      // The split value is cast to int, dropping any fraction, so rule values are compared as
      // whole numbers.
      if (rule.isLeft((int) value))
        left.add(aCase);
      else
        right.add(aCase);

      it.remove();
    }
  }

  /**
   * Build the tree in memory.
   * 
   * @param node
   *          the root node of the tree.
   * @param trainingCases
   *          training cases
   * @param biasCases
   *          bias cases, if the tag CorrectTheBias is false, biasCases will be
   *          ignored
   * @param weightedSampleProbability
   *          sample probability of variables
   */
  public void build(RFTreeNode node, Traversable<double[]> trainingCases, Traversable<double[]> biasCases, List<Double> weightedSampleProbability)
  {
    boolean weightedSampling = this.setting.isSelectVariablesByWeightedSamplingTag();
    int numberOfVariables = this.setting.getNumberOfVariables();

    int targetIndex = this.setting.getTargetFieldIndex();
    Variable target = this.varlist.getVar(targetIndex);

    // Both traversables are drained into lists up front; bias cases are read only when the
    // CorrectTheBias tag is set.
    List<double[]> trainningCaseList = new ArrayList<double[]>();
    List<double[]> biasCaseList = null;
    int treeID = node.getTreeID();
    while (trainingCases.hasNext())
    {
      double[] record = trainingCases.next();
      trainningCaseList.add(record);
    }

    if (this.setting.isCorrectTheBiasTag())
    {
      biasCaseList = new ArrayList<double[]>();
      while (biasCases.hasNext())
      {
        double[] record = biasCases.next();
        biasCaseList.add(record);
      }
    }

    // tree node queue
    Queue<RFTreeNode> nodeQueue = new LinkedList<RFTreeNode>();
    nodeQueue.add(node);

    // corresponded cases queue of the tree nodes
    Queue<List<double[]>> trainingCaseListQueue = new LinkedList<List<double[]>>();
    // The node queue and the case list queues move in lockstep: every add or poll on one must be
    // matched on the others in the same order.
    trainingCaseListQueue.add(trainningCaseList);

    Queue<List<double[]>> biasCaseListQueue = new LinkedList<List<double[]>>();
    if (this.setting.isCorrectTheBiasTag())
      biasCaseListQueue.add(biasCaseList);

    List<Integer> inputVars = this.setting.getInputFieldsIndexes();

    // go on building the tree until no node to expand
    while (!nodeQueue.isEmpty())
    {
      // The predictor draw below is seeded with the base seed plus the node ID, so each node gets
      // its own reproducible selection.
      RFTreeNode aNode = nodeQueue.poll();
      // select predictors randomly
      List<Integer> selectedPredictors = SRFUtility.selectPredictors(weightedSampling, inputVars, numberOfVariables, weightedSampleProbability,
          this.randonSeed + aNode.getNodeID());

      // current training case list of the popped node
      List<double[]> trainingCaseListOfCurrentNode = trainingCaseListQueue.poll();
      List<double[]> biasCaseListOfCurrentNode = null;
      if (this.setting.isCorrectTheBiasTag())
      {
        biasCaseListOfCurrentNode = biasCaseListQueue.poll();
      }

      // candidate variable indexes as int[]
      int[] candidates = new int[selectedPredictors.size()];
      int tempIndex = 0;
      for (Integer index : selectedPredictors)
      {
        candidates[tempIndex++] = index;
      }

      SplitVarSelectResult split = new SplitVarSelectResult(this.varlist, this.setting, candidates);

      // construct statistics base
      double freqVal = 1.0;
      for (double[] record : trainingCaseListOfCurrentNode)
      {
        // freqVal stays 1.0 for every record when no frequency field is set.
        if (this.freqIndex != -1)
          freqVal = record[this.freqIndex];

        split.updateRecord(record, freqVal, false);
      }

      if (this.setting.isCorrectTheBiasTag())
      {
        freqVal = 1.0;
        for (double[] record : biasCaseListOfCurrentNode)
        {
          if (this.freqIndex != -1)
            freqVal = record[this.freqIndex];

          split.updateRecord(record, freqVal, true);
        }
      }

      // Must follow all updateRecord calls, since the best split is read from the finished
      // statistics.
      split.updateFinish(this.setting, this.varlist, this.targetDist);

      // get the best rule
      SplitRule rule = split.getBestSplit();
      SplitStatistics statistics = split.getBestStatistics();

      if (null != rule)
      {
        // **********Check Stop Rule before create left and right child node
        StopRule stopRule = new StopRule();
        if (!stopRule.acceptStop(aNode, rule, this.setting))
        {
          // Set Split Rule on Current Node
          aNode.setSplitRule(rule);

          // Create left and right child node
          RFTreeNode left = new RFTreeNode();
          RFTreeNode right = new RFTreeNode();

          // Set Stop Rule Info on Current Node
          aNode.setCaseCount(rule.getLeftCaseCount() + rule.getRightCaseCount());

          // Set Left Child Node Info
          left.setParent(aNode);
          // Heap numbering gives the children of node n the IDs 2n and 2n+1; node 3, for example,
          // has children 6 and 7.
          left.setNodeID(aNode.getNodeID() * 2);
          left.setTreeID(treeID);

          // Stop Rule Info
          left.setCaseCount(rule.getLeftCaseCount());

          aNode.setLeftChild(left);

          // Right Child Node Info
          right.setParent(aNode);
          right.setNodeID(aNode.getNodeID() * 2 + 1);
          right.setTreeID(treeID);

          // Stop Rule Info
          right.setCaseCount(rule.getRightCaseCount());

          aNode.setRightChild(right);

          // Left is added before right here and for the case lists below, which keeps the queues
          // aligned.
          nodeQueue.add(left);
          nodeQueue.add(right);

          // add the cases of the left and right child node to the queue
          List<double[]> trainingCaseListOfLeftChild = new ArrayList<double[]>();
          List<double[]> trainingCaseListOfRightChild = new ArrayList<double[]>();
          // split trainingCaseListOfCurrentNode to left and right
          splitCases(this.varlist, rule, trainingCaseListOfCurrentNode, trainingCaseListOfLeftChild, trainingCaseListOfRightChild);

          trainingCaseListQueue.add(trainingCaseListOfLeftChild);
          trainingCaseListQueue.add(trainingCaseListOfRightChild);

          // The bias split uses the same rule, so bias cases follow the training cases down the
          // same branch.
          if (this.setting.isCorrectTheBiasTag())
          {
            List<double[]> biasCaseListOfLeftChild = new ArrayList<double[]>();
            List<double[]> biasCaseListOfRightChild = new ArrayList<double[]>();
            // split biasCaseListOfCurrentNode to left and right
            splitCases(this.varlist, rule, biasCaseListOfCurrentNode, biasCaseListOfLeftChild, biasCaseListOfRightChild);

            biasCaseListQueue.add(biasCaseListOfLeftChild);
            biasCaseListQueue.add(biasCaseListOfRightChild);
          }

        }
        else
          //stop rule accepted, so this node is a leaf
          aNode.setStop(true);

        //compute the prediction for leaf nodes, and for inner nodes when prediction contribution is on
        double score = Double.NaN;
        // An inner node keeps NaN as its score unless prediction contribution is on.
        if (target.isCategorical())
        {
        	if(aNode.isStop() || this.setting.isPredictionContribution())
        	{
        		// A categorical target must come with ClsSplitStatistics here; any other type
        		// throws ClassCastException.
        		ClsSplitStatistics clsStatistics = (ClsSplitStatistics) statistics;
            long[] targetCatFreq = clsStatistics.getTargetCatFrequency();
            
            //save the target frequency for classification in leaf node
            Map<Double, Long> targetCatCounts = new HashMap<Double, Long>();
            for (int n = 0; n < targetCatFreq.length; n++)
            {
              // Keys are category positions stored as doubles: index 0 becomes 0.0 and index 1
              // becomes 1.0.
              targetCatCounts.put((double) n, targetCatFreq[n]);
            }
            aNode.setTargetCatCounts(targetCatCounts);
            
            score = SRFUtility.computeClsScore(clsStatistics, this.targetDist, this.setting.getPrior(), this.setting.getMissingClassifingCost(), targetCatFreq);
          }
        }
        else if(aNode.isStop() || this.setting.isPredictionContribution())
        {
          // The regression score is the average target value held in the node's statistics.
          score = ((RegSplitStatistics) statistics).getTotalAvgY();
        }

        aNode.setScore(score);
      }
      else
      {
    	// no split rule created, so this is one leaf node
        aNode.setStop(true);
        
        //compute leaf node prediction no matter it need to return or not
        double score = Double.NaN;
        // isStop was just set, so the conditions below always hold and every leaf of this kind
        // gets a score.
        if (target.isCategorical())
        {
        	if(aNode.isStop() || this.setting.isPredictionContribution())
        	{
        		ClsSplitStatistics clsStatistics = (ClsSplitStatistics) statistics;
            long[] targetCatFreq = clsStatistics.getTargetCatFrequency();
            
            //save the target frequency for classification in leaf node
            Map<Double, Long> targetCatCounts = new HashMap<Double, Long>();
            for (int n = 0; n < targetCatFreq.length; n++)
            {
              targetCatCounts.put((double) n, targetCatFreq[n]);
            }
            aNode.setTargetCatCounts(targetCatCounts);
            
            score = SRFUtility.computeClsScore(clsStatistics, this.targetDist, this.setting.getPrior(), this.setting.getMissingClassifingCost(), targetCatFreq);
          }
        }
        else if(aNode.isStop() || this.setting.isPredictionContribution())
        {
          score = ((RegSplitStatistics) statistics).getTotalAvgY();
        }

        aNode.setScore(score);

      }
    }

  }

  /**
   * Adjust the tree variables index to raw the indexes of raw variables
   * 
   * @param root
   *          the root node of the tree
   * @param rawVars
   *          the list of the raw variables
   */
  public void adjustToRawVariables(RFTreeNode root, VarList rawVars)
  {
    // Breadth-first walk over every node; only nodes that carry a split rule are changed.
    Queue<RFTreeNode> nodeQueue = new LinkedList<RFTreeNode>();
    nodeQueue.add(root);

    while (0 < nodeQueue.size())
    {
      RFTreeNode aNode = nodeQueue.poll();

      SplitRule rule = aNode.getSplitRule();
      if (null != rule)
      {
        // This index refers to this builder's varlist until it is remapped to the position of the
        // same name in rawVars.
        int oldIndex = rule.getVariableIndex();
        Variable var = this.varlist.getVar(oldIndex);
        int index = rawVars.indexOf(var.getName());
        // Run this once per tree: afterwards the indexes no longer refer to this builder's
        // varlist, so a second pass would look up the wrong variables.
        rule.setVariableIndex(index);
      }

      RFTreeNode left = aNode.getLeftChild();
      if (null != left)
        nodeQueue.add(left);

      RFTreeNode right = aNode.getRightChild();
      if (null != right)
        nodeQueue.add(right);
    }
  }

  private SRFSettings setting;
  private VarList varlist;
  private double randonSeed;
  private TargetCategoricalDistribute targetDist;

  private int freqIndex = -1;
}
