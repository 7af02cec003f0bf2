package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.generalizedlinear.base.GLEPlan;

/**
 * The pass that counts the cases and the target's categories before model selection.
 */
public class PreSamplePlan extends GLEPlan {

	public PreSamplePlan(MutableParameters parameters, ACSerializable mapperSharedData) {
		super(parameters, null, mapperSharedData);
	}
}
