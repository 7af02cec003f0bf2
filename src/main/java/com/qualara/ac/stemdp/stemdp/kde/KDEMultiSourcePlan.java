/*
 * Describes the KDE job to the framework: a map stream running KDE_mapper and a reduce stream
 * running KDE_reducer. Both streams use the regular data stream name when the centroids are the
 * regular data's points, and the layout stream name otherwise. The given sources are the inputs,
 * and the input ranges go to the mappers as shared data on "mapSharedDataChannel". The job
 * dimension asks for one mapper per geo key, at least one, and a single reducer.
 */
package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.stemdp.stemdp.centroid.CentroidMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Execution plan of the KDE job: KDE_mapper reads the point occurrences and the centroids (the
 * regular data's points, or the layout centroids found before) and gives, per centroid and time
 * index, the kernel density of the points around it; the mappers share the input ranges. One map
 * task per geo key at most; KDE_reducer gives each centroid one density per time index.
 */
public class KDEMultiSourcePlan implements DataParallelPlan, IterationDataPointer, MapperSharedData, JobDimension {

	private final Parameters parameters;
	private final Source[] sources;
	private final RangeResult inputRanges;
	/**
	 * Selects which stream name getMapStream uses, and through it the name getReduceStream uses
	 * too.
	 */
	private final boolean isRegPointData;
	/**
	 * Only read for the mapper hint; a zero or negative count still yields one mapper.
	 */
	private final int geoKeyCount;

	public KDEMultiSourcePlan(Parameters parameters, Source[] sources, RangeResult inputRanges,
			boolean isRegPointData, int geoKeyCount) {
		this.parameters = parameters;
		this.sources = sources;
		this.inputRanges = inputRanges;
		this.isRegPointData = isRegPointData;
		this.geoKeyCount = geoKeyCount;
	}

	@Override
	public ExecutionStream getMapStream() {
		StemdpParamParser parser = new StemdpParamParser(parameters);
		String name = isRegPointData ? parser.getRegularDataStreamName() : parser.getLayoutDataStreamName();
		return new ExecutionStream(name, new Components(new StreamComponent[] { new StreamComponent() {
			{
				this.id = "0";
				this.componentId = "KDE_mapper";
				this.moduleId = "stemdp";
				this.parameters = KDEMultiSourcePlan.this.parameters;
			}
		} }), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		// Takes its name from getMapStream so both streams always carry the same name. This builds
		// a map stream on every call only to read its name.
		return new ExecutionStream(getMapStream().getName(), new Components(new StreamComponent[] { new StreamComponent() {
			{
				this.id = "0";
				this.componentId = "KDE_reducer";
				this.moduleId = "stemdp";
				this.parameters = KDEMultiSourcePlan.this.parameters;
			}
		} }), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public Integer getNumMappersHint() {
		// Example: 5 geo keys give a hint of 5 mappers; 0 gives 1, so the hint is never below one.
		return Math.max(1, geoKeyCount);
	}

	@Override
	public Integer getNumReducersHint() {
		// A single reducer, so all mapper output of the job meets in one KDE_reducer.
		return 1;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// Same helper and channel name as the count plan, here carrying the input ranges instead
		// of a time range.
		return CentroidMultiSourcePlan.generateSharedData("mapSharedDataChannel", inputRanges);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			public String getModuleId() {
				return "stemdp";
			}

			public String getComponentId() {
				return "KDE_mapper";
			}
		};
	}
}
