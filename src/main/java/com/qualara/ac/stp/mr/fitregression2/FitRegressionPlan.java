/*
 * Describes a data-parallel map/reduce run to the framework. The constructor stores the component
 * parameters and an optional shared object. The framework-facing methods return a one-component
 * map stream and a one-component reduce stream, plus sizing hints and the mapper shared data.
 * setProperties reads the parallel-task limits and the block count from the job properties, and
 * the reducer hint is derived from them. The hint therefore reflects the job only after
 * setProperties has run; before that, the defaults of 1 give one reducer.
 */
package com.qualara.ac.stp.mr.fitregression2;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Plan to run the fitregression job as a data-parallel map/reduce job.
 * 
 */
public class FitRegressionPlan implements DataParallelPlan, MapperSharedData, JobDimension, JobAware {

    private static Logger log = Logger.getLogger(FitRegressionPlan.class);

    /**
     * Read through FitRegressionPlan.this each time a stream is built, so the map and reduce
     * components both get this same parameters object.
     */
    protected Parameters parameters = null;
    private ACSerializable mapSharedData = null;
    protected Properties properties = null;
    /**
     * The defaults of 1 hold until setProperties finds an Integer value under the matching key.
     */
    protected int maxMapCapacity = 1;
    protected int maxReduceCapacity = 1;
    /**
     * Kept as a long but only ever set from an Integer property. getNumReducersHint narrows it to
     * int only when it does not exceed maxReduceCapacity.
     */
    private long totalBlocks = 1;

    /**
     * Constructor
     * 
     * @param parameters
     *            Parameters to be sent to both the mappers and the reducer
     * @param mapSharedDataItem
     *            The data that goes to every mapper
     */
    public FitRegressionPlan(Parameters parameters, ACSerializable mapSharedDataItem) {
        this.parameters = parameters;
        this.mapSharedData = mapSharedDataItem;
    }

    /**
     * Generate the mappers
     */
    @Override
    public ExecutionStream getMapStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getMapStream");
        }
        // The anonymous component sets its fields in an instance initializer. There the
        // unqualified parameters is the component's own field, so the plan's value must be reached
        // through the outer-class qualifier. Component "0" is connected to "application".
        return new ExecutionStream("MAP", new Components(new StreamComponent() {
            {
                id = "0";
                componentId = "stp_mapper";
                moduleId = "stp";
                parameters = FitRegressionPlan.this.parameters;
            }
        }), new DataConnections().connect("0", "application"), null);
    }

    /**
     * Get the reducer stream
     */
    @Override
    public ExecutionStream getReduceStream() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getReduceStream");
        }
        // Mirrors the map stream with the reducer component, so both sides receive the same
        // parameters.
        return new ExecutionStream("REDUCE", new Components(new StreamComponent() {
            {
                id = "0";
                componentId = "stp_reducer";
                moduleId = "stp";
                parameters = FitRegressionPlan.this.parameters;
            }
        }), new DataConnections().connect("0", "application"), null);
    }

    /**
     * Set properties and analyze required properties here
     */
    @Override
    public void setProperties(Properties props) {
        if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
            log.debug("JobAware properties: " + props);
        }
        properties = props;

        if (properties != null) {
            // A value of any other type, such as a String, is ignored and the previous capacity is
            // kept.
            Object value = properties.get("max.map.parallel.tasks");
            if (null != value && value instanceof Integer) {
                maxMapCapacity = (Integer) value;
            }
            value = properties.get("max.reduce.parallel.tasks");
            if (null != value && value instanceof Integer) {
                maxReduceCapacity = (Integer) value;
            }
            if (log.isDebugEnabled()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Max map capacity: " + maxMapCapacity);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Max reduce capacity: " + maxReduceCapacity);
                }
            }
        }

        // Checked separately from the capacity keys. A missing or non-Integer total.blocks leaves
        // the count at 1.
        if (properties != null) {
            Object value = properties.get("total.blocks");
            if (null != value && value instanceof Integer) {
                totalBlocks = (Integer) value;
            }
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("total blocks: " + totalBlocks);
            }
        }
    }

    /**
     * Provide a number/range of mappers needed
     */
    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    /**
     * Provide a number/range of reducers needed
     */
    @Override
    public Integer getNumReducersHint() {
        // Takes the smaller of the block count and the reducer limit. For example, 10 blocks with
        // a limit of 4 gives 4, while 3 blocks with a limit of 4 gives 3.
        return (totalBlocks > maxReduceCapacity) ? maxReduceCapacity : (int) totalBlocks;
    }

    /**
     * Put the required shared data.
     * 
     * @return Shared data for mapper
     */
    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // Null shared data yields null rather than an empty stream. Otherwise the object is
        // packaged under the channel name mapSharedDataChannel.
        return mapSharedData != null ? ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData) : null;
    }

    /**
     * Specify the data goes to the mapper
     * 
     * @return Component(s) receive the data
     */
    @Override
    public ComponentId getMapperTargetComponent() {
        // Uses the same module and component ids as the component built in getMapStream.
        return new ComponentId() {
            public String getModuleId() {
                return "stp";
            }

            public String getComponentId() {
                return "stp_mapper";
            }
        };
    }

}
