/*
 * Builds the map-reduce plan for data-parallel scoring. The map stage runs one
 * "score_data_parallel_mapper" component and the reduce stage one "score_reducer" component, and
 * both are fed from the application's input container channel. The framework passes job properties
 * through setProperties, which sets the reduce capacity used to split the target fields into
 * numbered buckets. That bucket map is built once, on the first shared-data request, and is then
 * serialized with the input variable list as shared data for both mappers and reducers, so both
 * sides see the same target-to-bucket assignment. setProperties therefore has to run before either
 * shared-data getter for its capacity to count.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataParallePlan implements DataParallelPlan, JobDimension, MapperSharedData, ReducerSharedData,
        JobAware {
    private static Logger log = Logger.getLogger(DataParallePlan.class);
    private final MutableParameters parameters;
    private TSScoreSettings settings = null;
    private final ContainerChannel containerChannel;
    private ContainerParser conParser = null;
    private List<FieldID> targetFieldList = null;
    /**
     * Maps each bucket key to its target names. It stays null until getSharedKeyTargetsInfo first
     * runs, and every later shared-data request reuses it unchanged.
     */
    private Map<String, List<String>> keyTargetsInfo = null;
    private int maxMapCapacity = 1;
    /**
     * Stays 1 until setProperties runs. With 1, every target goes into a single bucket, subject to
     * the maxReduceAbility cap.
     */
    private int maxReduceCapacity = 1;
    /**
     * Upper bound on targets per bucket. The constructor replaces this default with
     * settings.getReduceMaxModels().
     */
    private int maxReduceAbility = 500;
    private VarList inputVarList = null;

    public DataParallePlan(MutableParameters parameters, TSScoreSettings settings,
        ContainerChannel inputContainerChannel, List<FieldID> targetFieldList, VarList inputVarList,
        ContainerParser conParser) {
        this.parameters = parameters;
        this.settings = settings;
        this.containerChannel = inputContainerChannel;
        this.targetFieldList = targetFieldList;
        this.inputVarList = inputVarList;
        this.conParser = conParser;
        this.maxReduceAbility = settings.getReduceMaxModels();
    }

    @Override
    public ExecutionStream getMapStream() {
        // Each call builds a fresh stream with a single component. Its id "0" ties together the
        // component list, the data connection and the container mapping below.
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        /*
         * Define the one component for the mapper
         */
        builder.setComponents(new Components(new StreamComponent[] { new StreamComponent() {
            {
                this.id = "0";
                this.componentId = "score_data_parallel_mapper";
                this.moduleId = "tsc";
                // The qualified this reads the plan's parameters, because inside the anonymous
                // initializer a bare this.parameters is the StreamComponent field of the same
                // name.
                this.parameters = DataParallePlan.this.parameters;
            }
        } }));

        /*
         * Connect the input from the application (streaming input) to the
         * component with id "0"
         */
        builder.setDataConnections(new DataConnections().connect("0", "application"));

        /*
         * Tell the plan where the one input container came from
         */
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                // Id "0" must match the component id above so that the component receives this
                // container.
                mapId("0", containerChannel);
            }
        };
        builder.setApplicationInputContainers(contMap);

        /*
         * Tell the plan where the input data came from
         */
        builder.setApplicationInputData(null);

        /*
         * Return the ExecutionStream object
         */
        ExecutionStream es = builder.build();
        return es;
    }

    @Override
    public ExecutionStream getReduceStream() {

        // Mirrors getMapStream, but the single component is the score reducer, created through
        // ComponentUtils with the same id "0", module "tsc" and parameters.
        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        builder.setComponents(createReducerComponents());

        /*
         * Connect the reducer component
         */
        builder.setDataConnections(createReduceDataConnections());

        /*
         * Tell component "0"'s container connections where the container came
         * from (the application)
         */
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                // Uses the same container channel as the map stage, so the reducer reads the same
                // container.
                mapId("0", containerChannel);
            }
        };

        builder.setApplicationInputContainers(contMap);

        ExecutionStream es = builder.build();
        return es;
    }

    private Components createReducerComponents() {
        return new Components(new StreamComponent[] { ComponentUtils.createStreamComponent("0",
                "score_reducer", "tsc", parameters) });
    }

    private DataConnections createReduceDataConnections() {
        DataConnections connections = new DataConnections();
        connections = connections.connect("0", "application");
        return connections;
    }

    @Override
    public void setProperties(Properties props) {
        if ((log.isDebugEnabled()) && (log.isEnabledFor(Level.DEBUG))) {
            log.debug("JobAware properties: " + props);
        }
        // Only the reduce capacity read here affects the bucket split, and only if this runs
        // before the first shared-data request, because the bucket map is cached after that.
        ACJobAware jobAware = new ACJobAware(props);
        this.maxMapCapacity = jobAware.getMaxMapCapacity();
        this.maxReduceCapacity = jobAware.getMaxReduceCapacity();
    }

    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        return null;
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // Builds the bucket map on first use. The mapper getter does the same, so whichever getter
        // is called first fixes the split for both sides.
        if (keyTargetsInfo == null) {
            getSharedKeyTargetsInfo();
        }
        // Packs the bucket map and the input variable list into a ScoreSharedData and hands it to
        // ScoreUtils under "DataParallelReduceSharedData". The mapper side sends the same content
        // under its own name.
        return ScoreUtils.generateSharedData("DataParallelReduceSharedData", new ScoreSharedData(keyTargetsInfo,
                inputVarList));
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        // Names the reducer component that the shared data is addressed to. The ids match the
        // component created in createReducerComponents.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "tsc";
            }

            @Override
            public String getComponentId() {
                return "score_reducer";
            }
        };
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        if (keyTargetsInfo == null) {
            getSharedKeyTargetsInfo();
        }
        return ScoreUtils.generateSharedData("DataParallelMapSharedData", new ScoreSharedData(keyTargetsInfo,
                inputVarList));
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // Targets the same "tsc"/"score_data_parallel_mapper" component that getMapStream places
        // in the map stage.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "tsc";
            }

            @Override
            public String getComponentId() {
                return "score_data_parallel_mapper";
            }
        };
    }

    /**
     * Builds the map once, from bucket keys "0", "1", ... to the target names in each bucket. For
     * example, 10 targets with reduce capacity 3 give (10 + 2) / 3 = 4 per bucket, so three
     * buckets. With capacity 1, all 10 share one bucket, subject to the maxReduceAbility cap.
     */
    private Map<String, List<String>> getSharedKeyTargetsInfo() {
        if (keyTargetsInfo == null) {
            keyTargetsInfo = new HashMap<String, List<String>>();
            int entriesOfEachMapper = 0;
            // With capacity 1, the plain division puts every target in one bucket. Other
            // capacities use ceiling division, so before the cap below the targets spread over at
            // most maxReduceCapacity buckets.
            if (maxReduceCapacity == 1)
                entriesOfEachMapper = targetFieldList.size() / maxReduceCapacity;
            else
                entriesOfEachMapper = (targetFieldList.size() + maxReduceCapacity - 1)
                        / maxReduceCapacity;
            // The cap can raise the bucket count above the capacity: 1200 targets at capacity 1
            // with a cap of 500 give buckets of 500, 500 and 200.
            if (entriesOfEachMapper > maxReduceAbility)
                entriesOfEachMapper = maxReduceAbility;
            // num counts the targets in the current bucket and resets to 0 when it reaches
            // entriesOfEachMapper. reducerID is the key of the next bucket to create.
            int num = 0;
            List<String> targetList = null;
            int reducerID = 0;
            // A time-series index from 0 to the number of time points buckets every target.
            // Otherwise, targets found in the parser's predictor ARIMA list are left out of the
            // buckets.
            if ((settings.getTsIndex() >= 0) && (settings.getTsIndex() <= settings.getNumOfTimePoints())) {// Predict
                                                                                                          // mode
                for (FieldID name : targetFieldList) {
                    // A new bucket is opened and registered only when the previous one is full, so
                    // no empty bucket appears. An empty target list yields an empty map.
                    if (num == 0) {
                        targetList = new ArrayList<String>();
                        keyTargetsInfo.put(Integer.toString(reducerID), targetList);
                        reducerID++;
                    }

                    // Both branches add the target. Reaching the quota only resets num, so the
                    // next target opens a new bucket.
                    if (((++num) >= entriesOfEachMapper)) {
                        targetList.add(name.toString());
                        num = 0;
                    } else {
                        targetList.add(name.toString());
                    }
                }
            } else {
                // Targets listed here are collected as failed instead of being bucketed. The rest
                // are split exactly as in the branch above.
                List<String> predictorArimaTargetList = conParser.getPredictorArimaModelTargetList();
                List<String> faildTargetList = new ArrayList<String>();
                for (FieldID name : targetFieldList) {
                    String strTarget = name.toString();
                    if (predictorArimaTargetList.contains(strTarget)) {
                        faildTargetList.add(strTarget);
                        continue;
                    }
                    if (num == 0) {
                        targetList = new ArrayList<String>();
                        keyTargetsInfo.put(Integer.toString(reducerID), targetList);
                        reducerID++;
                    }

                    if (((++num) >= entriesOfEachMapper)) {
                        targetList.add(strTarget);
                        num = 0;
                    } else {
                        targetList.add(strTarget);
                    }
                }
                // Throws when every target was excluded. This also happens when the target list is
                // empty, since both sizes are then 0.
                if (faildTargetList.size() == targetFieldList.size()) {
                    throw new ACException(Messages.INVALID_DATA);
                } else {
                    // Otherwise the excluded targets are reported as a warning, but only if a
                    // message service is configured, and the log line is written only in that
                    // case.
                    ACMessageService msg = settings.getMessageService();
                    if (msg != null) {
                        msg.sendWarningMessage(Messages.MULTIVATE_ARIMA_SCORE_FAILED, new Object[] { faildTargetList });
                        if (log.isEnabledFor(Level.WARN)) {
                            log.warn("warning:" + Messages.MULTIVATE_ARIMA_SCORE_FAILED);
                        }
                    }
                }
            }
        }
        return keyTargetsInfo;
    }
}
