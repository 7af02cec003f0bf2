/*
 * Runs the same time range job as RangeTimeFieldPlan, except that readDataFromInputs returns the
 * given sources, so the job reads the inputs they name; the array is kept as passed.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

/**
 * The time range job over the inputs its sources name.
 */
public class RangeTimeFieldMultiSourcePlan extends RangeTimeFieldPlan implements IterationDataPointer {

	private final Source[] sources;

	public RangeTimeFieldMultiSourcePlan(StemdpParamParser parser, Parameters pars, Source[] sources) {
		super(parser, pars);
		this.sources = sources;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
