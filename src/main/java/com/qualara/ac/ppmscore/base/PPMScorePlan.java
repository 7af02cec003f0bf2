/*
 * Describes a two-stage data-parallel job for PPM scoring. The map stream is a single
 * "score_mapper" component of module "ppm" that receives the full PPM parameters. The reduce
 * stream is a single "scoring" component whose parameters are rebuilt from those PPM parameters.
 * Both sorting specifications are stored as given and handed back through SortSpec, so the
 * constructor's caller fixes the order the reducer sees.
 */
package com.qualara.ac.ppmscore.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.ppmscore.settings.PPMScoreSettings;
import com.qualara.ac.stpscore.parameters.STPScoreSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.Set;

/**
 * The plan of PPM scoring: the mappers pass the records on, sorted by location then time, and
 * the reducers score them with the PPM model of the input container.
 */
public class PPMScorePlan implements DataParallelPlan, SortSpec {

	/**
	 * Read on every getMapStream and getReduceStream call; the map side gets this object itself.
	 */
	private final Parameters parameters;
	private final ContainerChannel inputContainer;
	private final Set<Tuple2<String, Direction>> sortingFields;
	private final Set<Tuple2<String, Direction>> secondarySortingFields;

	public PPMScorePlan(Parameters parameters, ContainerChannel inputContainer, Set<Tuple2<String, Direction>> sortingFields,
			Set<Tuple2<String, Direction>> secondarySortingFields) {
		this.parameters = parameters;
		this.inputContainer = inputContainer;
		this.sortingFields = sortingFields;
		this.secondarySortingFields = secondarySortingFields;
	}

	@Override
	public ExecutionStream getMapStream() {
		// The component id "0" is the one wired to the application by the connect call, so the two
		// must match.
		return new ExecutionStream("MAP", new Components(ComponentUtils.createStreamComponent("0", "score_mapper", "ppm", parameters)),
				new DataConnections().connect("0", "application"), null);
	}

	/**
	 * The scoring component, given the input records, the horizon and confidence of the PPM
	 * scoring parameters and the model container.
	 */
	@Override
	public ExecutionStream getReduceStream() {
		// Only the horizon and confidence level come from the PPM parameters. The flags are fixed:
		// input data is echoed, no container or capabilities are output, and prediction is on. The
		// set is then passed through withScoringDefaults.
		Parameters scoreParams = STPScoreSettings.withScoringDefaults(new Parameters(
				Parameter.makeBoolParam("isOutputInputData", true),
				Parameter.makeBoolParam("isOutputContainer", false),
				Parameter.makeBoolParam("isModelCapabilities", false),
				Parameter.makeBoolParam("isPrediction", true),
				Parameter.makeIntParam("futureTimeSteps", PPMScoreSettings.getFutureTimeSteps(parameters)),
				Parameter.makeRealParam("confidenceLevel", PPMScoreSettings.getConfidenceLevel(parameters))));
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "scoring", "scoring", scoreParams)));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		// The model container is mapped to component id "0", the same id the component and data
		// connection use.
		builder.setApplicationInputContainers(new IdMapping<ContainerChannel>("0", inputContainer));
		return builder.build();
	}

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {
		// Returns the same set the constructor received, not a copy.
		return sortingFields;
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		return secondarySortingFields;
	}
}
