package com.qualara.ac.legacy.rstats;

/**
 * Declares the R Applier component, "rapplier": an R script over the input records and a PMML
 * model from the input container.
 */
class RApplierComponentDescriptor extends RStatsComponentDescriptor {

	public String getComponentId() {
		return "rapplier";
	}

	public String getDescription() {
		return "R applier component";
	}
}
