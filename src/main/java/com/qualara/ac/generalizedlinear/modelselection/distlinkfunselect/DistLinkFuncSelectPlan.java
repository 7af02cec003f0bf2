/*
 * Builds the parallel job that fits every candidate distribution and link function combination.
 * Each combination becomes its own instruction, so the number of instructions, the number of
 * targets and the mapper hint all equal the number of combinations. The map and reduce streams
 * each hold one component, "0", connected to "application". They run the task-parallel mapper and
 * the reducer of the same module, and both start from the caller's parameters but carry different
 * jobType values. The shared data is serialized under one fixed name, and a single reducer is
 * hinted.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEConstants;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Fits the candidate distribution and link function combinations in parallel: each map task
 * (the task-parallel mapper) reads all the records and fits one combination, its instruction; the
 * reducer gathers the fitted models.
 */
public class DistLinkFuncSelectPlan implements TaskParallelPlan, MappersShareDataSource, MapperSharedData, JobDimension {

	/**
	 * Carries jobType MODELSELECTION_INITBUILD, unlike the reduce parameters.
	 */
	private final MutableParameters mapParameters;
	/**
	 * Carries jobType MODELSELECTION_SELECTION.
	 */
	private final MutableParameters reduceParameters;
	private final ACSerializable mapperSharedData;
	/**
	 * One entry per candidate combination; its size sets getNumberOfTargets and getNumMappersHint.
	 */
	private final List<DistLinkFuncList> instructions = new ArrayList<DistLinkFuncList>();

	public DistLinkFuncSelectPlan(MutableParameters parameters, VarList varList, ACSerializable mapperSharedData,
			List<DistLinkFuncComb> distLinkFuncComb, boolean useSample, boolean tgtIsCat, boolean hasCaseCount) {
		this.mapperSharedData = mapperSharedData;
		this.mapParameters = new MutableParameters(parameters);
		this.mapParameters.setParameter(Parameter.makeStringParam("jobType", MapReduceJob.MODELSELECTION_INITBUILD.name()));
		this.reduceParameters = new MutableParameters(parameters);
		this.reduceParameters.setParameter(Parameter.makeStringParam("jobType", MapReduceJob.MODELSELECTION_SELECTION.name()));
		for (DistLinkFuncComb comb : distLinkFuncComb) {
			// A singleton list per combination gives one instruction each. For example, 4
			// combinations give 4 instructions, 4 targets and a hint of 4 mappers, while an empty
			// list gives 0 of each.
			instructions.add(new DistLinkFuncList(Collections.singletonList(comb)));
		}
	}

	@Override
	public ExecutionStream getMapStream() {
		return new ExecutionStream(new Components(ComponentUtils.createStreamComponent("0",
				GLEConstants.TASKPARAL_MAPPER_COMPONENT_ID, GLEConstants.MODULE_ID, mapParameters)),
				new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		return new ExecutionStream(new Components(ComponentUtils.createStreamComponent("0",
				GLEConstants.REDUCER_COMPONENT_ID, GLEConstants.MODULE_ID, reduceParameters)),
				new DataConnections().connect("0", "application"), null);
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		// The instructions are sent under the name "mapInstructions", in the order the
		// combinations were given.
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	@Override
	public int getNumberOfTargets() {
		return instructions.size();
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// Serializes the shared data the constructor received under
		// GLEConstants.MAPPER_SHAREDDATE_NAME.
		return GLEUtility.generateSharedData(GLEConstants.MAPPER_SHAREDDATE_NAME, mapperSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		// Names the same module and component that getMapStream runs, so the instructions and
		// shared data go to the task-parallel mapper.
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return GLEConstants.MODULE_ID;
			}

			@Override
			public String getComponentId() {
				return GLEConstants.TASKPARAL_MAPPER_COMPONENT_ID;
			}
		};
	}

	@Override
	public Integer getNumMappersHint() {
		return instructions.size();
	}

	@Override
	public Integer getNumReducersHint() {
		// A single reducer is hinted, so the fitted models of every map task are gathered in one
		// place.
		return 1;
	}
}
