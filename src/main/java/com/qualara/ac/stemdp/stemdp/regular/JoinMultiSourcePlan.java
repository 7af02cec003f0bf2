package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Inner join, by record key, of the outputs of two earlier jobs (the intensity or centroid output
 * and the regular data), which its sources name by job number.
 */
public class JoinMultiSourcePlan implements JoinExecutionPlan, IterationDataPointer {

	private final Parameters parameters;
	private final Source[] sources;

	public JoinMultiSourcePlan(Parameters parameters, Source[] sources) {
		this.parameters = parameters;
		this.sources = sources;
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Inner;
	}

	/**
	 * @return the branches: "director.input." and the job number of each source, the names under
	 *         which the runner hands a job's output on
	 */
	@Override
	public List<String> getBranches() {
		List<String> branches = new ArrayList<String>();
		for (Source source : sources) {
			branches.add("director.input." + ((IterationSource) source).get());
		}
		return branches;
	}

	@Override
	public ExecutionStream getMapStream() {
		return null;
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
