/*
 * Runs the same regular data job as ParseRegularPlan, except that readDataFromInputs returns the
 * given sources, so the job reads the inputs they name; the time range from the earlier time range
 * job goes to the parent unchanged.
 */
package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

/**
 * The regular data job over the inputs its sources name.
 */
public class ParseRegularMultiSourcePlan extends ParseRegularPlan implements IterationDataPointer {

	private final Source[] sources;

	public ParseRegularMultiSourcePlan(StemdpParamParser parser, Parameters pars, Source[] sources,
			RangeTimeFieldResult timeRange) {
		super(parser, pars, timeRange);
		this.sources = sources;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
