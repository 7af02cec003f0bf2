/*
 * Runs two-step clustering as an iterative map-reduce. Each iteration asks getExecutionPlan for a
 * plan for the current job, then postAnalyze merges that job's reducer output into the model
 * builder and advances to the next job. With adaptive feature selection on, the jobs are feature
 * selection and then distribution clustering; otherwise distribution clustering runs alone. After
 * the last job, the model is evaluated and PMML and stat XML containers are exported for
 * getContainerChannel. init reads dataModel and inputContainer, so setDataModel and setContainers
 * take effect only if called before it.
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.base.TwoStepPlan;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.model.ModelBuilder;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepIterativeExecutionDirector implements
		IterativeExecutionDirector, DataModelConsumer,
		ContainerProducerDirector, ContainerConsumerDirector
{

	private static final Logger log = Logger
			.getLogger(TwoStepIterativeExecutionDirector.class);

	/**
	 * Records the start and end of each map-reduce job; finished() dumps it once the jobs are
	 * done.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
	/**
	 * Returned as the iteration hint. It starts at 2 for feature selection plus clustering and
	 * drops to 1 in init when adaptive feature selection is off.
	 */
	private int totalMRjobs = 2;

	private ACConstants.State state = ACConstants.State.Loaded;

	private DirectorContext context;

	// components input paratmers
	private MutableParameters parameters;

	private TwoStepSettings settings;

	private DataModel dataModel;

	// variable list used in twostep computation
	private VarList varList;

	/**
	 * Becomes true only after the distribution clustering results have been digested; finished()
	 * reports it.
	 */
	private boolean mrDone = false;

	// Map reduce job in current iteration
	private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

	// helper for intermediate plans creation and results digesting
	private TwoStepMapReduceFactory factory = new TwoStepMapReduceFactory();

	private ModelBuilder modelBuilder;

	// only the last container delivered by setContainers is kept
	private ReadableContainer inputContainer = null;

	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	private ACMessageService msgService;

	@Override
	public DirectorDescriptor getDescriptor()
	{

		return new ACDirectorDescriptor("cluster",
				"twostep", "iterative director component of twostep engine", SupportedParameters
						.getSupportedParameters());
	}

	@Override
	public void init(Parameters params, DirectorContext directorContext)
	{
		parameters = new MutableParameters(params);
		context = directorContext;
		msgService = new ACMessageService(context.getMessageService(), true);
		try
		{
			varList = VarListHelper.createVarList(dataModel,parameters);
			SettingParser parser = new SettingParser(varList,parameters,msgService);
			settings = parser.parse();
			modelBuilder = new ModelBuilder(settings, varList);
			// Feature filtering needs an entry with the stat XML mime type in the input container.
			// If the container is absent or lacks such an entry, filtering is switched off with a
			// warning instead of failing init.
			if (settings.isFeatureFiltering())
			{
				if (inputContainer == null) {
					// warn instead of failing when the stat XML is missing
					settings.setFeatureFiltering(false);
					msgService.sendWarningMessage(Messages.CE_STATXML_IS_MISSING);
				} else {
					ContainerReadEntry entry = null;
					inputContainer.open();
					try
					{
						entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType());
						if (entry != null) 
						{
							modelBuilder.featureFiltering(inputContainer);
						}
						else {
							// warn instead of failing when the stat XML is missing
							settings.setFeatureFiltering(false);
							msgService.sendWarningMessage(Messages.CE_STATXML_IS_MISSING);
						}
					}
					finally
					{
						// Closed and cleared in finally, even if featureFiltering throws; the
						// container is not used after init.
						IOUtils.close(new Closeable[]{inputContainer});
						inputContainer = null;
					}
				}
			}
			// Without adaptive feature selection the first and only job is distribution
			// clustering, e.g. one iteration in total.
			if (!settings.isAdaptiveFeatureSelection())
			{
				mrJob = MapReduceJob.DISTRIBUTION_CLUSTERING;
				totalMRjobs = 1;
			}
			else
			{
				mrJob = MapReduceJob.FEATURE_SELECTION;
			}
			// Exceeding 5000 parameters, e.g. 6000, only sends a warning carrying the count;
			// initialization still continues.
			if (settings.getParameterNum() > 5000)
			{
				msgService.sendWarningMessage(ACMessages.ALG_REACH_PARAMETERS_THRESHOLD, settings.getParameterNum());
			}
			state = ACConstants.State.Initialized;
		}
		catch (ACException e)
		{
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR))
			{
				log.error("Error occured while initializing: " + e);
			}
			throw e;
		}
		catch (Exception e)
		{
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR))
			{
				log.error("Unknown error occured while initializing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void setDataModel(DataModel model)
	{
		dataModel = model;
	}

	@Override
	public ContainerChannel getContainerChannel()
	{
		return new ContainerChannel()
		{
			// The iterator is created together with the channel and shared by all its
			// getContainerIterator calls. The channel must therefore be requested after export has
			// filled outputContainers, and each container is delivered at most once per channel.
			private Iterator<ReadableContainer> iter = outputContainers.iterator();
			private int contIterCount = 0;

			@Override
			public ContainerIterator getContainerIterator()
			{
				return new ContainerIterator()
				{

					public boolean hasNext()
					{
						return iter.hasNext();
					}

					public ReadableContainer next()
					{
						contIterCount ++;
						return iter.next();
					}

					public float getProgress()
					{
						// Same mapping as the count of containers taken: 0, then 0.1 after the
						// first, then 1.0 from the second on.
						switch (contIterCount)
						{
						case 0:
							return 0;
						case 1:
							return 0.1f;
						default:
							return 1.0f;
						}
					}
				};
			}

			public String getName()
			{
				return "TwoStepOutputContainerChannel";
			}
		};
	}

	/*
	 * create a execution plan for current iteration job
	 */
	@Override
	public ExecutionPlan getExecutionPlan()
	{
		ExecutionPlan result = null;
		// mrJob is UNKNOWN once clustering has been digested, so a null plan is returned after the
		// last iteration.
		if (mrJob != MapReduceJob.UNKNOWN)
		{
			// prepare the job states for the current iteration
			Tuple2<ACSerializable, ACSerializable> states = modelBuilder
					.prepareMRJobs(mrJob, parameters);
			result = factory.createExecutionPlan(mrJob.toString(), parameters, states.first, states.second);
				// The distribution clustering plan is cast to TwoStepPlan to receive the parsed
				// settings; this relies on the factory returning that type for this job.
				if (mrJob == MapReduceJob.FEATURE_SELECTION)
				{
					acLog.startMRJob("FEATURE_SELECTION");
				}
				if (mrJob == MapReduceJob.DISTRIBUTION_CLUSTERING)
				{
					((TwoStepPlan)result).setSettings(settings);
					acLog.startMRJob("DISTRIBUTION_CLUSTERING");
				}
		}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("Current mrJob: " + mrJob);
		}
		return result;
	}

	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults results)
	{
		try
		{
			// After export the state is Finished, so any later postAnalyze call returns null
			// without digesting anything.
			if (state != ACConstants.State.Initialized)
			{
				return null;
			}
			RecordIterator reducerResultIterator = null;
			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			// Only the first result is read as the reducer output; an empty result set fails with
			// RECORD_CHANNEL_ERROR.
			if (it.hasNext())
			{
				DirectorExecutionResults.Result result = it.next();
				reducerResultIterator = result.asRecordChannel().getRecordIterator();
			}
			else
			{
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
				{
					log.error("no reducer result in postAnalyze()");
				}
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			digestResults(reducerResultIterator, mrJob);
			return results;
		}
		catch (ACException e)
		{
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR))
			{
				log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		}
		catch (Exception e)
		{
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR))
			{
				log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void digestResults(RecordIterator iter, MapReduceJob job)
	{
		// Ends the computation timing before the merge, which is then logged as controller work up
		// to endOfContoller.
		acLog.endOfMRComputation();
		Finalizer finalizer = factory.createFinalizer(job.toString(), msgService);
		
		finalizer.initFinalizer(parameters,varList,null);
		// iterate the results from REDUCER
		finalizer.mergeReducerResults(iter);
		// digest the reducer results
		modelBuilder.consumeMRResults(job, finalizer.getFinalizerResult());
		// Advances the job sequence. FEATURE_SELECTION goes to DISTRIBUTION_CLUSTERING.
		// DISTRIBUTION_CLUSTERING goes to UNKNOWN and sets mrDone. With adaptive selection,
		// iteration 1 digests feature selection and iteration 2 finishes.
		switch (job)
		{
		case FEATURE_SELECTION:
			mrJob = MapReduceJob.DISTRIBUTION_CLUSTERING;
			break;
		case DISTRIBUTION_CLUSTERING:
			mrJob = MapReduceJob.UNKNOWN;
			mrDone = true;
			break;
		default:
			break;
		}
		// Evaluation and export happen once, in the same call that digested the clustering
		// results.
		if (mrDone)
		{
			modelBuilder.computeModelEvaluation();
			removeInternalParameters();
			export();
		}
		acLog.endOfContoller();
	}

	@Override
	public int getNumIterationsHint()
	{
		return totalMRjobs;
	}

	@Override
	public boolean finished()
	{
		// The log is dumped on every finished() call made after completion.
		if (mrDone)
		{
			acLog.dumpLogInfo();
		}
		return mrDone;
	}

	private void export()
	{
		outputContainers.add(XMLHelper.writePMML2Container(context.getContainerService(), modelBuilder.getPMMLExpoter(context.getApplicationInfo())));
		outputContainers.add(XMLHelper.writeStatXML2Container(context.getContainerService(), modelBuilder.getStatXMLExporter(parameters, dataModel)));
		state = ACConstants.State.Finished;
	}

	private void removeInternalParameters()
	{
		parameters.removeParameter("jobName");
	}

	@Override
	public void setContainers(ContainerChannel containerChannel)
	{
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("CE setContainers() Enter");
		}
		if (containerChannel != null)
		{
			ContainerIterator containerIter = containerChannel.getContainerIterator();
			// Only the last container in the channel is kept for init to use.
			while (containerIter.hasNext())
			{
				inputContainer = containerIter.next();
			}
		}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("CE setContainers() Exit");
		}

	}
}
