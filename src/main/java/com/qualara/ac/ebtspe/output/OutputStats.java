/*
 * Holds what the model exporter reads: setting, variable list, per-event-type value rules, the
 * time rule, the transform method and the pattern forest. The constructor sets only the setting,
 * the variable list and the transform method. The rules and the forest stay null until their
 * setters run, and getHorSupport and getAllPatterns dereference the forest.
 */
package com.qualara.ac.ebtspe.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.HorizontalSupport;
import com.qualara.ac.ebtspe.algorithm.Pattern;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.algorithm.PatternTree;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.TransformMethod;

import java.util.HashMap;
import java.util.Map;

public class OutputStats {
	private Setting setting = null;
	private VarList varList = null;
	private Map<Integer, DiscreteRule> valueDiscreteRules = null;
	private DiscreteRule timeDiscreteRule = null;
	private PatternForest patternForest = null;
	private TransformMethod transMethod = TransformMethod.NONE;
	
	public OutputStats(Setting setting, VarList varList) {
		this.setting = setting;
		this.varList = varList;
		// Defaults to the setting's time interval transform; setTransMethod can override it later.
		transMethod = setting.getTimeIntervalTransMethod();
	}
	
	public Map<Integer, DiscreteRule> getValueDiscreteRules() {
		return valueDiscreteRules;
	}
	public void setValueDiscreteRules(Map<Integer, DiscreteRule> valueDiscreteRules) {
		this.valueDiscreteRules = valueDiscreteRules;
	}
	public TransformMethod getTransMethod() {
		return transMethod;
	}
	public void setTransMethod(TransformMethod transMethod) {
		this.transMethod = transMethod;
	}
	public DiscreteRule getTimeDiscreteRule() {
		return timeDiscreteRule;
	}
	public void setTimeDiscreteRule(DiscreteRule timeDiscreteRule) {
		this.timeDiscreteRule = timeDiscreteRule;
	}
	public PatternForest getPatternForest() {
		return patternForest;
	}
	public void setPatternForest(PatternForest patternForest) {
		this.patternForest = patternForest;
	}

	public HorizontalSupport getHorSupport() {
		return patternForest.getHorSupport();
	}
	
	public Setting getSetting() {
		return setting;
	}

	public VarList getVarList() {
		return varList;
	}

	/**
	 * Builds a new ID-keyed map on each call by walking every final tree from its root.
	 */
	public Map<Integer, Pattern> getAllPatterns() {
		Map<Integer, Pattern> res = new HashMap<Integer, Pattern>();
		for (PatternTree oneTree:patternForest.getFinalTrees()) {
			Pattern rootPattern = oneTree.getRoot();
			this.addAllChildPattern(res, rootPattern);
		}
		return res;
	}
	
	/**
	 * Depth-first: each node is stored before its children, and a later node with an equal ID
	 * replaces an earlier one; a null child list ends that branch.
	 */
	private void addAllChildPattern(Map<Integer, Pattern> allPat, Pattern onePat) {
		allPat.put(onePat.getID(), onePat);
		if (onePat.getChild() != null) {
			for (Pattern one:onePat.getChild()) {
				this.addAllChildPattern(allPat, one);
			}
		}
	}
}
