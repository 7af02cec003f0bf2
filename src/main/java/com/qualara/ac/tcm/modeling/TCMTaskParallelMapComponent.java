/*
 * Runs one model-building map step as a framework component and publishes the resulting model as a
 * single output container. The state field gates the order: init sets Initialized, setInputData
 * moves it to Running and stores the record data, and the first getContainerChannel call in
 * Running does the build. The build splits the input channels into a job instruction and a data
 * channel, reads the job ID and parameters into the shared Settings, and feeds the data through a
 * ModelBuildingMapper. It then writes the mapper's model into a new container that is appended to
 * outputContainer. setInputContainers must be called before the build, because buildModel reads
 * the parsed input containers and closes them.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.IntArray;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.model.ModelManager;
import com.qualara.ac.tcm.modeling.mr.ModelBuildingMapper;
import com.qualara.ac.tcm.modeling.output.ExporterHelper;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.output.OutputContainerChannel;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Description: implementation of mapper component</p>
 */
public class TCMTaskParallelMapComponent implements AnalyticComponent, Progressable, ContainerProducer, MultiDataPass
{
    /*----------------------------------------------------------
     * class fields
     *----------------------------------------------------------*/
    /**
     * logger
     */
    private static final Logger log = Logger.getLogger(TCMTaskParallelMapComponent.class);


    /*----------------------------------------------------------
     * instance fields
     *----------------------------------------------------------*/
    /**
     * the state of algorithm
     */
    private volatile State state = State.Loaded;

    /**
     * processing progress
     */
    private float progress = 0.0f;

    /**
     * The sign used to cancel.
     */
    private CancelInfo cancelInfo = new CancelInfo();

    /**
     * component context
     */
    private ComponentContext context = null;

    /**
     * parameters
     */
    private Parameters parameters;

    /**
     * the data model which essentials for building model
     */
    private DataModel dataModel = null;

    /**
     * contains container parser
     */
    private InputContainerParser inputContainerParser = null;

    /**
     * input traversable data
     */
    private TraversableBuilder<RecordChannel> inputData = null;

    /**
     * variable list
     */
    private VarList varList = null;

    /**
     * The settings
     */
    private Settings setting = new Settings();

    /**
     * list of container channel
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();


    /*----------------------------------------------------------
     * methods
     *----------------------------------------------------------*/
    /**
     * stop the algorithm
     */
    public void cancel()
    {
        // Once state is Canceled, later getContainerChannel calls match neither the Running nor
        // the Finished branch, so they return null.
        cancelInfo.setCancel();
        // The state field is volatile, so a cancel from another thread is seen by the state check
        // that follows a running build.
        state = State.Canceled;
    }

