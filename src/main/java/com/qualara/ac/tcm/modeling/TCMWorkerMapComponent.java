/*
 * Runs the map side of one worker round as a framework component and hands its result on as a
 * single custom record channel. init sets Initialized, setInputData moves the state to Running and
 * stores the data, and the first getRecordChannels call in Running runs the build. The build
 * treats the channel named mapSharedDataChannel as shared data and every other channel as data,
 * parsing parameters for each data channel. It then calls ModelBuilder.runMapper to produce
 * mapResult. setInputContainers must come before the build, because parsing reads the input
 * container stream and the build closes it afterwards.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.modeling.model.ModelBuilder;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class which used to concrete the mapper component of TCM worker. It implements the
 * {@link com.qualara.analyticframework.componentapi.AnalyticComponent AnalyticComponent}
 * interface defined in the engine framework.
 */
public class TCMWorkerMapComponent implements AnalyticComponent, Progressable, RecordProducer
{
    /*----------------------------------------------------------
     * class fields
     *----------------------------------------------------------*/
    /**
     * logger
     */
    private static final Logger log = Logger.getLogger(TCMWorkerMapComponent.class);


    /*----------------------------------------------------------
     * instance fields
     *----------------------------------------------------------*/
    /**
     * the state of algorithm
     */
    private State state = State.Loaded;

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
     * the result of mapper
     */
    private Map<String, ACSerializable> mapResult = null;


    /*------------------------------------------------------------
     * methods
     *------------------------------------------------------------*/
    /**
     * stop the algorithm
     */
    public void cancel()
    {
        // The cancel flag is the same object handed to the ModelBuilder created in buildModel.
        cancelInfo.setCancel();
        state = State.Canceled;
    }

    /* (non-Javadoc)
     * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#getRecordChannels()
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // The build runs only in Running; state then becomes Finished, so later calls return a
        // channel over the stored mapResult without rebuilding.
        if (state == State.Running)
        {
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            this.buildModel(iter);
            progress = 1f;

            state = State.Finished;
        }

        // single custom channel carrying the mapper result
        return new Traversable<com.qualara.analyticframework.api.pull.RecordChannel>()
        {
            // The flag belongs to each returned traversable, so every getRecordChannels call
            // yields exactly one channel.
            boolean hasNext = true;

            @Override
            public boolean hasNext()
            {
                return hasNext;
            }

            @Override
            public RecordChannel next()
            {
                log.trace("+");
                // After the single next call, hasNext reports false; the channel wraps mapResult
                // as it is then, which is null if no build has run.
                hasNext = false;

                return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", mapResult);
            }
        };
    }

    @Override
    public float getProgress()
    {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        // The descriptor advertises the same supported parameter set that ParameterParser reads
        // during the build.
        return new ACComponentDescriptor(
            "tcm",
            "worker_mapper",
            "mapper component of TCM worker",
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

        // Only the Initialized state lets setInputData start a run.
        state = State.Initialized;
    }

    @Override
    public void release()
    {
    }

    @Override
    public void setInputContainers(
        TraversableBuilder<ContainerChannel> inputContainers)
    {
        log.trace("+");

        // A fresh parser replaces any earlier one; buildModel reads its stream for each data
        // channel and then closes it.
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

        // Input is accepted once, and only after init; later calls are ignored, so inputData keeps
        // its first value.
        if (state == State.Initialized)
        {
            state = State.Running;

            this.inputData = inputData;
        }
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

        // This stays null if no channel is named mapSharedDataChannel, and it is passed to
        // runMapper as is.
        RecordIterator mapperSharedData = null;
        RecordChannel dataRecord = null;

        // parse channels
        try
        {
        while (iter.hasNext())
        {
            RecordChannel ch = iter.next();
            String name = ch.getName();

            log.trace("currentChannelName: " + name);

            if (name.equals("mapSharedDataChannel"))
            {
                mapperSharedData = ch.getRecordIterator();
            }
            else
            {
                // With several data channels the last one wins: for channels [A,
                // mapSharedDataChannel, B], dataRecord, dataModel and varList all come from B.
                dataRecord = ch;
                dataModel = ch.getDataModel();
                varList = VarListHelper.createVarList(dataModel, parameters);

                // parse parameters
                ParameterParser parser = new ParameterParser();
                // Parameters are parsed into the same setting for every data channel, so the last
                // channel's parse is the one left in effect.
                parser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());
            }
        }
        }
        finally
        {
            // The parser is closed even if channel parsing throws, and it is closed before the
            // mapper runs.
            inputContainerParser.close();
        }

        // This marks that the channels are parsed, before the mapper runs.
        progress = 0.05f;

        // The builder receives this component's cancelInfo, so a cancel call reaches the running
        // mapper through the shared flag.
        ModelBuilder mapperAlgorithm = new ModelBuilder(setting, varList, cancelInfo);

        // runMapper receives the shared data and the last data channel, and its map becomes the
        // payload of mapResultsChannel.
        mapResult = mapperAlgorithm.runMapper(mapperSharedData, dataRecord);

        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("-");
        }
    }

}
