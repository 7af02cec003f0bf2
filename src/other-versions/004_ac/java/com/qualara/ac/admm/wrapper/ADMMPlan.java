/*
 * Describes one ADMM round for the framework. The map stream runs a single admmMapper component
 * fed by a shared-data channel, and the reduce stream runs a single admmReducer, with one reducer
 * requested. The shared channel yields exactly one record: its first field is the director's
 * packed stream and global parameters, and an optional second field holds component shared data. A
 * matching data model declares one or two typeless fields. The thread count comes from settings,
 * and -1 defers to the framework default.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ADMMPlan implements DataParallelPlan, JobDimension {

    private static final Logger log = LogManager.getLogger(ADMMPlan.class);

    private Parameters parameters = null;
    private OptimSettings settings;

    /**
     * Built once in the constructor; every getMapStream call hands out this same builder.
     */
    private TraversableBuilder<RecordChannel> mapSharedData = null;

    public ADMMPlan(Parameters parameters,
                    Tuple2<String, InputStream> admmMapSharedData, Tuple2<String, OpaqueVal> compSharedData,
                    OptimSettings settings) {
        this.parameters = parameters;
        // Settings are kept for the thread-count hint.
        mapSharedData = AFUtils.toTraversableBuilder(toRecordChannelFromTwoInputStream(admmMapSharedData, compSharedData));
        this.settings = settings;
    }

    @Override
    public ExecutionStream getMapStream() {
        log.debug("[admm admmplan] getMapStream()");
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        // The mapper component has id "0"; that id is wired to the application input and mapped to
        // the shared data below.
        builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "admmMapper", "admm", parameters)));
        builder.setDataConnections(new DataConnections().connect("0", "application"));
        builder.setContainerConnections(new ContainerConnections());

        IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>() {
            {
                // The double-brace initializer registers the shared-data builder under the
                // mapper's id "0".
                mapId("0", mapSharedData);
            }
        };

        builder.setApplicationInputData(sharedData);
        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream() {
        log.debug("[admm admmplan] getMapStream()");
        return new ExecutionStream() {

            {
                // The anonymous subclasses set the inherited fields directly; ADMMPlan.this is
                // needed because inside StreamComponent the bare name parameters refers to its own
                // field.
                components = new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "admmReducer";
                        moduleId = "admm";
                        parameters = ADMMPlan.this.parameters;
                    }
                });
                dataConnections = new DataConnections().connect("0", "application");
                containerConnections = new ContainerConnections();
            }
        };
    }

    public Integer getNumMappersHint() {
        return null;
    }

    @Override
    public Integer getNumThreadsHint() {
        log.debug("[admm executionplan] getNumThreadsHint()");
        int hint = settings.getNumOfThreads();
        // A setting of -1 means no explicit count, so the default from JobDimension is returned.
        if (hint == -1) {
            return JobDimension.super.getNumThreadsHint();
        } else {
            return hint;
        }
    }

    public Integer getNumReducersHint() {
        // One reducer, matching postAnalyze, which reads only the first result's first record.
        return 1;
    }

    private RecordChannel toRecordChannelFromTwoInputStream(
            Tuple2<String, InputStream> admmMapSharedData, Tuple2<String, OpaqueVal> compSharedData) {

        // Converted once, so every record and every call to getRecordIterator share this same
        // OpaqueVal.
        OpaqueVal admmVal = ComponentUtils.asOpaqueVal(admmMapSharedData._2());

        return new RecordChannel() {

            @Override
            public String getName() {
                return "SharedData";
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                    // hasNext is true only before the first next(), and progress moves from 0 to 1
                    // after that call.
                    int index = 0;

                    @Override
                    public boolean hasNext() {
                        return index < 1;
                    }

                    @Override
                    public Record next() {
                        index++;
                        return new Record() {
                            @Override
                            public DataVal getField(int pos) {
                                DataVal result = null;
                                // Positions outside the field count return null; with no component
                                // data, getField(1) returns null and getNumFields is 1.
                                if (compSharedData._2() == null) {
                                    if (pos == 0) {
                                        result = admmVal;
                                    }
                                } else {
                                    if (pos == 0) {
                                        result = admmVal;
                                    } else if (pos == 1) {
                                        result = compSharedData._2();
                                    }
                                }
                                return result;
                            }

                            @Override
                            public int getNumFields() {
                                if (compSharedData._2() == null) {
                                    return 1;
                                } else {
                                    return 2;
                                }
                            }
                        };
                    }

                    @Override
                    public float getProgress() {
                        return index / 1.0f;
                    }
                };
            }

            @Override
            public DataModel getDataModel() {
                DataModel model = new DataModel() {
                    {
                        recordCounts = new RecordCounts() {
                            {
                                // Counts are fixed at one to describe the single shared record.
                                unweightedCounts = 1.0;
                                badWeightCount = 0.0;
                                droppedCount = 0.0;
                                weightedCount = 1.0;
                                weightedDroppedCount = 0.0;
                            }
                        };
                        fields = new Fields() {
                            {
                                // One builder is reused for both fields, and every attribute is
                                // set again for the second.
                                Field.Builder fieldBuilder = new Field.Builder();
                                fieldBuilder.setName(admmMapSharedData._1());
                                fieldBuilder.setDisplayLabel(admmMapSharedData._1());
                                fieldBuilder.setMeasure(Measure.TYPELESS);
                                fieldBuilder.setRole(Role.NONE);
                                fieldBuilder.setStorage(Storage.UNKNOWN);
                                addField(fieldBuilder.build());

                                // The second field is declared only when component data exists,
                                // keeping the model in step with getNumFields.
                                if (compSharedData._2() != null) {
                                    fieldBuilder.setName(compSharedData._1());
                                    fieldBuilder.setDisplayLabel(compSharedData._1());
                                    fieldBuilder.setMeasure(Measure.TYPELESS);
                                    fieldBuilder.setRole(Role.NONE);
                                    fieldBuilder.setStorage(Storage.UNKNOWN);
                                    addField(fieldBuilder.build());
                                }
                            }
                        };
                    }
                };
                return model;
            }
        };


    }
}
