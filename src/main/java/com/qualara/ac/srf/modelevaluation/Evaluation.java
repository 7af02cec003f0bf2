package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-record state (observedY, predictedY, nodeSet and the model lists), so one instance
 * scores one record at a time.
 */
public class Evaluation {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private SRFSettings setting = null;
	private VarList vars = null;
	private List<MEResult> evaluationResultList;
	private Variable targetVar = null;
	private int targetFieldIndex = -1;
	private int nTargetCategory = 0;
	private double observedY;
	private double predictedY;
	private Set<RFTreeNode> nodeSet = null;
	private List<RFTree> model = new ArrayList<RFTree>();
	private List<RFTree> missingTrees = new ArrayList<RFTree>();
	private Map<Integer, Integer> categoryToCountMap = new HashMap<Integer, Integer>();

	/**
	 * The constructor. Read the settings and the number of target categories.
	 * 
	 * @param setting the setting of the SRF forest 
	 * @param vars the record structure
	 *
	 */
	public Evaluation(SRFSettings setting, VarList vars) {
		this.setting = setting;
		this.vars = vars;
		targetFieldIndex = this.setting.getTargetFieldIndex();
		targetVar = this.vars.getVar(targetFieldIndex);
		// nTargetCategory stays 0 for a continuous target. A categorical target must carry a
		// CategoricalEncoder or the cast fails.
		if (targetVar.isCategorical()) {
			Encoder encoder = targetVar.getEncoder();
			CategoricalEncoder targetEncoder = (CategoricalEncoder)encoder;
			nTargetCategory = targetEncoder.getNumOfCategories();
		}
		evaluationResultList = new ArrayList<MEResult>();
		nodeSet = new HashSet<RFTreeNode>();
	}

	/**
	 * Method to score based on the forest only
	 * 
	 * @param record
	 *            the record to be scored
	 * @param fw 
	 * 			  the frequency weight 
	 * @return the score predicted by the forest
	 */
	private double score(double[] record, double fw) {
		// Categorical targets take the majority vote and others take the mean of non-missing tree
		// predictions. The result stays missing when no tree predicts, and it is also stored in
		// predictedY.
		double predictedValue = MissingValue.getMissing();
		nodeSet.clear();
		categoryToCountMap.clear();
		double predictedSum = 0;
		int size = model.size();
		int nTree = 0;
		for (int index = 0; index < size; index++) {
			RFTree tree = model.get(index);
			double treePredictedValue = score(record, tree, fw);
			if (!MissingValue.isMissing(treePredictedValue)) {
				nTree++;
				if (targetVar.isCategorical()) {
					int predictedCategory = (int)treePredictedValue;
					Integer count = categoryToCountMap.get(predictedCategory);
					if (null == count)
						count = 1;
					else
						count = count + 1;
					categoryToCountMap.put(predictedCategory, count);
				} else
					predictedSum = predictedSum + treePredictedValue;
			}
		}
		if (0 < nTree) { // if at lease one tree can predict the data
			if (targetVar.isCategorical()) {
				Set<Map.Entry<Integer, Integer>> entrySet = categoryToCountMap.entrySet();
				int maxCount = -1;
				for (Map.Entry<Integer, Integer> entry : entrySet) {
					int count = entry.getValue();
					// Strict greater-than keeps the first maximum met, so HashMap order decides a
					// tie. Votes {2:3, 0:2} give 2.
					if (count > maxCount) {
						maxCount = count;
						predictedValue = entry.getKey();
					}
				}
				
			} else
				predictedValue = predictedSum / nTree;
		}

		predictedY = predictedValue;

		return predictedValue;
	}

