/*
 * Runs a group of worker plans in parallel and, only when sampling is enabled, supplies a single
 * iteration source that picks which iteration's data the workers read.
 */
package com.qualara.ac.generalizedlinear.admm.base;

import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

public class ADMMParallelExecutionPlan extends ParallelExecutionPlan implements IterationDataPointer{

	boolean tgtIsCat = false;
	boolean useSample = false;
	boolean hasCaseCount = false;
	public ADMMParallelExecutionPlan(Iterable<ExecutionPlan> plans, boolean tgtIsCat, boolean useSample, boolean hasCaseCount) {
		super(plans);
		this.tgtIsCat = tgtIsCat;
		this.useSample = useSample;
		this.hasCaseCount = hasCaseCount;
	}

	@Override
	public Source[] readDataFromInputs() {
		if(useSample) {
			Source[] res = new Source[1];
			if(tgtIsCat) {
				res[0] = new IterationSource() {
					@Override
					public int get() {
						return 1;
					}
					
				};
			} else {
				res[0] = new IterationSource() {
					
					@Override
					public int get() {
						// For a continuous target this gives iteration 0 when a case count exists,
						// otherwise iteration 1, the same as a categorical target.
						return hasCaseCount?0:1;
					}
				};
			}
			
			return res;
		}
		// No sources are supplied when sampling is off.
		return null;
	}

}
