package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.settings.ReportInterestingRulesBy;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The evaluation of one forest on its out-of-bag cases: the accuracy measure and, for a
 * categorical target, the statistics of each tree node from which interesting decision rules
 * are chosen.
 */
public class MEResult implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	EvaluationStatistic evaluationMeasure;

	/** by tree id, then node id */
	private Map<Integer, Map<Integer, InterestingRuleStatistic>> interestingRuleStatisticMap = new HashMap<Integer, Map<Integer, InterestingRuleStatistic>>();

	public MEResult() {
	}

	/**
	 * @param nTargetCategory number of target categories, 0 for a continuous target
	 */
	public MEResult(int nTargetCategory) {
		evaluationMeasure = nTargetCategory > 0 ? new ClassificationEvaluationStatistic(nTargetCategory)
				: new EvaluationStatistic();
	}

	public EvaluationStatistic getEvaluationMeasure() {
		return evaluationMeasure;
	}

	public Map<Integer, Map<Integer, InterestingRuleStatistic>> getInterestingRuleStatisticMap() {
		return interestingRuleStatisticMap;
	}

	/**
	 * Adds the evaluation another part of the data gave.
	 */
	public void merge(MEResult other) {
		evaluationMeasure.merge(other.evaluationMeasure);
		for (Map.Entry<Integer, Map<Integer, InterestingRuleStatistic>> t : other.interestingRuleStatisticMap.entrySet()) {
			Map<Integer, InterestingRuleStatistic> mine = interestingRuleStatisticMap.get(t.getKey());
			if (mine == null) {
				interestingRuleStatisticMap.put(t.getKey(), t.getValue());
				continue;
			}
			for (Map.Entry<Integer, InterestingRuleStatistic> n : t.getValue().entrySet()) {
				InterestingRuleStatistic s = mine.get(n.getKey());
				if (s == null) {
					mine.put(n.getKey(), n.getValue());
				} else {
					s.merge(n.getValue());
				}
			}
		}
	}

	/**
	 * The interesting decision rules of the trees: nodes below the root whose out-of-bag support
	 * reaches the minimal support, ranked by the share of right predictions among the cases node
	 * and forest agree on; the top numberOfTopInterestingRules, or all reaching the threshold.
	 */
	public List<InterestingDecisionRule> getInterestingRules(SRFSettings settings, List<RFTree> trees) {
		List<InterestingDecisionRule> rules = new ArrayList<InterestingDecisionRule>();
		for (RFTree tree : trees) {
			Map<Integer, InterestingRuleStatistic> nodes = interestingRuleStatisticMap.get(tree.id());
			if (nodes == null) {
				continue;
			}
			InterestingRuleStatistic root = nodes.get(1);
			double minSupport = settings.getMinimalSupport(root == null ? 0 : root.getCaseCount());
			for (Map.Entry<Integer, InterestingRuleStatistic> e : nodes.entrySet()) {
				InterestingRuleStatistic s = e.getValue();
				if (e.getKey() == 1 || s.getCaseCount() <= 0 || s.getCaseCount() < minSupport) {
					continue;
				}
				InterestingDecisionRule rule = new InterestingDecisionRule(tree.id(), e.getKey(), s.getInterestingIndex());
				rule.setAccOfNode(s.getNodeAccuracy());
				rule.setAccOfModel(s.getModelAccuracy());
				if (settings.getReportInteresingRulesBy() == ReportInterestingRulesBy.TopN
						|| rule.getInterestingIndex() >= settings.getInterestingRulesThreshold()) {
					rules.add(rule);
				}
			}
		}
		Collections.sort(rules, new Comparator<InterestingDecisionRule>() {
			public int compare(InterestingDecisionRule a, InterestingDecisionRule b) {
				return Double.compare(b.getInterestingIndex(), a.getInterestingIndex());
			}
		});
		if (settings.getReportInteresingRulesBy() == ReportInterestingRulesBy.TopN
				&& rules.size() > settings.getNumberOfTopInterestingRules()) {
			rules = new ArrayList<InterestingDecisionRule>(rules.subList(0, settings.getNumberOfTopInterestingRules()));
		}
		return rules;
	}

	/**
	 * Predictor importance over the trees: the impurity decrease of the splits on each input,
	 * summed and scaled to sum 1 (Gini importance for a categorical target).
	 * @return importance by input index, in the order of the inputs; empty when no tree splits
	 */
	public Map<Integer, Double> getGiniImportance(List<RFTree> trees, List<Integer> inputs) {
		Map<Integer, Double> importance = new LinkedHashMap<Integer, Double>();
		for (int i : inputs) {
			importance.put(i, 0.0);
		}
		double total = 0;
		for (RFTree tree : trees) {
			LinkedList<RFTreeNode> queue = new LinkedList<RFTreeNode>();
			queue.add(tree.getRoot());
			while (!queue.isEmpty()) {
				RFTreeNode node = queue.poll();
				SplitRule rule = node.getSplitRule();
				if (rule != null && !node.isLeaf() && importance.containsKey(rule.getVariableIndex())) {
					importance.put(rule.getVariableIndex(), importance.get(rule.getVariableIndex()) + rule.getImprovement());
					total += rule.getImprovement();
				}
				if (node.getLeftChild() != null) {
					queue.add(node.getLeftChild());
				}
				if (node.getRightChild() != null) {
					queue.add(node.getRightChild());
				}
			}
		}
		if (total <= 0) {
			return new LinkedHashMap<Integer, Double>();
		}
		for (Map.Entry<Integer, Double> e : importance.entrySet()) {
			e.setValue(e.getValue() / total);
		}
		return importance;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeBoolean(evaluationMeasure instanceof ClassificationEvaluationStatistic);
		evaluationMeasure.writeObject(out);
		out.writeInt(interestingRuleStatisticMap.size());
		for (Map.Entry<Integer, Map<Integer, InterestingRuleStatistic>> t : interestingRuleStatisticMap.entrySet()) {
			out.writeInt(t.getKey());
			out.writeInt(t.getValue().size());
			for (Map.Entry<Integer, InterestingRuleStatistic> n : t.getValue().entrySet()) {
				out.writeInt(n.getKey());
				n.getValue().writeObject(out);
			}
		}
	}

	public Object readObject(DataInput in) throws IOException {
		evaluationMeasure = in.readBoolean() ? new ClassificationEvaluationStatistic() : new EvaluationStatistic();
		evaluationMeasure.readObject(in);
		interestingRuleStatisticMap = new HashMap<Integer, Map<Integer, InterestingRuleStatistic>>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			int tree = in.readInt();
			Map<Integer, InterestingRuleStatistic> nodes = new HashMap<Integer, InterestingRuleStatistic>();
			for (int j = 0, m = in.readInt(); j < m; j++) {
				int node = in.readInt();
				nodes.put(node, (InterestingRuleStatistic) new InterestingRuleStatistic().readObject(in));
			}
			interestingRuleStatisticMap.put(tree, nodes);
		}
		return this;
	}
}
