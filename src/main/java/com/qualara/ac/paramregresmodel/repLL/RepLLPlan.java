/*
 * Describes one map-reduce job to the framework. The map and reduce sides each run a single
 * component of module "lta" with the plan's parameters. The mappers receive mapData on a named
 * shared-data channel and the serialized distribution list as their only instruction. The hints
 * ask for one mapper and one reducer. readDataFromInputs decides whether the job reads the source
 * data or the prepared subjects' records.
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.paramregresmodel.estimation.ADMMDirectorHelper;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * The plan that reports the log-likelihood of each fitted distribution at its estimates: one
 * mapper (prm_map, instructed with the distributions and estimates) reads all records, prm_reduce
 * collects its list.
 */
public class RepLLPlan implements DataParallelPlan, MapperSharedData, MappersShareDataSource, JobDimension,
        IterationDataPointer {

    /**
     * True makes readDataFromInputs return null, so no prepared sources are named; false selects
     * the prepared subjects' records.
     */
    private final boolean isOrigData;
    private final PRMSettings settings;
    private final Parameters parameters;
    private final ACSerializable mapData;
    /**
     * Sent to the mappers as their instruction stream, not as shared data.
     */
    private final DistParamCombList distParamCombList;

    public RepLLPlan(boolean isOrigData, PRMSettings settings, Parameters parameters, ACSerializable mapShareData,
            DistParamCombList distParamCombList) {
        this.isOrigData = isOrigData;
        this.settings = settings;
        this.parameters = parameters;
        this.mapData = mapShareData;
        this.distParamCombList = distParamCombList;
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream("prm_map");
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream("prm_reduce");
    }

    /**
     * Builds a stream holding one component with id "0", whose output is connected to
     * "application". The anonymous subclass's initializer sets the inherited fields.
     * RepLLPlan.this.parameters is needed there because the inherited field named parameters hides
     * the plan's own field.
     */
    private ExecutionStream stream(final String component) {
        return new ExecutionStream(new Components(new StreamComponent() {
            {
                id = "0";
                componentId = component;
                moduleId = "lta";
                parameters = RepLLPlan.this.parameters;
            }
        }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // Pairs the channel name "mapSharedDataChannel" with a stream made from mapData.
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // Names prm_map of module lta, the same component that getMapStream runs, as the receiver
        // of the shared data.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "lta";
            }

            @Override
            public String getComponentId() {
                return "prm_map";
            }
        };
    }

    /**
     * One instruction, the distributions and their estimates, so one mapper reads all records.
     */
    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        // The instruction stream is rebuilt from distParamCombList on each call and is labelled
        // "mapInstructions".
        Collection<InputStream> instructions = Collections.singletonList(ComponentUtils.asInputStream(distParamCombList));
        return new Tuple2<String, Collection<InputStream>>("mapInstructions", instructions);
    }

    @Override
    public int getNumberOfTargets() {
        return 1;
    }

    @Override
    public Integer getNumMappersHint() {
        // Together with the single instruction, this keeps all records in one mapper, so the
        // reducer receives one list.
        return 1;
    }

    @Override
    public Integer getNumReducersHint() {
        return 1;
    }

    /**
     * Without the source data, the subjects' records of the data preparation (plan 1), as PRMPlan.
     */
    @Override
    public Source[] readDataFromInputs() {
        return isOrigData ? null : ADMMDirectorHelper.preparedSubjects();
    }
}
