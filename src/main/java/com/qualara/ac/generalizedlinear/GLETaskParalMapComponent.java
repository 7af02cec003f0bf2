/*
 * Runs one map task of the generalized linear engine on one data partition and exposes its result
 * as a single output channel. setInputData sorts the incoming channels by name. The shared-data
 * channel supplies a byte stream taken from the opaque field of its first record. The instructions
 * channel supplies a list of distribution/link combinations. Any other channel becomes the data
 * channel, along with its data model and variable list. Once every channel has been read,
 * runMapper parses the settings, reorders the categorical encoders, picks a result type from the
 * job type and feeds it the data channel; getRecordChannels then hands back one channel wrapping
 * the stored result map.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.generalizedlinear.base.GLEConstants;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.interactiondetection.twowaytestpairseachstrategy.BuildModelAndWaldMRResult;
import com.qualara.ac.generalizedlinear.interactiondetection.twowaytestpairseachstrategy.TestAllCandidateMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncList;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectMRResult;
import com.qualara.ac.generalizedlinear.modelselection.sample.PreSampleMRResult;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VariableSelectionMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * mapper component of generalized linear engine
 */
public class GLETaskParalMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass
{
    private static final Logger log = Logger.getLogger(GLETaskParalMapComponent.class);

    /**
     * Results keyed by string: runMapper stores its single computed result under key "1", and
     * getRecordChannels serializes this map into the output channel. It stays null until runMapper
     * gets past its shared-data check.
     */
    private Map<String, ACSerializable> mapperResult = null;

    private float progress = 0;

    /**
     * Life-cycle marker: init and each channel read set Initialized, runMapper runs under Running,
     * and the run ends as Finished, or as Failed on an ACException.
     */
    private ACConstants.State state = ACConstants.State.Loaded;

    private Parameters parameters = null;

    /**
     * Read from the "mapInstructions" channel and passed to the job types that work per
     * distribution/link combination.
     */
    private DistLinkFuncList distLinkFuncList = null;

    private DataModel dataModel = null;

    private VarList varList = null;

    GLESettings settings = null;

    /**
     * The data channel whose records the map result processes; it is set to the last channel whose
     * name matches neither the shared-data name nor the instructions name.
     */
    RecordChannel recordChannel = null;

    /**
     * Stream over the shared-data bytes, passed to the result types that read shared state; while
     * it is null, runMapper skips all work.
     */
    private DataInput dataInput = null;

