/*
 * Plans one map and reduce pass of the star iterative job, with shared state for both sides. The
 * stream getters build single-component streams for starMapper and starReducer bound to the same
 * Parameters. ARMapperState and ARReducerState given through the setters are serialized onto
 * "mapSharedDataChannel" and "redSharedDataChannel", the names StarMapComponent and
 * StarReduceComponent match on. setProperties reads the allowed number of parallel reduce tasks
 * and also writes it into the parameters as ReduceTaskCapacity, and getNumReducersHint returns the
 * smaller of that limit and the count from setNumOfReducers. States and reducer count must be set
 * before the framework asks for shared data or the hint.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.association.mapreduce.ARMapperState;
import com.qualara.ac.association.mapreduce.ARReducerState;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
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
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The iterative plan class of star component
 *  
 */
public class StarIterativeMRPlan
    implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension, JobAware {
    private static final Logger log = Logger.getLogger(StarIterativeMRPlan.class);

    /**
     * parameters
     */
    private Parameters parameters = null;

    /**
     * mapper state
     */
    private ARMapperState mapState = null;

    /**
     * reduce state
     */
    private ARReducerState redState = null;

    /**
     * num Of Reducers
     */
    private int numOfReducers = 1;

    /**
     * properties
     */
    private Properties properties = null;

    /**
     * max reduce capacity
     */
    private int maxReduceCapacity = 1;

    /**
     * Constructor
     * @param parameters params
     */
    public StarIterativeMRPlan(Parameters parameters) {
        // Parameters are kept by reference, so the ReduceTaskCapacity written by setProperties is
        // seen by both streams built later.
        this.parameters = parameters;
    }

    @Override
    public ExecutionStream getMapStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star starmrplan] getMapStream()");
        }
        // Double-brace initialization fills the stream's fields;
        // StarIterativeMRPlan.this.parameters is needed because the bare name inside
        // StreamComponent means the component's own field.
        return new ExecutionStream() {
            {
                components = new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "starMapper";
                        moduleId = "star";
                        parameters = StarIterativeMRPlan.this.parameters;
                    }
                });
                dataConnections = new DataConnections().connect("0", "application");
                containerConnections = new ContainerConnections();
            }
        };
    }

    @Override
    public ExecutionStream getReduceStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star starmrplan] getReduceStream()");
        }
        return new ExecutionStream() {
            {
                components = new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "starReducer";
                        moduleId = "star";
                        parameters = StarIterativeMRPlan.this.parameters;
                    }
                });
                dataConnections = new DataConnections().connect("0", "application");
                containerConnections = new ContainerConnections();
            }
        };
    }

    /**
     * Precondition: the Parameters given to the constructor must be a MutableParameters, since the
     * cast below throws ClassCastException otherwise; ReduceTaskCapacity is written even when the
     * property is absent, then carrying the default 1.
     */
    @Override
    public void setProperties(Properties props) {
        properties = props;
        // get value of max.reduce.parallel.tasks property
        Object value = properties.get("max.reduce.parallel.tasks");
        // Only an Integer value counts; a missing key or a value of another type, such as the
        // String "4", leaves maxReduceCapacity at 1.
        if (value != null && value instanceof Integer) {
            // allowed number of parallel reduce tasks
            maxReduceCapacity = (Integer) value;
        }
        ((MutableParameters) parameters).setParameter(
                Parameter.makeIntParam("ReduceTaskCapacity", maxReduceCapacity));
    }

    /**
     * Returning null leaves the mapper count to the framework.
     */
    @Override
    public Integer getNumMappersHint() {
        // no hint for mapper
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // Example: with max.reduce.parallel.tasks set to 4 and setNumOfReducers(10) the hint is
        // min(4, 10) = 4; if neither setProperties nor setNumOfReducers has run, both are 1 and
        // the hint is 1.
        int numOfReducers = Math.min(this.maxReduceCapacity, this.numOfReducers);
        return new Integer(numOfReducers);
    }

    /**
     * Serializes redState onto the channel name that StarReduceComponent.setInputData compares
     * against.
     */
    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redState);
    }

    /**
     * Reducer shared data is delivered to this pair, which must match the reduce stream's moduleId
     * and componentId.
     */
    @Override
    public ComponentId getReducerTargetComponent() {
        return new ComponentId() {
            public String getModuleId() {
                return "star";
            }

            public String getComponentId() {
                return "starReducer";
            }
        };
    }

    /**
     * Serializes mapState onto the channel name that StarMapComponent.setInputData compares
     * against.
     */
    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapState);
    }

    /**
     * Mapper shared data is delivered to this pair, which must match the map stream's moduleId and
     * componentId.
     */
    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {
            public String getModuleId() {
                return "star";
            }

            public String getComponentId() {
                String id = "starMapper";
                return id;
            }
        };
    }

    /**
     * setMappperState
     * @param mapState mapperState
     */
    public void setMappperState(ARMapperState mapState) {
        // Must be called before getMapperSharedData, which reads this field at call time.
        this.mapState = mapState;
    }

    /**
     * setReducerState
     * @param redState reducerState
     */
    public void setReducerState(ARReducerState redState) {
        // Must be called before getReducerSharedData, which reads this field at call time.
        this.redState = redState;
    }

    /**
     * 
     * @param num number of reducer
     */
    public void setNumOfReducers(int num) {
        // Only an upper request; getNumReducersHint caps it at maxReduceCapacity.
        this.numOfReducers = num;
    }

    /**
     * Returns the object passed to setProperties, or null before that call.
     */
    public Properties getProperties() {
        return properties;
    }
}
