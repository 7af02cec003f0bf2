package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.generalizedlinear.base.GLEPlan;

/**
 * The pass that fetches the valid records for model selection.
 */
public class ModelSelectFetchDataPlan extends GLEPlan {

	public ModelSelectFetchDataPlan(MutableParameters parameters, ACSerializable mapperSharedData) {
		super(parameters, null, mapperSharedData);
	}
}
