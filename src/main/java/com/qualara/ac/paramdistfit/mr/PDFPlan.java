/*
 * Describes one map/reduce job to the framework. Each stage runs a single stream component of
 * module "lta", connected to "application", and each stage gets its own serialized shared data.
 * The first constructor fixes the components to pdf_map and pdf_reduce, while the second lets the
 * caller name others.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * The map/reduce plan of one job of the distribution fitting (jobType in the parameters): the
 * records go through pdf_map, its results through pdf_reduce. The Kaplan-Meier and life table jobs
 * name their own mapper and reducer of the lifetime module (km_map, km_reduce).
 */
public class PDFPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData {

    private final Parameters parameters;

    private final ACSerializable mapData;

    private final ACSerializable reduceData;

    private final String mapComponent;

    private final String reduceComponent;

    public PDFPlan(MapReduceJob job, Parameters parameters, ACSerializable mapShareData, ACSerializable redShareData) {
        // The job argument plays no part in the plan; both stages use the pdf components.
        this(parameters, mapShareData, redShareData, "pdf_map", "pdf_reduce");
    }

    public PDFPlan(Parameters parameters, ACSerializable mapShareData, ACSerializable redShareData, String mapComponent,
            String reduceComponent) {
        this.parameters = parameters;
        this.mapData = mapShareData;
        this.reduceData = redShareData;
        this.mapComponent = mapComponent;
        this.reduceComponent = reduceComponent;
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream(mapComponent);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream(reduceComponent);
    }

    /**
     * The map and reduce streams have the same shape, component "0" of module "lta" wired to
     * "application", and differ only in the component they run.
     */
    private ExecutionStream stream(final String component) {
        return new ExecutionStream(new Components(new StreamComponent() {
            {
                id = "0";
                componentId = component;
                moduleId = "lta";
                // The qualified name is needed because, inside the anonymous subclass, the bare
                // name refers to the component's own parameters field that is being assigned.
                parameters = PDFPlan.this.parameters;
            }
        }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // The mapper's data is sent on "mapSharedDataChannel" and the reducer's on
        // "redSharedDataChannel", each serialized from the object given to the constructor.
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // The target has to name the same component as the stream, so that the shared data reaches
        // the component that reads it.
        return componentId(mapComponent);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", reduceData);
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        return componentId(reduceComponent);
    }

    private static ComponentId componentId(final String component) {
        // The module id "lta" matches the moduleId set in stream().
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "lta";
            }

            @Override
            public String getComponentId() {
                return component;
            }
        };
    }
}