    @Override
    public void cancel()
    {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        if(log.isEnabledFor(Level.DEBUG))
            log.debug("Enter getRecordChannels");

        // Yields exactly one channel: the first call to next clears hasNext, so the traversal ends
        // after it.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;
            @Override
            public boolean hasNext()
            {

                return hasNext;
            }

            @Override
            public RecordChannel next()
            {
                hasNext = false;

                // Built only when the traversal is walked, so it carries whatever mapperResult
                // holds at that moment, as set by runMapper during setInputData.
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks(GLEConstants.MAPPER_OUTPUT_RECORDCHANNEL_NAME, mapperResult);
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
        return new ACComponentDescriptor(GLEConstants.MODULE_ID, GLEConstants.TASKPARAL_MAPPER_COMPONENT_ID,
                GLEConstants.MAPPER_COMPONENT_DESCRIPTION, GLESupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        if(log.isEnabledFor(Level.DEBUG))
            log.debug("Enter init");

        this.state = ACConstants.State.Initialized;
        // Kept as a new Parameters object built from the given one; SettingParser and
        // VarListHelper read it later.
        this.parameters =  new Parameters(parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        if(log.isEnabledFor(Level.DEBUG))
            log.debug("setInputData");

        try{
            // Custom record channels are filtered out first, so only ordinary input channels reach
            // the name dispatch below.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while(iter.hasNext())
            {
                RecordChannel recordChannel = iter.next();
                String name = recordChannel.getName();
                if( log.isDebugEnabled() )
                    if(log.isEnabledFor(Level.DEBUG))
                        log.debug("Current channel name: "+name);

                if( name.equals(GLEConstants.MAPPER_SHAREDDATE_NAME) )
                {
                    // Only the first record is read, and its field 0 must hold an opaque byte
                    // buffer; any other field type leaves dataInput null.
                    RecordIterator it = recordChannel.getRecordIterator();
                    Record inRec = it.next();
                    DataVal val = inRec.getField(0);

                    if( DataVal.DataType.OPAQUE == val.getDataType())
                    {
                        ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
                        if( log.isDebugEnabled() )
                            if(log.isEnabledFor(Level.DEBUG))
                                log.debug("Buffer size of input varList in reducer: "+byteBuff.array().length);

                        // The whole backing array is wrapped, so the stream covers the full array
                        // whatever the buffer's position or limit.
                        ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                        dataInput = new DataInputStream(inStream);
                    }
                }
                else if( name.equals("mapInstructions") )
                {
                    distLinkFuncList = ComponentUtils.readObject(DistLinkFuncList.class, recordChannel);
                }
                else
                {
                    // The variable list is derived from this channel's data model and from the
                    // parameters saved by init, so init has to be called before setInputData.
                    dataModel = recordChannel.getDataModel();
                    varList = VarListHelper.createVarList(dataModel, parameters);
                    this.recordChannel = recordChannel;
                }

                // With no channels at all, state still reads Initialized from init, so the check
                // below passes and runMapper returns at once because dataInput is null.
                state = ACConstants.State.Initialized;
            }

            if( state == ACConstants.State.Initialized )
            {
                this.state = ACConstants.State.Running;
                this.runMapper();
                state = ACConstants.State.Finished;
            }
        }
        catch(ACException e)
        {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occurred:"+e);

            // The failure is logged and rethrown unchanged; any other exception is wrapped in an
            // ACException with the unknown-error message.
            throw e;
        }
        catch(Exception e)
        {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void release()
    {

    }

    private void runMapper()
    {
        // Without shared data there is nothing to compute, and mapperResult stays null.
        if(dataInput == null)
            return;

        SettingParser parser = new SettingParser(varList, parameters, dataModel);
        settings = parser.parse();

        GLEDataModelHelper dataModelHelper = new GLEDataModelHelper(settings);
        // Encoders are reordered before the result object is built, so the category order seen
        // during processing follows the configured sort order and reference level.
        dataModelHelper.adjustEncodersForVarList(varList);

        mapperResult = new HashMap<String,ACSerializable>();
        ModelSelectMRResult result = createMapResult();
        result.processRecordChannel(recordChannel);

        mapperResult.put("1", result);
    }

    private ModelSelectMRResult createMapResult()
    {
        ModelSelectMRResult result = null;
        // Maps each job type to the class that does the map-side work, and several job types share
        // a class; for example, MODELSELECTION_WALD and VARIABLE_SELECTION both give
        // VariableSelectionMRResult. The preparation and pre-sample results take no shared-data
        // stream, while the other result types receive it.
        MapReduceJob jobType = settings.getJobType();
        switch(jobType)
        {
        case MODELSELECTION_PREPARATION:
        {
            result = new ModelSelectPreMRResult(settings, varList);
        }
        break;
        case MODELSELECTION_PRESAMPLE:
        {
            result = new PreSampleMRResult(settings, varList);
        }
        break;
        case MODELSELECTION_INITBUILD:
        case MODELSELECTION_LOOPBUILD:
        case MODELSELECTION_ASE:
        {
            result = new DistLinkFuncMRResult(settings, distLinkFuncList, varList, dataInput);
        }
        break;
        case MODELSELECTION_MODELPREPARE:
        case TWOWAY_MODELPREPARE:
        case VARIABLE_SELECTION_SCORE_PRE:
        {
            result = new ModelSelectPreMRResult(settings, varList);
        }
        break;
        case MODELSELECTION_WALD:
        case MODELSELECTION_VARIABLE_SELECTION:
        case MODELSELECTION_SCORE:
        {
            result = new VariableSelectionMRResult(settings, varList, dataInput);
        }
        break;
        case TWOWAY_BUILDANDWALD:
        {
            // This case needs the instructions channel to have been read. Only the first entry of
            // the list is used.
            result = new BuildModelAndWaldMRResult(settings, distLinkFuncList.getDistLinkFuncList().get(0), varList, dataInput);
        }
        break;
        case TWOWAY_TESTALLCAND:
        {
            result = new TestAllCandidateMRResult(settings, varList, dataInput);
        }
        break;
        case VARIABLE_SELECTION_SCORE:
        case VARIABLE_SELECTION:
        {
            result = new VariableSelectionMRResult(settings, varList, dataInput);
        }
        break;
        // Any job type not listed here leaves the result null.
        default:
            break;
        }

        return result;
    }
}
