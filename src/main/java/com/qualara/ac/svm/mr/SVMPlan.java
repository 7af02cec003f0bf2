/*
 * Describes one data-parallel pass to the framework. The map and reduce streams are built by the
 * same helper and differ only in the component they name. The object given at construction is
 * serialized for the mappers under one channel name. The plan keeps only its two constructor
 * values, so its getters can be called in any order and more than once.
 */
package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * One map/reduce pass of an SVM job over the data: the "svm" module's svm_mapper and one
 * svm_reducer, the mappers sharing the job's data.
 */
public class SVMPlan implements DataParallelPlan, MapperSharedData, JobDimension {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final Parameters parameters;
	private final ACSerializable mapSharedData;

	public SVMPlan(Parameters parameters, ACSerializable mapSharedData) {
		this.parameters = parameters;
		this.mapSharedData = mapSharedData;
	}

	/**
	 * Builds a one-component stream whose component "0" is connected to "application". The
	 * initializer reads SVMPlan.this.parameters because the anonymous StreamComponent has its own
	 * field with that name.
	 */
	private ExecutionStream stream(final String component) {
		return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
			{
				id = "0";
				componentId = component;
				moduleId = "svm";
				parameters = SVMPlan.this.parameters;
			}
		} }), new DataConnections().connect("0", "application"), null);
	}

	public ExecutionStream getMapStream() {
		return stream("svm_mapper");
	}

	public ExecutionStream getReduceStream() {
		return stream("svm_reducer");
	}

	public Tuple2<String, InputStream> getMapperSharedData() {
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			public String getModuleId() {
				return "svm";
			}

			public String getComponentId() {
				return "svm_mapper";
			}
		};
	}

	/**
	 * Null leaves the number of mappers to the framework. Only the reducer count is hinted, at
	 * one.
	 */
	public Integer getNumMappersHint() {
		return null;
	}

	public Integer getNumReducersHint() {
		return 1;
	}
}
