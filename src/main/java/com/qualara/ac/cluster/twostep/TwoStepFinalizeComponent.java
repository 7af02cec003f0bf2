/*
 * Performs, as a standalone pipeline component, the final merge step of one two-step clustering
 * map-reduce job. setInputData reads the shared data model and the reducer output from the input
 * record channels. It merges them through a finalizer chosen by the job name that init parsed.
 * Only for the distribution clustering job does it then build and evaluate the model and export
 * PMML and stat XML containers. init must run first, because setInputData works only from the
 * Initialized state and runs at most once. The exported containers are then served through
 * getContainerChannel.
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.base.TwoStepUtils;
import com.qualara.ac.cluster.twostep.model.ModelBuilder;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepFinalizeComponent implements AnalyticComponent, Progressable,ContainerProducer
{
	private static final Logger log = Logger.getLogger(TwoStepReduceComponent.class);

	/**
	 * Moves from Loaded to Initialized in init, then Running, then Finished or Failed in
	 * setInputData; cancel sets Canceled, which also stops a later setInputData from doing any
	 * work.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	// data members for progress
	private float progress = 0.0f;

	private ComponentContext context;

	// components input paratmers
	private MutableParameters parameters;

	private TwoStepSettings settings;

	private DataModel dataModel;

	// variable list used in twostep computation
	private VarList varList;

	// Map reduce job in current iteration
	private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

	// results merged by the finalizer
	private ACSerializable finResults;

	private ModelBuilder modelBuilder;

	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	@Override
	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("cluster",
				"twostep_finalizer", "finalizer component of twostep engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters)
	{
		this.context = context;
		// Wrapped as MutableParameters so that jobName can be removed before export.
		this.parameters = new MutableParameters(parameters);
		ParamParser parser = ParamParser.getParser(parameters);
		String jobName = parser.getString("jobName");
		// The job name picks the finalizer and decides whether a model is built in setInputData.
		mrJob = MapReduceJob.fromString(jobName);

		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("jobName: " + jobName);
		}
		state = ACConstants.State.Initialized;
	}


	@Override
	public void release()
	{

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
	{

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData)
	{

		// Only the first call after init does any work; setting Running at once makes every later
		// call a no-op.
		if (state == ACConstants.State.Initialized)
		{
			state = ACConstants.State.Running;
			try
			{
				RecordIterator reducerResultsIter = null;
				// Among the remaining channels, the one named finSharedDataChannel carries the
				// data model in its first record. Every other channel is treated as reducer
				// output, and if there are several, the last one iterated wins.
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				while (iter.hasNext())
				{
					RecordChannel recordChannel = iter.next();
					String name = recordChannel.getName();
					RecordIterator recordIter = recordChannel.getRecordIterator();
					if ("finSharedDataChannel".equals(name))
					{
						dataModel = TwoStepUtils.readDataModel(recordIter.next());
						// When no data model could be read, varList stays null and is passed to
						// the finalizer as null.
						if (dataModel != null) {
							varList = VarListHelper.createVarList(dataModel,parameters);
						}

					}
					else
					{
						reducerResultsIter = recordIter;
					}
				}
				// Marks that the input channels have been read.
				progress = 0.1f;
				TwoStepMapReduceFactory factory = new TwoStepMapReduceFactory();
				Finalizer finalizer = factory.createFinalizer(mrJob.toString());
				finalizer.initFinalizer(parameters, varList, null);
				// iterate the results from REDUCER
				finalizer.mergeReducerResults(reducerResultsIter);
				// digest the reducer results
				finResults = finalizer.getFinalizerResult();
				// Other jobs keep only the merged result in finResults and leave outputContainers
				// empty, so the container channel then yields nothing.
				if (mrJob == MapReduceJob.DISTRIBUTION_CLUSTERING)
				{
					// for last job, got back the settings for model build
					SettingParser parser = new SettingParser(varList,parameters);
					settings = parser.parse();
					modelBuilder = new ModelBuilder(settings, varList);
					modelBuilder.consumeMRResults(mrJob, finResults);
					modelBuilder.computeModelEvaluation();
					// jobName is internal to the map-reduce step, so it is dropped before the
					// parameters reach the stat XML exporter.
					removeInternalParameters();
					export();
				}
			}
			catch (ACException e)
			{
				// An ACException is rethrown as is, while any other exception is wrapped with
				// UNKNOWN_ERROR; the state becomes Failed in both cases.
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
				{
					log.error("Error occurred:" + e + "Error message:"
							+ e.getMessage(), e);
				}
				throw e;
			}
			catch (Exception e)
			{
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
				{
					log.error("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			// Reached only when no exception was thrown; on the clustering path export has already
			// set these same values.
			progress = 1.0f;
			state = ACConstants.State.Finished;
		}
	}

	@Override
	public void cancel()
	{
		state = ACConstants.State.Canceled;
	}

	@Override
	public float getProgress()
	{
		return progress;
	}

	@Override
	public ContainerChannel getContainerChannel()
	{
		return new ContainerChannel()
		{
			public ContainerIterator getContainerIterator()
			{
				return new ContainerIterator()
				{
					// Each getContainerIterator call starts a fresh pass over outputContainers.
					// Iteration should begin only after export has added the containers, since an
					// ArrayList iterator fails if the list changes underneath it.
					private Iterator<ReadableContainer> iter = outputContainers.iterator();
					private int contIterCount = 0;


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
						// Progress follows how many containers have been taken. It is 0 before the
						// first, 0.1 after the PMML container, and 1.0 once the stat XML
						// container, the second, has been returned.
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

	private void export()
	{
		// The PMML container is added first and the stat XML container second, which is the order
		// consumers receive them in.
		outputContainers.add(XMLHelper.writePMML2Container(context.getContainerService(), modelBuilder.getPMMLExpoter(context.getApplicationInfo())));
		outputContainers.add(XMLHelper.writeStatXML2Container(context.getContainerService(), modelBuilder.getStatXMLExporter(parameters, dataModel)));
		progress = 1.0f;
		state = ACConstants.State.Finished;
	}

	private void removeInternalParameters()
	{
		parameters.removeParameter("jobName");
	}
}
