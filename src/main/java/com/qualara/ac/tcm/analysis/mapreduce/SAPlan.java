/*
 * Plans a map-only scenario-analysis job. The target series are split into instructions that each
 * carry the root, and the mappers run sa_mapper over the shared container channel. setProperties
 * must come before the first request for instructions, because getInstructions builds them once
 * and then reuses them. The plan gives no reduce stream.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Map-only plan for scenario analysis. The targets affected by the root series are split into
 * AnalysisInstruction chunks, each carrying the root, which sa_mapper runs.
 */
public class SAPlan implements TaskParallelPlan, MappersShareDataSource, JobDimension, JobAware {
	protected MutableParameters parameters;
	private ContainerChannel containerChannel;
	private FieldID rootID;
	private List<FieldID> targetIDs;
	/**
	 * Number of map slots. It stays 1 unless setProperties finds an Integer under
	 * max.map.parallel.tasks. With 1 or fewer slots, all targets go into one chunk before the
	 * bounds below are applied.
	 */
	private int maxMapCapacity = 1;
	private int maxMapAbility = 100;
	private int minMapAbility = 10;
	private List<ACSerializable> instructions;

	public SAPlan(final MutableParameters params, final ContainerChannel containerChannel,
			final FieldID rootID, final List<FieldID> targetIDs, final SASettings settings) {
		this.parameters = params;
		this.containerChannel = containerChannel;
		this.rootID = rootID;
		this.targetIDs = targetIDs;
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		return ComponentUtils.asInstructions("mapInstructions", getInstructions());
	}

	@Override
	public ExecutionStream getMapStream() {
		final ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(new StreamComponent() {{
			this.id = "0";
			this.componentId = "sa_mapper";
			this.moduleId = "tcm";
			this.parameters = SAPlan.this.parameters;
		}}));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		// Binds the container channel to component "0"; application input data is set to null just
		// below.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
			this.mapId("0", SAPlan.this.containerChannel);
		}};
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(final Properties properties) {
		if (properties != null) {
			// Only an Integer value counts. A String such as "4", as a loaded properties file
			// holds, is ignored and the slot count keeps its earlier value.
			Object value = properties.get("max.map.parallel.tasks");
			if (value != null && value instanceof Integer) {
				this.maxMapCapacity = (Integer) value;
			}
		}
	}

	@Override
	public int getNumberOfTargets() {
		return this.targetIDs.size();
	}

	/**
	 * Chunks of 10 to 100 targets spread over the map slots but one, built once.
	 */
	private List<ACSerializable> getInstructions() {
		if (this.instructions == null) {
			this.instructions = new ArrayList<ACSerializable>();
			// With 250 targets and 6 slots, each chunk gets 250 / 5 = 50, so there are five
			// chunks. With 30 targets and 6 slots, 6 is raised to 10, giving three chunks. With
			// 1000 targets and one slot, 1000 is cut to 100.
			int numPerMapper = (this.maxMapCapacity <= 1) ? this.targetIDs.size()
					: this.targetIDs.size() / (this.maxMapCapacity - 1);
			numPerMapper = Math.max(this.minMapAbility, Math.min(this.maxMapAbility, numPerMapper));
			int n = 0;
			// The first instruction is added before the loop, so an empty target list still yields
			// one instruction with no series.
			AnalysisInstruction ins = new AnalysisInstruction(this.rootID);
			this.instructions.add(ins);
			for (FieldID targetID : this.targetIDs) {
				// A chunk is closed only once it is full, so the last chunk holds whatever
				// remains.
				if (n >= numPerMapper) {
					ins = new AnalysisInstruction(this.rootID);
					this.instructions.add(ins);
					n = 0;
				}
				n++;
				ins.addSeries(targetID);
			}
		}
		return this.instructions;
	}
}
