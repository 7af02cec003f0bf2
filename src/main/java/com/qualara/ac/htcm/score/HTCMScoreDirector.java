/*
 * Runs one HTCM score task as a small state machine: Loaded, then Initialized once settings and
 * parameters are parsed, then Running once the plan is handed out, then Finished after the last
 * plan reports back. The framework supplies parameters, the data model and the input containers
 * first. setContainers must run before getExecutionPlan, because building settings and plans reads
 * the parsed container. getExecutionPlan wraps one plan per segment in a parallel plan.
 * postAnalyze counts the reports down and gathers the data results, whose record channels
 * getRecordChannels then exposes.
 */
package com.qualara.ac.htcm.score;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.htcm.score.mr.InputContainerParser;
import com.qualara.ac.htcm.score.mr.TCMScoreExecPlanBuilder;
import com.qualara.ac.htcm.score.setting.ParameterParser;
import com.qualara.ac.htcm.score.setting.Setting;
import com.qualara.ac.htcm.score.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Director of the HTCM score task; runs one score plan per segment in parallel
 * and collects their record channels.
 */
public class HTCMScoreDirector implements IterativeExecutionDirector,
		DataModelConsumer, ContainerConsumerDirector, RecordProducer
{
	private static final Logger log = Logger.getLogger(HTCMScoreDirector.class);
	private boolean mrDone = false;
	private Parameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private DirectorContext context = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	private Setting settings = null;
	private InputContainerParser inputContainerParser = null;

	/**
	 * Set to the plan count when plans are built, then counted down by postAnalyze to -1, so N
	 * plans reach Finished on the (N+1)th call.
	 */
	private int numberOfPlan = -1;

	/**
	 * Both lists grow only in postAnalyze: each DATA result adds its record channel here and
	 * itself to resultList, which becomes the final result set.
	 */
	private List<RecordChannel> recordChannelList = new ArrayList<RecordChannel>();
	private List<Result> resultList = new ArrayList<Result>();

	@Override
	public DirectorDescriptor getDescriptor()
	{
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}
		return new ACDirectorDescriptor("htcm", "score",
				"HTCM Score engine",
				SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		this.parameters = parameters;
		this.context = context;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("getExecutionPlan+");
		}
		// Settings are needed first because the plan builder reads targets, dimension fields and
		// segment flags from them.
		createSetting();
		ExecutionPlan plan = createTCMExecutionPlan();
		this.state = State.Running;
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("getExecutionPlan-");
		}
		return plan;
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults)
	{
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("+");
		}
		if(this.state == State.Running)
		{
			if(log.isEnabledFor(Level.DEBUG))
			{
				log.debug("numberOfWorkerPlan:" + this.numberOfPlan);
			}
			// With 3 plans, calls one to three leave 2, 1 and 0 and collect data results; the
			// fourth leaves -1, switches to Finished and returns everything collected, without
			// adding that call's own results. With 0 plans, the first call already returns an
			// empty result set.
			this.numberOfPlan = this.numberOfPlan - 1;
			// finished() reports true from the first counted call onward, not only once the state
			// is Finished.
			this.mrDone = true;
			if(this.numberOfPlan == -1)
			{
				this.state = State.Finished;
				previousResults = new DirectorExecutionResults(resultList);
			}
			else
			{
				for(Result result : previousResults)
				{
					if(result.getType() == Result.ResultType.DATA)
					{
						RecordChannel rc = result.asRecordChannel();
						recordChannelList.add(rc);
						resultList.add(result);
					}
				}
			}
			return previousResults;
		}
		// Any state other than Running yields null.
		if (log.isEnabledFor(Level.INFO))
		{
			log.info("state != Initialized");
		}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("-");
		}
		return null;
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		// A fresh parser per call, so a later call replaces anything parsed before.
		inputContainerParser = new InputContainerParser();
		inputContainerParser.parse(containerChannel);
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public boolean finished() {
		// Reflects mrDone, which the first postAnalyze in the Running state sets.
		return mrDone;
	}

	@Override
	public int getNumIterationsHint() {
		// One iteration is hinted, since all segment plans run inside a single parallel plan.
		return 1;
	}

	private void parseParameter() {
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("+");
		}
		// The Loaded check together with the switch to Initialized makes the parsing run at most
		// once.
		if (this.state == State.Loaded)
		{
			this.varList = VarListHelper.createVarList(this.dataModel, this.parameters);
			// settings is already non-null here, because createSetting assigns it before calling
			// this method.
			ParameterParser.parse(this.settings, this.parameters);
			this.state = State.Initialized;
		}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("-");
		}
	}

	private ExecutionPlan createTCMExecutionPlan() {
		TCMScoreExecPlanBuilder scorePlanBuilder = new TCMScoreExecPlanBuilder(this.settings, this.parameters, this.inputContainerParser);
		List<ExecutionPlan> plan = scorePlanBuilder.getPlans();
		this.numberOfPlan = plan.size();
		if(log.isEnabledFor(Level.DEBUG))
		{
			log.debug("numberOfWorkerPlan: " + this.numberOfPlan);
		}
		return new ParallelExecutionPlan(plan);
	}

	private void createSetting()
	{
		// Built only once; later calls reuse the first Setting and do not parse parameters again.
		if(this.settings == null)
		{
			this.settings = new Setting();
			// Dimension fields come from the TSDP output, while the aggregate and segment flags
			// per dimension come from the StatXML parser; both getters stay null unless parse saw
			// a PMML container.
			this.settings.setDimFieldList(inputContainerParser.getTsdpOutput().getDimFields());
			this.settings.setToAggregate(inputContainerParser.getStatXMLPaser().getToAggregate());
			this.settings.setToSegment(inputContainerParser.getStatXMLPaser().getToSegment());
			parseParameter();
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// Reflects whatever postAnalyze has collected at the time of the call.
		return AFUtils.toTraversable(recordChannelList.iterator());
	}

}
