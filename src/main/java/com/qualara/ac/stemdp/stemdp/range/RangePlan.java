package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldPlan;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Execution plan of the input field range job over the regular data.
 */
public class RangePlan extends RangeTimeFieldPlan {

	public RangePlan(StemdpParamParser parser, Parameters pars) {
		super(parser, pars, MapReduceJob.COMPUTE_RANGE);
	}
}