    /**
     * the output is container channel
     */
    @Override
    public ContainerChannel getContainerChannel()
    {
        // The model is built lazily on the first call while Running, which requires that
        // setInputData was accepted after init. The state then becomes Finished unless cancel was
        // called meanwhile, so later calls skip the build and reuse the same output list.
        if (state == State.Running)
        {
            // Custom record channels are removed before parsing, so buildModel only receives the
            // instruction channel and the data channels.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            this.buildModel(iter);
            // buildModel reports 0.05 once the channels are parsed, and progress jumps to 1 only
            // after the export completes.
            progress = 1f;

            // This is checked again because cancel may have run during the build; a canceled run
            // then stays Canceled and falls through to return null.
            if (state == State.Running)
            {
                // Later calls skip the build and return a channel over the same list, which holds
                // the one container added by export.
                state = State.Finished;
            }
        }
        if (state == State.Finished)
        {
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("-");
            }

            // Each call wraps outputContainer in a new channel object, but no new container is
            // built.
            return new OutputContainerChannel("TCM_TaskParallel_Mapper_OutputContainerChannel", outputContainer);
        }

        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("- empty");
        }
        // Null is returned before setInputData, after a cancel, or when init was never called; if
        // buildModel throws, state stays Running and the next call tries the build again.
        return null;
    }

    @Override
    public float getProgress()
    {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        // The descriptor advertises the same supported parameter set that ParameterParser reads in
        // buildModel.
        return new ACComponentDescriptor(
            "tcm",
            "task_parallel_mapper",
            "task parallel mapper component",
            SupportedParameter.getSupportedParameters()
            );
    }

    /**
     * Init the algorithm.
     * @param context component context
     * @param parameters parameters
     */
    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        this.context = context;
        this.parameters = parameters;

        // The context's message service is wrapped and stored in setting, which carries it into
        // the parser and the mapper.
        setting.setMessageService(new ACMessageService(context.getMessageService() , true));

        // Only the Initialized state lets setInputData start a run.
        state = State.Initialized;
    }

    @Override
    public void setInputContainers(
        TraversableBuilder<ContainerChannel> inputContainers)
    {
        log.trace("+");

        // A fresh parser replaces any earlier one; buildModel reads its input container stream
        // once and then closes it.
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(inputContainers);

        log.trace("-");
    }

    /**
     * used to set input data
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        log.trace("+");

        // Input is accepted once, and only after init; calls before init or after the first
        // accepted call are ignored, so inputData keeps its first value.
        if (state == State.Initialized)
        {
            state = State.Running;

            this.inputData = inputData;
        }
    }

    @Override
    public void release()
    {
    }

    /**
     * call the corresponding method of algorithm
     * @param iter traversable data
     */
    private void buildModel(Traversable<RecordChannel> iter)
    {
        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("+");
        }

        // This stays null unless a channel is named mapInstructions, and the next call at the job
        // ID read needs it to be set.
        RecordIterator mapperInstruction = null;
        RecordChannel dataRecord = null;

        // parse channels
        while (iter.hasNext())
        {
            RecordChannel ch = iter.next();
            String name = ch.getName();

            log.trace("currentChannelName: " + name);

            if (name.equals("mapInstructions"))
            {
                mapperInstruction = ch.getRecordIterator();
            }
            else
            {
                // Every channel not named mapInstructions is treated as data, so with channels
                // [mapInstructions, A, B] the last one, B, supplies dataRecord, dataModel and
                // varList.
                dataRecord = ch;
                dataModel = ch.getDataModel();
                varList = VarListHelper.createVarList(dataModel, parameters);
            }
        }

        // This marks that the channel parsing is done, before parameter parsing and mapping start.
        progress = 0.05f;

        // The mapper is built from setting and varList before the job ID, the task-parallel flag
        // and the parsed parameters are stored in setting below.
        ModelBuildingMapper mapper = new ModelBuildingMapper(setting, varList, null);

        try
        {
            // Only the first instruction record is read; it is deserialized as an IntArray, and
            // its element 0 is the job ID.
            int jobId = ACSerializationUtils.readObject(IntArray.class, mapperInstruction.next()).get(0);
            setting.setJobID(jobId);
            setting.setTaskParallelMapper(true);

            // parse parameters
            ParameterParser parser = new ParameterParser();
            // Parameters are parsed against the varList of the last data channel, together with
            // the side containers given to setInputContainers.
            parser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());
        }
        finally
        {
            // The parser is closed in finally, so its stream is released even when reading the
            // instruction or parsing fails, and before any data is processed.
            inputContainerParser.close();
        }

        // If no data channel was present, dataRecord is still null here.
        mapper.processData(dataRecord);

        // The model built by the mapper is written out; export is the only place that adds to
        // outputContainer.
        this.export(mapper.getModelManager());

        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("-");
        }
    }

    /**
     * Prepare only to write the mapper file.
     * @param modelManager model manager
     */
    private void export(ModelManager modelManager)
    {
        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("+");
        }

        // The suffix keeps this container apart from the final model container; for example, a
        // configured name "model" gives "model-task-parallel".
        String containerName = setting.getTCMXMLContainerName() + "-task-parallel";
        MetaData metaData = Utility.createPMMLMetaData();
        // The container comes from the framework's container service and carries PMML metadata
        // from Utility.
        WritableContainer writableContainer = context.getContainerService().buildContainer(containerName, metaData);

        // The container must be opened before the exporter writes the graph into it.
        writableContainer.open();

        try
        {
            ExporterHelper.exportTCMXMLGraph(writableContainer, metaData, setting, varList, context.getApplicationInfo(), modelManager);
        }
        finally
        {
            // The container is closed in finally even when export fails; on failure the add below
            // is skipped and the exception propagates.
            IOUtils.close(writableContainer);
        }

        // add to output container channel
        outputContainer.add(writableContainer.asReadableContainer());

        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("-");
        }
    }
}
