/*
 * Describes a map-only job that runs the component "stc_parallel_mapper" from the "stc" module.
 * Thetas are dealt round-robin into at most maxMapCapacity instructions, and the same shared data
 * is sent to every mapper. setProperties may raise maxMapCapacity from its default of 1. It must
 * do so before getMapperInstructions, getNumberOfTargets and getNumMappersHint run, since all
 * three read it. There is no reduce stream and the reducer hint is zero.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.stc.utils.STCUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EstimationPlan implements TaskParallelPlan, MapperSharedData,
        JobDimension, JobAware, MappersShareDataSource {
    private static Logger log = Logger.getLogger(EstimationPlan.class);

    protected Properties properties;

    /**
     * Defaults to 1, so unless a property overrides it, every theta goes into a single
     * instruction.
     */
    protected int maxMapCapacity = 1;

    protected int maxReduceCapacity = 1;

    protected Parameters parameters;

    protected ACSerializable mapSharedData = null;

    private List<Double> thetaTasks = null;

    private List<EstimationInstruction> instructions = null;

    public EstimationPlan(MutableParameters pars,
            ACSerializable mapSharedData, List<Double> thetaTasks) {
        this.parameters = pars;
        this.mapSharedData = mapSharedData;
        this.thetaTasks = thetaTasks;
    }

    /**
     * The map stream holds one component with id "0", wired to "application" and given this plan's
     * parameters.
     */
    public ExecutionStream getMapStream() {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("getMapStream");

        return new ExecutionStream("MAP", new Components(new StreamComponent[] {
                new StreamComponent() {
                    {
                        this.id = "0";
                        this.componentId = "stc_parallel_mapper";
                        this.moduleId = "stc";
                        this.parameters = EstimationPlan.this.parameters;
                    }
                } }), new DataConnections().connect("0", "application"), null);
    }

    public ExecutionStream getReduceStream() {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("getReduceStream");
        return null;
    }

    /**
     * Deals the thetas round-robin into mapCount instructions. For example, 5 thetas with capacity
     * 2 give instruction 0 thetas 0, 2 and 4, and instruction 1 thetas 1 and 3. With a non-empty
     * theta list, maxMapCapacity must be positive, or the modulo divides by zero.
     */
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        //get map count, if the theta count large than max map count, set map count to max map count
        int mapCount = thetaTasks.size();
        if (this.maxMapCapacity <= mapCount)
            mapCount = this.maxMapCapacity;

        //init instructions
    	this.instructions = new ArrayList<EstimationInstruction>();
    	for (int i = 0; i < this.thetaTasks.size(); i++) {
    		int pos = i % mapCount;
    		EstimationInstruction ins = null;
    		// On the first pass pos runs 0, 1, … in order, so each new instruction is appended
    		// exactly at index pos.
    		if (pos >= this.instructions.size()) {
    			ins = new EstimationInstruction();
    			this.instructions.add(ins);
    		} else {
    			ins = this.instructions.get(pos);
    		}
    		ins.addThetas(this.thetaTasks.get(i));
    	}
    	
    	return ComponentUtils.asInstructions("mapInstructions", this.instructions);
    }

    /**
     * Equals min(theta count, maxMapCapacity), which matches the number of instructions built
     * above.
     */
    public int getNumberOfTargets() {
        return this.thetaTasks.size() > this.maxMapCapacity ? this.maxMapCapacity : this.thetaTasks.size();
    }

    public void setProperties(Properties props) {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("JobAware properties: " + props);
        
        if (props != null) {
            // The capacity changes only when the "max.map.parallel.tasks" property is present.
            Integer value = ACMapReduceUtils.getIntProperty(
                    "max.map.parallel.tasks", props);
            if (value != null)
                this.maxMapCapacity = value.intValue();
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("Max map capacity: " + this.maxMapCapacity);
        }
    }

    public Integer getNumMappersHint() {
        return this.thetaTasks.size() > this.maxMapCapacity ? this.maxMapCapacity : this.thetaTasks.size();
    }

    public Integer getNumReducersHint() {
        return 0;
    }

    /**
     * Every mapper gets the same shared data, under the channel name "mapSharedDataChannel".
     */
    public Tuple2<String, InputStream> getMapperSharedData() {
        return STCUtility.generateSharedData("mapSharedDataChannel",
                this.mapSharedData);
    }

    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {
            public String getModuleId() {
                return "stc";
            }

            public String getComponentId() {
                return "stc_parallel_mapper";
            }
        };
    }
}
