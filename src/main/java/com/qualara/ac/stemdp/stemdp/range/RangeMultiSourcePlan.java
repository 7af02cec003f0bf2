/*
 * Runs the same input field range job as RangePlan, except that readDataFromInputs hands back the
 * given sources, so the job reads the inputs they name; the array is kept as passed.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

/**
 * The input field range job over the inputs its sources name.
 */
public class RangeMultiSourcePlan extends RangePlan implements IterationDataPointer {

	private final Source[] sources;

	public RangeMultiSourcePlan(StemdpParamParser parser, Parameters pars, Source[] sources) {
		super(parser, pars);
		this.sources = sources;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
