package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldPlan;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Execution plan of the regular data job: the mappers give each valid record its time index and
 * key it by location, the reducer averages the records of a location that fall on the same time
 * index and fills the time indexes a location lacks. The mappers share the time range.
 */
public class ParseRegularPlan extends RangeTimeFieldPlan implements MapperSharedData {

	private final ACSerializable mapSharedData;

	public ParseRegularPlan(StemdpParamParser parser, Parameters pars, ACSerializable mapSharedData) {
		super(parser, pars, MapReduceJob.PARSE_REGULAR);
		this.mapSharedData = mapSharedData;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return CentroidMultiSourcePlan.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			public String getModuleId() {
				return "stemdp";
			}

			public String getComponentId() {
				return "stemdp_mapper";
			}
		};
	}
}
