package com.qualara.ac.tree.chaid.reducer.merger;

/**
 * Merges the categories of one predictor that do not differ significantly in the target, and
 * sets the predictor's split rule.
 */
public interface NonsignificantCategoryMerger {
	void merge();
}
