package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

/**
 * Execution plan of the time range job over the regular data: the STEMDP mapper and reducer, told
 * their job by the parameter jobName. The other jobs of the mapper and reducer (input ranges,
 * regular data) use the same plan with their own job.
 */
public class RangeTimeFieldPlan implements DataParallelPlan, JobDimension, JobAware {

	protected final StemdpParamParser parser;
	protected final Parameters parameters;
	protected Properties properties;

	public RangeTimeFieldPlan(StemdpParamParser parser, Parameters pars) {
		this(parser, pars, MapReduceJob.COMPUTE_TIME_FIELD_RANGE);
	}

	protected RangeTimeFieldPlan(StemdpParamParser parser, Parameters pars, MapReduceJob job) {
		this.parser = parser;
		MutableParameters withJob = new MutableParameters(pars);
		withJob.setParameter(Parameter.makeStringParam("jobName", job.name()));
		this.parameters = withJob;
	}

	private ExecutionStream stream(String kind, final String component) {
		String name = parser.getRegularDataStreamName();
		return new ExecutionStream(name == null || name.equals("") ? kind : name, new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						this.id = "0";
						this.componentId = component;
						this.moduleId = "stemdp";
						this.parameters = RangeTimeFieldPlan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("MAP", "stemdp_mapper");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("REDUCE", "stemdp_reducer");
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	/**
	 * One reducer: a range merges everything, and the regular data of a location must meet in
	 * one place.
	 */
	@Override
	public Integer getNumReducersHint() {
		return 1;
	}

	@Override
	public void setProperties(Properties props) {
		this.properties = props;
	}
}
