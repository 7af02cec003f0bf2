package com.qualara.ac.cme.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.cme.mapreduce.CMEReducer;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acpmml.settings.ScoreSupportedParameters;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Creates the plans and reducers of the model evaluation passes: each pass scores the data with
 * the clustering model (the PMML channel, through the scoring component, which appends the
 * cluster label of each case), maps it through cme_mapper (which turns the labels into cluster
 * indices) and reduces it in one cme_reducer, with the pass's shared data on the channels
 * mapSharedDataChannel and redSharedDataChannel.
 */
public class CMEMapReduceFactory {

	private ContainerChannel pmmlChannel = null;

	/**
	 * The channel of the clustering models evaluated.
	 */
	public void setPmmlChannel(ContainerChannel pmmlChannel) {
		this.pmmlChannel = pmmlChannel;
	}

	public ExecutionPlan createExecutionPlan(String jobName, final Parameters parameters,
			final ACSerializable mapSharedData, final ACSerializable redSharedData) {
		return new CMEPlan(parameters, mapSharedData, redSharedData, pmmlChannel);
	}

	/**
	 * The reducer of the pass named jobName (a MapReduceJob constant).
	 */
	public Reducer createReducer(String jobName) {
		return new CMEReducer(MapReduceJob.fromString(jobName));
	}

	private static ExecutionStream stream(final String component, final Parameters params) {
		return new ExecutionStream(new Components(new StreamComponent() {
			{
				id = "0";
				componentId = component;
				moduleId = "cme";
				parameters = params;
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	/**
	 * The map stream: the scoring component "score" (input data and the PMML channel) feeding
	 * cme_mapper.
	 */
	private static ExecutionStream mapStream(final Parameters params, final ContainerChannel pmml) {
		// The scoring settings read every parameter, so the others take their defaults.
		Parameters scoreParams = ExpectStructParam.validate("scoring", ScoreSupportedParameters.getSupportedParameters(),
				new Parameters(new Parameter[] { Parameter.makeBoolParam("isPrediction", true),
						Parameter.makeBoolParam("isOutputInputData", true) }));
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("score", "scoring", "scoring",
				scoreParams), ComponentUtils.createStreamComponent("0", "cme_mapper", "cme", params)));
		builder.setDataConnections(new DataConnections().connect("score", "0").connect("0", DataConnections.APPLICATION));
		builder.setContainerConnections(new ContainerConnections());
		builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
			{
				mapId("score", pmml);
			}
		});
		return builder.build();
	}

	private static ComponentId componentId(final String id) {
		return new ComponentId() {
			public String getModuleId() {
				return "cme";
			}

			public String getComponentId() {
				return id;
			}
		};
	}

	private static class CMEPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData {

		private final Parameters parameters;
		private final ACSerializable mapSharedData;
		private final ACSerializable redSharedData;
		private final ContainerChannel pmml;

		CMEPlan(Parameters parameters, ACSerializable mapSharedData, ACSerializable redSharedData,
				ContainerChannel pmml) {
			this.parameters = parameters;
			this.mapSharedData = mapSharedData;
			this.redSharedData = redSharedData;
			this.pmml = pmml;
		}

		public ExecutionStream getMapStream() {
			return mapStream(parameters, pmml);
		}

		public ExecutionStream getReduceStream() {
			return stream("cme_reducer", parameters);
		}

		public Integer getNumMappersHint() {
			return null;
		}

		/** One reducer: the passes summarize the whole data. */
		public Integer getNumReducersHint() {
			return 1;
		}

		public Tuple2<String, InputStream> getMapperSharedData() {
			return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
		}

		public ComponentId getMapperTargetComponent() {
			return componentId("cme_mapper");
		}

		public Tuple2<String, InputStream> getReducerSharedData() {
			return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
		}

		public ComponentId getReducerTargetComponent() {
			return componentId("cme_reducer");
		}
	}
}
