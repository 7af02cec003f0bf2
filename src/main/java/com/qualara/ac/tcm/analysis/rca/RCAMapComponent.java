/*
 * Runs the mapper half of a root cause analysis over time-series data and publishes one serialized
 * result per task. The framework calls init to record the task id, then setInputData to capture
 * the data channel, its variable list and the analysis instruction, then setInputContainers, which
 * parses the model containers and immediately runs the analysis. setInputContainers depends on the
 * state that setInputData leaves behind, so the two calls must come in that order. A fixed state
 * field tracks the lifecycle, and results can be read through getRecordChannels only after the
 * state reaches Finished.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.AnalysisInstruction;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.RCASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RCAMapComponent implements AnalyticComponent, RecordProducer, Progressable {
    private static final Logger log = Logger.getLogger(RCAMapComponent.class);

    /**
     * Moves from Loaded to Initialized in init, to Running at the start of runRCA, and to Finished
     * in export. It becomes Failed on an error or Canceled on cancel. setInputData acts only in
     * Initialized, and getRecordChannels yields output only in Finished.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0f;

    private Parameters parameters;
    private DataModel dataModel;
    private VarList varList;
    /**
     * Filled by export with the result keyed by the task id string, then emitted as the single
     * output channel.
     */
    private Map<String, ACSerializable> mapResults;
    private ReadableContainer pmmlContainer;
    private StatXMLParser statXML;
    private TargetPredictorGraph graph;
    private TSDPOutput tsdpOutput;
    /**
     * Created eagerly so that setInputContainers can store T from the stat XML before runRCA
     * parses the remaining parameters into the same object.
     */
    private RCASettings settings = new RCASettings();
    private RecordChannel recordChannel;
    private AnalysisInstruction instruction;

    /**
     * Used only as the key for the exported result.
     */
    private int taskId;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "rca_mapper",
            "mapper component of rca component of TCM engine",
            SupportedParameter.getRCASupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
        ContextProperties properties = context.getProperties();

        // Defaults to 0 when the context properties have no "task.id" value.
        taskId = 0;
        Integer idValue = properties.getInt("task.id");
        if (idValue != null) {
            taskId = idValue;
        }

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("taskId: " + taskId);
        }

        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
        // Scans only the first container channel, stopping at the first container that the parser
        // accepts. Whatever the parser holds afterwards supplies the model container, stat XML,
        // graph and preprocessing output.
        TCMXMLParser tcmParser = new TCMXMLParser();
        Traversable<ContainerChannel> iter = containers.build();
        if (iter.hasNext()) {
            ContainerIterator containerIter = iter.next().getContainerIterator();
            while (containerIter.hasNext()) {
                ReadableContainer inputContainer = containerIter.next();
                if (tcmParser.parse(inputContainer)) break;
            }
        }
        pmmlContainer = tcmParser.getPmmlContainer();
        statXML = tcmParser.getStatXML();
        graph = tcmParser.getGraph();
        tsdpOutput = tcmParser.getTsdpOutput();
        settings.setT(statXML.getT());

        // runRCA reads varList, recordChannel and instruction, which only setInputData assigns, so
        // the analysis runs here as soon as the containers are parsed.
        runRCA();
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> recordChannels) {
        // Any call made after the component has left the Initialized state does nothing.
        if (state == ACConstants.State.Initialized) {
            try {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(recordChannels);
                while (iter.hasNext()) {
                    RecordChannel recChannel = iter.next();

                    String name = recChannel.getName();
                    // The shared data channel is skipped and the instructions channel is
                    // deserialized into the target and candidate series. Every other channel is
                    // treated as the data channel; if several appear, the last one wins.
                    if ("mapSharedDataChannel".equals(name)) {
                        continue;
                    }
                    else if ("mapInstructions".equals(name)) {
                        instruction = ComponentUtils.readObject(AnalysisInstruction.class, recChannel);
                    }
                    else {
                        recordChannel = recChannel;
                        dataModel = recordChannel.getDataModel();
                        // The variable list is built from the data model together with the
                        // parameters, and runRCA and RootCauseAnalysis use it to find field
                        // indexes.
                        varList = VarListHelper.createVarList(dataModel, parameters);
                    }
                }

                progress = 0.1f;
            }
            catch (ACException e) {
                // An ACException is rethrown unchanged after the state is marked Failed, while any
                // other exception is wrapped as UNKNOWN_ERROR.
                state = ACConstants.State.Failed;

                if (log.isEnabledFor(Level.ERROR)) log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            }
            catch (Exception e) {
                state = ACConstants.State.Failed;

                if (log.isEnabledFor(Level.ERROR)) log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Returns null until export has run.
        if (ACConstants.State.Finished == state) {
            return new Traversable<RecordChannel>() {
                // A one-shot traversal that yields exactly one channel, named mapResultsChannel,
                // holding mapResults.
                boolean hasNext = true;
                @Override
                public boolean hasNext() {
                    return hasNext;
                }

                @Override
                public RecordChannel next() {
                    hasNext = false;
                    return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                        "mapResultsChannel", mapResults);
                }
            };
        }
        else {
            return null;
        }
    }

    @Override
    public float getProgress() {
        return progress;
    }

    private void runRCA() {
        try {
            state = ACConstants.State.Running;

            // The parameters are parsed into settings with help from the preprocessing output. The
            // number of time points is the element count of the list variable found at the value
            // field's index.
            ParameterParser.parseRCASettings(settings, parameters, tsdpOutput);
            settings.setNumOfTimePoints(Utility.getListVariableElementCount(varList,
                                                                            varList.indexOf(statXML.getValueField())));

            RootCauseAnalysis rca = new RootCauseAnalysis(settings, statXML,
                                                          pmmlContainer,
                                                          graph,
                                                          varList,
                                                          recordChannel);

            FieldID target = instruction.getTarget();
            List<FieldID> series = instruction.getSeries();
            // The outlier time points set in the settings become the points that are scored
            // against every candidate series.
            int[] points = ACUtils.toArray(settings.getOutlierTimePoints());
            RCAResult rcaResult = rca.run(points, series, target);

            if (log.isDebugEnabled()) {                
                if (log.isEnabledFor(Level.DEBUG)) log.debug("The target sereis: " + target);
                if (log.isEnabledFor(Level.DEBUG)) log.debug("All candidatas series " + series.size() + ": " + series);
                if (log.isEnabledFor(Level.DEBUG)) log.debug("Outliers time points: " + Arrays.toString(points));
                if (log.isEnabledFor(Level.DEBUG)) log.debug("RCA result: " + rcaResult);
            }

            export(rcaResult);
        }
        catch (ACException e) {
            // One specific error code is not treated as a failure: it becomes a result with code 1
            // carrying the message parameters and is exported, so the component still finishes.
            // Any other ACException marks the state Failed and propagates.
            if (!e.getLocMsg().getCode().equals("AEQTC0308E")) {
                state = ACConstants.State.Failed;
                throw e;
            }

            RCAResult rcaResult = new RCAResult();
            rcaResult.setCode(1);
            rcaResult.setObjArguments(e.getLocMsg().getParams());
            export(rcaResult);
        } catch (Exception e) {
            state = ACConstants.State.Failed;

            if (log.isEnabledFor(Level.ERROR)) log.error("Failed to run OD : " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    private void export(RCAResult rcaResult) {
        // The task id becomes the string key, and setting Finished here is what lets
        // getRecordChannels return output.
        mapResults = ACMapReduceUtils.createResults(taskId + "", rcaResult);

        progress = 1f;
        state = ACConstants.State.Finished;
    }
}
