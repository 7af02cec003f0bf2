/*
 * Drives an iterative model build over repeated map/reduce rounds and emits the final model as one
 * output container. The framework supplies parameters with init, side containers with
 * setContainers, and the data model with setDataModel. getExecutionPlan parses all of this once,
 * which moves state from Loaded to Initialized, and creates and initializes a ModelBuilder whose
 * mapper input feeds the plan. Each postAnalyze passes the first reducer result to
 * ModelBuilder.postMR. When postMR reports completion, the model is finalized, exported and state
 * becomes Finished, and only then does getContainerChannel return output. The stop flag behind
 * finished() tells the framework to end the iteration.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.base.WorkerExecutionPlan;
import com.qualara.ac.tcm.modeling.model.ModelBuilder;
import com.qualara.ac.tcm.modeling.output.ExporterHelper;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.output.OutputContainerChannel;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Description: director of TCM worker</p>
 */
public class TCMWorkerDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerConsumerDirector,
    ContainerProducerDirector
{
    /*----------------------------------------------------------
     * class fields
     *----------------------------------------------------------*/
    /**
     * logger
     */
    private static final Logger log = Logger.getLogger(TCMWorkerDirector.class);

    /*----------------------------------------------------------
     * instance fields
     *----------------------------------------------------------*/
    /**
     * parameters
     */
    private MutableParameters parameters = null;

    /**
     * the data model which essentials for building model
     */
    private DataModel dataModel = null;

    /**
     * variable list
     */
    private VarList varList = null;

    /**
     * the context
     */
    private DirectorContext context = null;

    /**
     * the state
     */
    private State state = State.Loaded;

    /**
     * iteration count
     */
    private int iterationCount = 0;

    /**
     * the settings
     */
    private Settings setting = new Settings();

    /**
     * The sign used to cancel.
     */
    private CancelInfo cancelInfo = new CancelInfo();

    /**
     * the flag which used when model build finished
     */
    private boolean stop = false;

    /**
     * used to build model
     */
    private ModelBuilder algorithm = null;

    /**
     * contains container parser
     */
    private InputContainerParser inputContainerParser = null;

    /**
     * list of container channel
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();


    /*----------------------------------------------------------
     * methods
     *----------------------------------------------------------*/
    @Override
    public DirectorDescriptor getDescriptor()
    {
        // The descriptor advertises the same supported parameter set that parseParameter later
        // reads.
        return new ACDirectorDescriptor(
            "tcm",
            "worker",
            "director component of TCM worker",
            SupportedParameter.getSupportedParameters()
            );
    }

    @Override
    public ExecutionPlan getExecutionPlan()
    {
        log.trace("+");
        // Parsing runs only in the Loaded state, so repeated plan requests reuse the same setting,
        // varList and algorithm.
        this.parseParameter();
        // The job type from the parsed settings is put into the mutable parameters before the plan
        // is built, so the plan receives it along with the other parameters.
        this.parameters.setParameter(Parameter.makeStringParam("_ISP_jobType_ISS_", setting.getJobType().toString()));
        // This call needs setContainers to have run first, because it reads the container channel
        // from the parser; algorithm was created by parseParameter.
        return new WorkerExecutionPlan(parameters, algorithm.getMapperInput(), varList, inputContainerParser.getContainerChannel(), setting);
    }

    @Override
    public void init(Parameters parameters, DirectorContext context)
    {
        // The parameters are wrapped in MutableParameters so that getExecutionPlan can add the job
        // type parameter.
        this.parameters = new MutableParameters(parameters);
        this.context = context;

        // The wrapped message service is stored in setting, which ParameterParser and ModelBuilder
        // receive.
        setting.setMessageService(new ACMessageService(context.getMessageService(), true));
    }

    /**
     * parse results of reducer
     */
    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults)
    {
        log.trace("+");

        // Reducer results are handled only between parsing and completion; before
        // getExecutionPlan, or once Finished, the method returns null.
        if (state == State.Initialized)
        {
            // In the shown code this counter is used only in the debug progress message.
            iterationCount++;

            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("JobID:" + setting.getJobID() + " MRJobProgress:" + iterationCount + " of " + setting.getMaxNumberOfPredictor());
            }

            RecordIterator reducerResultIterator = null;
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();

            // Only the first result is used; with no results, null is passed to postMR.
            if (it.hasNext())
            {
                DirectorExecutionResults.Result result = it.next();
                log.trace("filePathOfReducResult: " + result);
                reducerResultIterator = result.asRecordChannel().getRecordIterator();
            }
            else
            {
                log.trace("no reducer result in postAnalyze()");
            }

            this.parseReducerResult(reducerResultIterator);

            log.trace("-");

            // The framework receives the same results object back unchanged.
            return previousResults;
        }

        log.trace("state != Initialized");
        return null;
    }

    @Override
    public ContainerChannel getContainerChannel()
    {
        log.trace("+");

        // Output exists only after postMR has signalled completion and export has added the
        // container.
        if (State.Finished == state)
        {
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("-");
            }

            return new OutputContainerChannel("TCM_Worker_OutputContainerChannel", outputContainer);
        }

        return null;
    }

    /**
     * sets the DataModel
     */
    @Override
    public void setDataModel(DataModel dataModel)
    {
        log.trace("+");

        this.dataModel = dataModel;

        // A null model is logged but still stored, and parseParameter later builds varList from
        // whatever is stored here.
        if (dataModel == null)
        {
            if (log.isEnabledFor(Level.ERROR))
            {
                log.error("inputDatamodelObjectIsNull");
            }
        }
    }

    /**
     * whether the model build has finished
     */
    public boolean finished()
    {
        // This becomes true on the round where postMR reports completion, and it stays true
        // afterwards because no later round is processed.
        return stop;
    }

    /* (non-Javadoc)
     * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector#getNumIterationsHint()
     */
    @Override
    public int getNumIterationsHint()
    {
        // The value is read from settings that parseParameter fills, so it reflects the parsed
        // predictor limit only after getExecutionPlan; for example, a maximum of 10 predictors
        // gives a hint of 11.
        return setting.getMaxNumberOfPredictor() + 1;
    }

    /**
     * parse parameter to prepare to build model
     */
    private void parseParameter()
    {
        // The Loaded check makes this a one-time step.
        if (state == State.Loaded)
        {
            // creates and sets variable list
            varList = VarListHelper.createVarList(dataModel, parameters);

            // parse parameters
            ParameterParser parameterParser = new ParameterParser();
            // The input container stream is left open here because export reads it again and
            // closes the parser.
            parameterParser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());

            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("startJobID:" + setting.getJobID());
            }

            // The builder shares setting, varList and cancelInfo with this director, and
            // postAnalyze and export reuse it across every round.
            algorithm = new ModelBuilder(setting, varList, cancelInfo);
            algorithm.init();
            // The shared cancel flag is checked after builder initialization and before the state
            // is marked Initialized.
            Utility.checkCancel(cancelInfo);

            state = State.Initialized;
        }
    }

    /**
     * input the reducer result to algorithm
     * @param reducerResultIterator reducer result
     */
    private void parseReducerResult(RecordIterator reducerResultIterator)
    {
        log.trace("+");

        // postMR consumes one round of reducer output, which may be null, and returns true when
        // the build is complete.
        stop = algorithm.postMR(reducerResultIterator);

        if (stop)
        {
            // Post-processing must finish before export, which writes the builder's model manager.
            algorithm.postModelBuild();
            this.export(algorithm);

            state = State.Finished;

            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("finished jobID:" + setting.getJobID());
            }
        }
    }

    /**
     * Prepare only to write the final model.
     * @param algorithm model builder utility
     */
    private void export(ModelBuilder algorithm)
    {
        log.trace("+");

        // Unlike the task-parallel mapper's container, the final model container uses the
        // configured name without a suffix.
        String containerName = setting.getTCMXMLContainerName();
        MetaData metaData = Utility.createPMMLMetaData();
        WritableContainer writableContainer = context.getContainerService().buildContainer(containerName, metaData);

        writableContainer.open();

        try
        {
            ExporterHelper.exportTCMXMLGraph(writableContainer, metaData, setting, varList, context.getApplicationInfo(), algorithm.getModelManager());

            // When the settings are not in worker mode, the same container also receives the stat
            // XML and the TSDP JSON built from the input container stream.
            if (!setting.isWorker())
            {
                ExporterHelper.exportStatXML(writableContainer, varList, dataModel, parameters, setting);
                ExporterHelper.exportTSDPJson(writableContainer, inputContainerParser.getInputContainerStream());
            }
        }
        finally
        {
            // The parser is closed only here, after its last use, and it is closed even if writing
            // fails.
            inputContainerParser.close();

            IOUtils.close(writableContainer);
        }
        // The container is added only when the export did not throw, so getContainerChannel sees
        // at most one container.
        outputContainer.add(writableContainer.asReadableContainer());
    }

    /**
     * sets containers
     */
    @Override
    public void setContainers(ContainerChannel containerChannel)
    {
        log.trace("+");

        // A fresh parser replaces any earlier one; parseParameter, getExecutionPlan and export all
        // read from it.
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(containerChannel);

        log.trace("-");
    }
}
