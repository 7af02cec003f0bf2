/*
 * Describes one map and one reduce pass for the star module, with shared state sent to the map
 * side only. getMapStream and getReduceStream each build a stream holding a single component,
 * starMapper or starReducer, that gets this plan's parameters and sends its output to
 * "application". A GeoInfoMapperState stored through setMappperState is serialized by
 * getMapperSharedData onto "mapSharedDataChannel", which StarMapComponent looks for, and routed to
 * the component named by getMapperTargetComponent. The state must be set before the framework asks
 * for shared data, and the reduce side is held to one task.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.association.mapreduce.GeoInfoMapperState;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The plan class of star component
 * 
 */
public class StarGeoInfoMRPlan implements DataParallelPlan, MapperSharedData, JobDimension {
    private static final Logger log = Logger.getLogger(StarGeoInfoMRPlan.class);

    // parameters
    private Parameters parameters = null;

    // map component state
    private GeoInfoMapperState mapState = null;

    /**
     * Constructor
     * 
     * @param parameters params
     */
    public StarGeoInfoMRPlan(Parameters parameters) {
        // The same Parameters object is given to both streams, so mapper and reducer read
        // identical settings, including JobType.
        this.parameters = parameters;
    }

    @Override
    public ExecutionStream getMapStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star stargeomrplan] getMapStream()");
        }
        // Double-brace initialization: the anonymous subclass's initializer fills
        // ExecutionStream's fields, and StarGeoInfoMRPlan.this.parameters is needed because inside
        // StreamComponent the bare name parameters means the component's own field.
        return new ExecutionStream() {
            {
                components = new Components(new StreamComponent() {
                    {
                        // The id "0" is local to this stream and is what the data connection below
                        // names; moduleId and componentId must match StarMapComponent's descriptor
                        // ("star", "starMapper") for the framework to find the component.
                        id = "0";
                        componentId = "starMapper";
                        moduleId = "star";
                        parameters = StarGeoInfoMRPlan.this.parameters;
                    }
                });
                // Output of component "0" goes to the "application" endpoint; the container
                // connections stay empty.
                dataConnections = new DataConnections().connect("0", "application");
                containerConnections = new ContainerConnections();
            }
        };
    }

    @Override
    public ExecutionStream getReduceStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star stargeomrplan] getReduceStream()");
        }
        return new ExecutionStream() {
            {
                components = new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "starReducer";
                        moduleId = "star";
                        parameters = StarGeoInfoMRPlan.this.parameters;
                    }
                });
                dataConnections = new DataConnections().connect("0", "application");
                containerConnections = new ContainerConnections();
            }
        };
    }

    /**
     * The channel name must equal the one StarMapComponent.setInputData compares against, or the
     * mapper runs without shared state.
     */
    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapState);
    }

    /**
     * Shared data is delivered to this module and component pair, so these strings must stay in
     * step with the map stream above.
     */
    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {
            public String getModuleId() {
                return "star";
            }

            public String getComponentId() {
                return "starMapper";
            }
        };
    }

    @Override
    public Integer getNumMappersHint() {
        // no hint for mapper
        return null;
    }

    /**
     * A single reduce task means every mapper's output is merged into one result.
     */
    @Override
    public Integer getNumReducersHint() {
        // reducer number should be 1.
        return 1;
    }

    public void setMappperState(GeoInfoMapperState mapState) {
        this.mapState = mapState;
    }
}
