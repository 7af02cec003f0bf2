package com.qualara.ac.legacy.rstats;

/**
 * Declares the R Process component, "rprocess": an R script over the input records.
 */
class RProcessComponentDescriptor extends RStatsComponentDescriptor {

	public String getComponentId() {
		return "rprocess";
	}

	public String getDescription() {
		return "R process component";
	}
}
