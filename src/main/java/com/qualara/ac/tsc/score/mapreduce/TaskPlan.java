/*
 * Describes a map-only scoring job: the map stream has one "score_mapper" component fed by the
 * container channel under id "0", the reduce stream is null and the reducer hint is 0.
 * setProperties reads the maximum map and reduce capacities from the job properties.
 * getMapperInstructions then sorts the targets by model type, as reported by the ContainerParser,
 * into MapInstruction chunks sized from maxMapCapacity. setProperties should run before
 * getMapperInstructions, otherwise the capacity stays at its default of 1. getMapperInstructions
 * dereferences conParser, which only the five-argument constructor sets.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TaskPlan implements TaskParallelPlan, MappersShareDataSource, JobAware, JobDimension {
    private Logger log = Logger.getLogger(TaskPlan.class);

    private Parameters parameters = null;
    private TSScoreSettings settings = null;
    protected Properties properties;

    /**
     * Both capacities stay 1 until setProperties overwrites them from the job properties.
     */
    protected int  maxMapCapacity = 1;
    protected int maxReduceCapacity = 1;
    /**
     * Upper and lower bounds on the number of targets placed in one map instruction, applied in
     * addMapperInstruction.
     */
    private int maxMapForecastAbility = 200;
    private int minMapForecastAbility = 50;
    private List<FieldID> allTargetList;
    private ContainerParser conParser = null;

    private ContainerChannel containerChannel;
    /**
     * Constructor
     * @param parameters
     * @param settings
     * @param allTargetList
     * @param containerChannel 
     */
    public TaskPlan(Parameters parameters, TSScoreSettings settings, List<FieldID> allTargetList, ContainerChannel containerChannel) {
        this.parameters = parameters;
        this.settings = settings;
        this.allTargetList = allTargetList;
        this.containerChannel = containerChannel;
    }
    
    /**
     * Constructor
     *
     * @param parameters
     * @param settings
     * @param allTargetList
     * @param conParser
     * @param containerChannel
     */
    public TaskPlan(Parameters parameters, TSScoreSettings settings, List<FieldID> allTargetList, ContainerParser conParser, ContainerChannel containerChannel) {
        this.parameters = parameters;
        this.settings = settings;
        this.allTargetList = allTargetList;
        this.conParser = conParser;
        this.containerChannel = containerChannel;
    }

    /**
     * getMapStream
     * @return ExecutionStream
     */
    @Override
    public ExecutionStream getMapStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getMapStream start");
        }

        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(createMapComponents());
        builder.setDataConnections(createMapDataConnections());

        // Container of mapper input
        final IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){{mapId("0", TaskPlan.this.containerChannel);}};
        builder.setApplicationInputContainers(contMap);
        // Mapper input is set only through the container mapping; no separate application input
        // data is given.
        builder.setApplicationInputData(null);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getMapStream end");
        }
        return builder.build();
    }

    /**
     * Creates the single score mapper component.
     *
     * @return the map components
     */
    private Components createMapComponents() {
        return new Components(new StreamComponent[] {
                        ComponentUtils.createStreamComponent("0", "score_mapper", "tsc", parameters),
        });
    }
    
    /**
     * Creates the (empty) data connections of the map stream.
     *
     * @return the map data connections
     */
    private DataConnections createMapDataConnections() {
        // Returned empty because the map stream has a single component, so there is nothing to
        // connect.
        DataConnections result = new DataConnections();
        return result;
    }

    /**
     * getReduceStream
     * @return ExecutionStream
     */
    @Override
    public ExecutionStream getReduceStream() {
        // No reduce stream is built, matching the reducer hint of 0.
        return null;
    }

    /**
     * getNumMappersHint
     * @return Integer
     */
    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    /**
     * getNumReducersHint
     * @return Integer
     */
    @Override
    public Integer getNumReducersHint() {
        // Zero reducers, so the job ends after the map phase.
        return 0;
    }


    /**
     * Stores the job properties and reads the maximum map and reduce
     * capacities from them.
     */

    @Override
    public void setProperties(Properties props) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("JobAware properties: " + props);
        }
        this.properties = props;
        
        // Both capacities are read from the properties just stored, replacing the defaults of 1.
        ACJobAware jobAware = new ACJobAware(properties);
        this.maxMapCapacity = jobAware.getMaxMapCapacity();
        this.maxReduceCapacity = jobAware.getMaxReduceCapacity();
    }
 
     /**
      * getMapperInstructions
      * @return Tuple2<String,Collection<InputStream>>
      */
     @Override
     public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
        // For a mining model, all targets go into instructions of one entry type, with no sorting
        // by model.
        if (conParser.isMiningModel()) {
            addMapperInstruction(allTargetList, EntryListType.MININGMODEL, instructions);
        } else if (conParser.getArimaModelTargetList() == null) {
            addMapperInstruction(allTargetList, EntryListType.ES, instructions);
        } else {
            List<FieldID> esTargetList = new ArrayList<FieldID>();
            List<FieldID> noPredictorAmTargetList = new ArrayList<FieldID>();
            List<FieldID> amTargetList = new ArrayList<FieldID>();
            // Fills the three lists in place; targets found in neither the ES nor the ARIMA list
            // end up in none of them.
            getTargetList(esTargetList, noPredictorAmTargetList, amTargetList);
            addMapperInstruction(esTargetList, EntryListType.ES, instructions);
            addMapperInstruction(noPredictorAmTargetList, EntryListType.ARIMA, instructions);
            // transfer function targets are scored only when the time series index is within the time points
            if (settings.getTsIndex() >= 0 && settings.getTsIndex() <= settings.getNumOfTimePoints()) {
                addMapperInstruction(amTargetList, EntryListType.TRANSFER_FUNC, instructions);
            } else {
                // If transfer-function targets cannot be scored and there are no ES or plain ARIMA
                // targets, the whole call fails with INVALID_DATA, even when amTargetList is empty
                // too.
                if (esTargetList.size() == 0 && noPredictorAmTargetList.size() == 0) {
                    throw new ACException(Messages.INVALID_DATA, new Object[0]);
                } else {
                    // Otherwise the transfer-function targets get no instruction; a warning naming
                    // them is sent only when a message service exists.
                    if (amTargetList.size() > 0) {
                        ACMessageService msg = settings.getMessageService();
                        if (msg != null) {
                            msg.sendWarningMessage(Messages.MULTIVATE_ARIMA_SCORE_FAILED, new Object[] { amTargetList });
                            if (log.isEnabledFor(Level.WARN)) {
                                log.warn("warning:" + Messages.MULTIVATE_ARIMA_SCORE_FAILED);
                            }
                        }
                    }
                }
            }
        }
        // An extra MapInstruction with no entry type is added whenever input data or used data is
        // to be written out.
        if (settings.isOutputInputData() || settings.isOutUsedData()) {
            instructions.add(new MapInstruction());
        }
        return ComponentUtils.asInstructions("mapInstructions", instructions);
    }

     /**
      * Splits the targets into map instructions of the given entry type.
      *
      * @param targetList
      * @param entryListType
      * @param instructions
      */
     private void addMapperInstruction(List<FieldID> targetList, EntryListType entryListType, 
             List<ACSerializable> instructions) {
         // A null or empty list adds no instruction at all.
         if (targetList == null || targetList.size() == 0) {
             return;
         }
         int entriesOfEachMapper = 0;
        // Chunk size is the target count divided by maxMapCapacity, or by maxMapCapacity minus 1
        // when the capacity is not 1. For example, 1000 targets with capacity 11 gives 1000 / 10 =
        // 100 per instruction, which lies inside the bounds.
        if (maxMapCapacity == 1) {
            entriesOfEachMapper = targetList.size() / maxMapCapacity;
        } else {
            entriesOfEachMapper = targetList.size() / (maxMapCapacity - 1); 
        }
         if (entriesOfEachMapper > maxMapForecastAbility) {
             entriesOfEachMapper = maxMapForecastAbility;
         }
         // Clamped to the range 50 to 200. With 10 targets and capacity 11, 10 / 10 = 1 is raised
         // to 50, so a single instruction holds all 10.
         if (entriesOfEachMapper < minMapForecastAbility) {
             entriesOfEachMapper = minMapForecastAbility;
         } 
         if (log.isEnabledFor(Level.DEBUG)) {
             log.debug("Each mapper targets:" + entriesOfEachMapper);
         }
         MapInstruction mapInstruction = null;
        int num = 0;
        for (FieldID target : targetList) {
            // A new instruction is opened and added to the list as soon as the counter is 0, so a
            // partly filled last chunk is still included.
            if (num == 0) {
                mapInstruction = new MapInstruction(entryListType);
                instructions.add(mapInstruction);
            }
            // Both branches add the name; only the counter reset differs. After the chunk-size-th
            // name the counter returns to 0, so the next target opens a new instruction. For
            // example, 120 targets with chunk size 50 give instructions of 50, 50 and 20.
            if (++num >= entriesOfEachMapper) {
                mapInstruction.addEntryName(target.toString());
                num = 0;
            } else {
                mapInstruction.addEntryName(target.toString());
            }
        }
    }

     /**
      * Sorts all targets into ES, ARIMA without predictors and ARIMA with predictors.
      *
      * @param esTargetList
      * @param noPredictorAmTargetList
      * @param amTargetList
      */
     private void getTargetList(List<FieldID> esTargetList, List<FieldID> noPredictorAmTargetList,
             List<FieldID> amTargetList) {
         List<String> esTagetStrList = conParser.getEsModelTargetList();
         List<String> amTargetStrList = conParser.getArimaModelTargetList();
         List<String> noPredictAmTargetStrList = conParser.getNoPredictorArimaModelTargetList();
         
         // The order of allTargetList is kept within each output list.
         for (FieldID target : allTargetList) {
             String strTarget = target.toString();
             // The ES list is checked first, so a target listed as both ES and ARIMA is treated as
             // ES.
             if (esTagetStrList != null && esTagetStrList.contains(strTarget)) {
                 esTargetList.add(target);
             } else if (amTargetStrList != null && amTargetStrList.contains(strTarget)) {
                 // The no-predictor list is only consulted for ARIMA targets; an ARIMA target
                 // missing from it is treated as having predictors.
                 if (noPredictAmTargetStrList != null && noPredictAmTargetStrList.contains(strTarget)) {
                     noPredictorAmTargetList.add(target);
                 } else {
                     amTargetList.add(target);
                 }
             }
         }
    }
    
    /**
     * getNumberOfTargets
     * @return int
     */
    public int getNumberOfTargets() {
        // Returns 0 when no target list was given.
        int num = 0;
        if (allTargetList != null) {
            num += allTargetList.size();
        }
        return num;
    }
}
