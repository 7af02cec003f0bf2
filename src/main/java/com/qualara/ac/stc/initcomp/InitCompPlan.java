package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.stc.prepare.PreparePlan;
import com.qualara.ac.stc.utils.STCUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Execution plan for the STC init compute job: the same STC mapper and reducer as the prepare
 * job, with the time range handed to the reducer. All locations meet in one reducer, which
 * decides the number of basis functions that every location can be fitted with.
 */
public class InitCompPlan extends PreparePlan implements ReducerSharedData {

	private ACSerializable reduceSharedData;
	private int nLocations;

	public InitCompPlan(MutableParameters pars, ACSerializable mapSharedData,
			ACSerializable reduceSharedData, int nLocations, boolean fromGeoData) {
		super(pars, mapSharedData, fromGeoData);
		this.reduceSharedData = reduceSharedData;
		this.nLocations = nLocations;
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		if (reduceSharedData == null)
			return null;
		return STCUtility.generateSharedData("redSharedDataChannel", reduceSharedData);
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {
			public String getModuleId() {
				return "stc";
			}

			public String getComponentId() {
				return "stc_reducer";
			}
		};
	}

	@Override
	public Integer getNumReducersHint() {
		// one reducer sees all nLocations locations
		return nLocations > 0 ? 1 : null;
	}
}
