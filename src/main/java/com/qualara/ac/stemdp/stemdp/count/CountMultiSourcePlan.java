/*
 * Describes the count job to the framework. The map stream runs count_mapper and the reduce stream
 * runs count_reducer, each as a single stemdp component under the layout data stream name and each
 * given this plan's parameters. The sources passed in are returned unchanged as the job's inputs.
 * The time range is serialized as shared data on "mapSharedDataChannel" for the mappers.
 */
package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.stemdp.stemdp.centroid.CentroidMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Execution plan of the count job: count_mapper reads the point occurrences and the layout (the
 * two sources) and counts, per region of the layout and time index, the points inside the region;
 * the mappers share the time range and geo keys of the regular data. count_reducer gives each
 * region one count per time index.
 */
public class CountMultiSourcePlan implements DataParallelPlan, IterationDataPointer, MapperSharedData {

	/**
	 * Handed to both stream components, so mapper and reducer read the same settings.
	 */
	private final Parameters parameters;
	private final Source[] sources;
	private final RangeTimeFieldResult timeRange;

	/**
	 * The sources and the time range are kept as given; readDataFromInputs and getMapperSharedData
	 * return them without checks.
	 */
	public CountMultiSourcePlan(Parameters parameters, Source[] sources, RangeTimeFieldResult timeRange) {
		this.parameters = parameters;
		this.sources = sources;
		this.timeRange = timeRange;
	}

	@Override
	public ExecutionStream getMapStream() {
		// Each stream builds its own parser over the parameters to get the layout stream name. The
		// double-brace block sets the anonymous component's fields, and its id "0" matches the
		// connection wired below.
		return new ExecutionStream(new StemdpParamParser(parameters).getLayoutDataStreamName(), new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						this.id = "0";
						this.componentId = "count_mapper";
						this.moduleId = "stemdp";
						this.parameters = CountMultiSourcePlan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		return new ExecutionStream(new StemdpParamParser(parameters).getLayoutDataStreamName(), new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						this.id = "0";
						this.componentId = "count_reducer";
						this.moduleId = "stemdp";
						this.parameters = CountMultiSourcePlan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// Uses the centroid plan's shared-data helper, so the time range reaches the mappers on
		// the channel name "mapSharedDataChannel".
		return CentroidMultiSourcePlan.generateSharedData("mapSharedDataChannel", timeRange);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		// Names the same module and component as the map stream, so the shared data is tied to
		// count_mapper.
		return new ComponentId() {
			public String getModuleId() {
				return "stemdp";
			}

			public String getComponentId() {
				return "count_mapper";
			}
		};
	}
}