	/**
	 * Method to score and measure interesting rules
	 * 
	 * @param record
	 *            the record to be scored
	 * @param fw
	 *            the frequency weight
	 * @param meResult
	 *            the MEResult object to store evaluation measure and interesting and interesting rule statistics
	 * @return the score predicted by the forest
	 */
	private double score(double[] record, double fw, MEResult meResult) {
		// This is the same vote, but model trees also record interesting-rule statistics. In final
		// evaluation, trees outside the model vote without recording anything. observedY must
		// already hold the record's target.
		double predictedValue = MissingValue.getMissing();
		nodeSet.clear();
		categoryToCountMap.clear();
		double predictedSum = 0;
		int size = model.size();
		Map<Integer, Map<Integer, InterestingRuleStatistic>> modelInterestingRuleStatMap = meResult.getInterestingRuleStatisticMap();
		int nTree = 0;
		for (int index = 0; index < size; index++) {
			RFTree tree = model.get(index);
			int treeID = tree.id();
			// The per-tree map is created on first use so the tree walk can add node entries to
			// it.
			Map<Integer, InterestingRuleStatistic> treeInterestingRuleMap = modelInterestingRuleStatMap.get(treeID);
			if (null == treeInterestingRuleMap) {
				treeInterestingRuleMap = new HashMap<Integer, InterestingRuleStatistic>();
				modelInterestingRuleStatMap.put(treeID, treeInterestingRuleMap);
			}
			double treePredictedValue = score(record, tree, fw, treeInterestingRuleMap);
			if (!MissingValue.isMissing(treePredictedValue)) {
				nTree++;
				if (targetVar.isCategorical()) {
					int predictedCategory = (int)treePredictedValue;
					Integer count = categoryToCountMap.get(predictedCategory);
					if (null == count)
						count = 1;
					else
						count = count + 1;
					categoryToCountMap.put(predictedCategory, count);
				} else
					predictedSum = predictedSum + treePredictedValue;
			}
		}
		size = missingTrees.size();
		for (int index = 0; index < size; index++) {
			RFTree tree = missingTrees.get(index);
			double treePredictedValue = MissingValue.getMissing();
			treePredictedValue = score(record, tree, fw);
			if (!MissingValue.isMissing(treePredictedValue)) {
				nTree++;
				if (targetVar.isCategorical()) {
					int predictedCategory = (int)treePredictedValue;
					Integer count = categoryToCountMap.get(predictedCategory);
					if (null == count)
						count = 1;
					else
						count = count + 1;
					categoryToCountMap.put(predictedCategory, count);
				} else
					predictedSum = predictedSum + treePredictedValue;
			}
		}
		if (0 < nTree) { // if at lease one tree can predict the data
			if (targetVar.isCategorical()) {
				Set<Map.Entry<Integer, Integer>> entrySet = categoryToCountMap.entrySet();
				int maxCount = -1;
				for (Map.Entry<Integer, Integer> entry : entrySet) {
					int count = entry.getValue();
					if (count > maxCount) {
						maxCount = count;
						predictedValue = entry.getKey();
					}
				}
				
			} else
				predictedValue = predictedSum / nTree;
		} 
		
		predictedY = predictedValue;

		// Each node seen in this record's walks is compared with the forest vote. The case counts
		// as correct only when the node and the forest both match the observed category, and as
		// wrong only when both miss; mixed outcomes add to neither.
		if (targetVar.isCategorical()) {
			for (RFTreeNode node : nodeSet) {
				int treeID = node.getTreeID();
				int nodeID = node.getNodeID();
				Map<Integer, InterestingRuleStatistic> treeStatMap = modelInterestingRuleStatMap.get(treeID);
				// The entry exists because the walk that added the node to nodeSet also created
				// its statistic.
				InterestingRuleStatistic nodeStat = treeStatMap.get(nodeID);
				nodeStat.updateModelPredictionAccuracy(observedY, predictedY, fw);
				int nodeScore = (int)node.getScore();
				int modelScore = (int)predictedY;
				int observed = (int)observedY;
				double count = 0;
				if (nodeScore == observed && modelScore == observed) {
					count = nodeStat.getCorrectCaseWeightedCount() + fw;
					nodeStat.setCorrectCaseWeightedCount(count);	
				} else if (nodeScore != observed && modelScore != observed) {
					count = nodeStat.getWrongCaseWeightedCount() + fw;
					nodeStat.setWrongCaseWeightedCount(count);
				}
			}
		}
		return predictedValue;
	}

	/**
	 * Method performed to score using a tree in the forest
	 * 
	 * @param record
	 *            record to be scored
	 * @param tree
	 *            The tree object used
	 * @return the prediction for this predicted value
	 */
	private double score(double[] record, RFTree tree, double fw) {
		// Walks from the root to a leaf and returns the leaf's score. The predictor value is
		// truncated to int before the split test.
		RFTreeNode node = tree.getRoot();

		while (!node.isLeaf()) {
			RFTreeNode leftNode = node.getLeftChild();
			RFTreeNode rightNode = node.getRightChild();
			SplitRule rule = node.getSplitRule();
			int predictorIndex = rule.getVariableIndex();
			double predictorValue = record[predictorIndex];
			if (rule.isLeft((int)predictorValue)) {
				node = leftNode;
			} else {
				node = rightNode;
			}
		}
		return node.getScore();
	}

	/**
	 * Method performed to score using a tree in the forest
	 * 
	 * @param record
	 *            record to be scored
	 * @param tree
	 *            The tree object used
	 * @param fw 
	 * 			  the frequency weight 
	 * @param treeStat
	 *            the InterestingRuleStatistic object to store intereting rule statistics
	 * @return the score predicted by the tree
	 */
	private double score(double[] record, RFTree tree, double fw, Map<Integer, InterestingRuleStatistic> treeStat) {
		// For categorical targets, each node up to the configured depth records the case count and
		// node accuracy, and its statistic is created on the first visit.
		RFTreeNode node = tree.getRoot();

		while (!node.isLeaf()) {
			Integer nodeID = node.getNodeID();
			Integer depth = node.getDepth();
			if (targetVar.isCategorical() && depth <= setting.getMaxDepthOfInterestingRule()) {
				nodeSet.add(node);
				InterestingRuleStatistic nodeStat = treeStat.get(nodeID);
				if (null == nodeStat) {
					nodeStat = new InterestingRuleStatistic(nTargetCategory);
					treeStat.put(nodeID, nodeStat);
				}
				double predicted = node.getScore();
				nodeStat.updateCasecount(fw);
				nodeStat.updateNodePredictionAccuracy(observedY, predicted, fw);
			}
			RFTreeNode leftNode = node.getLeftChild();
			RFTreeNode rightNode = node.getRightChild();
			SplitRule rule = node.getSplitRule();
			int predictorIndex = rule.getVariableIndex();
			double predictorValue = record[predictorIndex];
			if (rule.isLeft(new Integer((int)predictorValue))) {
				node = leftNode;
			} else {
				node = rightNode;
			}
		}

		// The loop stops at the leaf, so the leaf's statistics are recorded here.
		Integer nodeID = node.getNodeID();
		Integer depth = node.getDepth();
		if (targetVar.isCategorical() && depth <= setting.getMaxDepthOfInterestingRule()) {
			nodeSet.add(node);
			InterestingRuleStatistic nodeStat = treeStat.get(nodeID);
			if (null == nodeStat) {
				nodeStat = new InterestingRuleStatistic(nTargetCategory);
				treeStat.put(nodeID, nodeStat);
			}
			double predicted = node.getScore();
			nodeStat.updateCasecount(fw);
			nodeStat.updateNodePredictionAccuracy(observedY, predicted, fw);
		}
		return node.getScore();
	}

	/**
	 * Return a list of RFTree object which are in the base model.
	 * 
	 * @param baseTrees
	 *            a list of RFTree object
	 * @param bitsetForBaseTrees
	 *            a bit set indicating which trees are in the model
	 * @param isModeling
	 *            true if it is in the modeling proces; false if it is a final evaluation
	 * @return a list of RFTree object which are in the ensemble model
	 */
	private List<RFTree> getBaseModel(List<RFTree> baseTrees, CCBitSet bitsetForBaseTrees, boolean isModeling) {
		// Refills the shared model and missingTrees lists and returns model itself, not a new
		// list. Unselected trees are kept only in final evaluation with interesting rules on.
		model.clear();
		missingTrees.clear();
		int count = baseTrees.size();
		for (int i = 0; i < count; i++) {
			if (bitsetForBaseTrees.get(i)) {
				model.add(baseTrees.get(i));
			} else if (!isModeling && setting.isInterestingRule())
				missingTrees.add(baseTrees.get(i));
		}		
		
		return model;
	}

	
	/**
	 * Method to get model averaged predictions and update the evaluation measures
	 * 
	 * @param record
	 *            The record to be scored
	 * @param baseTrees
	 * 			a list of RFTree object which are already in the model
	 * @param bitsetForBaseTrees
	 * 			a bit set indicating which trees are in the model
	 * @param candidates
	 * 			a list of RFTree object which are not in the model. The evaluation objects
	 * 			in each candidate will be updated respectively
	 * @param bitsetForCandidates
	 * 			a bit set indicating which trees are in the model if each candidate tree is added in the model 
	 * @param frequencyWeight
	 * 			the frequency weight assigned to this record.
	 * @param isModeling
	 *            true if it is in the modeling proces; false if it is a final evaluation
	 */
	public void update(double[] record, List<RFTree> baseTrees, CCBitSet bitsetForBaseTrees,
			List<RFTree> candidates, CCBitSet bitsetForCandidates, double frequencyWeight, boolean isModeling) {
		
		RFTree tree = null;
		MEResult meResult = null;
		
		int count = candidates.size();
		//initialize the evaluation result list (first time)
		if (0 >= evaluationResultList.size()) {
			for (int i = 0; i < count; i++) {
				meResult = new MEResult(nTargetCategory);
				evaluationResultList.add(meResult);
			}
		}
		
		//get base model
		model = getBaseModel(baseTrees, bitsetForBaseTrees, isModeling);
		for (int i = 0; i < count; i++) {
			
			tree = candidates.get(i);
			// Selected candidates stay in model after their turn, so result i scores the base
			// trees plus every selected candidate up to i.
			if (bitsetForCandidates.get(i)) {
				model.add(tree);
			} else if (!isModeling && setting.isInterestingRule())
				missingTrees.add(tree);
			// With no tree in the model, this record is skipped for candidate i.
			if (model.size() > 0) {
				meResult = evaluationResultList.get(i);
				// Set before scoring because the interesting-rule updates read observedY.
				observedY = record[targetFieldIndex];
			     if (!isModeling && setting.isInterestingRule())
			    	 predictedY = score(record, frequencyWeight, meResult);
			     else
			    	 predictedY = score(record, frequencyWeight);
			     meResult.evaluationMeasure.update(observedY, predictedY, frequencyWeight, isModeling);
			}
			
		}
	}

	public List<MEResult> getEvaluationResultList() {
		return evaluationResultList;
	}
}
