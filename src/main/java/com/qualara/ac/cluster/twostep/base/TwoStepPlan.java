/*
 * Describes a data-parallel job whose map stream and reduce stream each run one component of the
 * cluster module, and which picks a reducer count for the director. Both streams hand the plan's
 * parameters to their component and connect its output, id "0", to "application". setProperties
 * reads capacities and the block count from the job properties, then chooses a reducer count from
 * the "jobName" parameter, and getNumReducersHint bounds that count by the reduce capacity.
 * setSettings must be called before setProperties runs a DISTRIBUTION_CLUSTERING job, because the
 * settings are read there.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepPlan implements DataParallelPlan, 
                JobDimension, JobAware {
    
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static Logger log = Logger.getLogger(TwoStepPlan.class);

    /**
     * The cached properties.
     */
    protected Properties properties;
    
    /**
     * The max map capacity.
     */
    protected int maxMapCapacity = 1;
    
    /**
     * The max reduce capacity.
     */
    protected int maxReduceCapacity = 1;
    
    /**
     * The total blocks.
     */
    private int totalBlocks = 1;
    
    /**
     * The parameters.
     */
    protected Parameters parameters;
    
    /**
     * The number of reducers. When the value is -1, it means to allow the
     * director decide the value.
     */
    private int numOfReducers = -1;

    /**
     * The flag indicating whether it is the DC job.
     */
    private boolean isDC = false;

    /**
     * The settings.
     */
    private TwoStepSettings settings;

    /**
     * Constructor.
     * @param parameters
     *          The parameters.
     */
    public TwoStepPlan(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public ExecutionStream getMapStream() {
        return new ExecutionStream("MAP", 
            new Components(new StreamComponent() {
                    {
                        // The instance initializer of this anonymous StreamComponent sets its
                        // fields, and its id "0" is the source named in the connect call below.
                        this.id = "0";
                        this.componentId = "twostep_mapper";
                        this.moduleId = "cluster";
                        this.parameters = TwoStepPlan.this.parameters;
                    }
            }), 
            new DataConnections().connect(
                    "0"/*from component*/, 
                     "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() { 
        return new ExecutionStream("REDUCE", 
            new Components(new StreamComponent() {
                {
                    this.id = "0";
                    this.componentId = "twostep_reducer";
                    this.moduleId = "cluster";
                    this.parameters = TwoStepPlan.this.parameters;
                }
            }), 
            new DataConnections().connect("0"/*from component*/, 
                     "application"), null);
    }

    @Override
    public Integer getNumMappersHint() {
        // Null leaves the mapper count to the director; maxMapCapacity is read in setProperties
        // but not used for this hint.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // -1 gives null, so the director decides. For a DC job the capacity is a floor: 3 reducers
        // with capacity 8 gives 8. Otherwise it is a ceiling: 12 with capacity 8 gives 8.
        return (numOfReducers == -1 ? null
        		: (isDC ? Integer.valueOf(Math.max(numOfReducers, maxReduceCapacity)) 
        				: Integer.valueOf(Math.min(numOfReducers, maxReduceCapacity))));
    }

    @Override
    public void setProperties(Properties arg0) {
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) { 
                log.debug("JobAware properties: " + arg0);
            }
        }

        this.properties = arg0;
        if (this.properties != null) {
            Object value = this.properties.get("max.map.parallel.tasks");
            // Only Integer values count; a missing key or a value of another type, such as a
            // String, keeps the current value, which starts at 1.
            if (value != null && value instanceof Integer) {
                this.maxMapCapacity = ((Integer) value).intValue();
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Max map capacity: " + this.maxMapCapacity);
            }

            value = this.properties.get("max.reduce.parallel.tasks");
            if (value != null && value instanceof Integer) {
                this.maxReduceCapacity = ((Integer) value).intValue();
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Max reduce capacity: " + this.maxReduceCapacity);
            }
            
            value = this.properties.get("total.blocks");
            if (value != null && value instanceof Integer) {
                this.totalBlocks = ((Integer) value).intValue();
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Total blocks: " + this.totalBlocks);
            }

            // The job name comes from the constructor's parameters, not from the properties.
            ParamParser parser = ParamParser.getParser(parameters);
            String jobName = parser.getString("jobName");
            MapReduceJob mrJob = MapReduceJob.fromString(jobName);
            switch(mrJob) {
            case FEATURE_SELECTION:
            	// One reducer per block.
            	this.numOfReducers = this.totalBlocks;
            	break;
            case DISTRIBUTION_CLUSTERING: {
                final long s = settings.getMaxLeafEntries();
                // Multiplying by 1.0 forces floating-point division before ceil. Example: 10
                // blocks, s = 2000 and CFHAC 5000 give 4.0; matrix 10000 over 2 sub-clusters gives
                // 5000.0; the minimum 4.0 gives middle = 4.
                int middle = (int) Math.ceil(Math.min(
                            (1.0 * this.totalBlocks * s / settings.getMaxDataPointsCFHAC()),
                            (1.0 * settings.getMaxDataPointsMatrixHAC() / settings.getMinSubClusters())));
                int parasize = settings.getParameterNum();
                if (parasize > 0){
                  // With parasize 10: floor(50000 / 10) = 5000, and ceil(10 / 5000) = 1. The cap
                  // ceil(5000000 / 10) = 500000 leaves 1, so the earlier example keeps max(4, 1) =
                  // 4 reducers.
                  int middle2 = (int) Math.ceil(Double.valueOf(this.totalBlocks) / Math.floor(
                      Double.valueOf(50000) / Double.valueOf(parasize)));
                  int maxOfFinailizer = (int) Math.ceil(Double.valueOf(5000000) / Double.valueOf(parasize));
                  middle2 = Math.min(middle2, maxOfFinailizer);
                  this.numOfReducers = Math.max(middle, middle2);
                } else {
                  this.numOfReducers = middle;
                }
            	// Switches getNumReducersHint from min to max, so maxReduceCapacity acts as a
            	// lower bound.
            	this.isDC = true;
            	break;
            }
            default:
            	break;
            }

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("The number of reducers: " + this.numOfReducers);
            }
        }
    }

    /**
     * Get the max map capacity.
     * @return
     *      The integer of the max map capacity.
     */
    public int getMaxMapCapacity() {
        return this.maxMapCapacity;
    }

    /**
     * Get the max reduce capacity.
     * @return
     *      The integer of the max reduce capacity.
     */
    public int getMaxReduceCapacity() {
        return this.maxReduceCapacity;
    }

    /**
     * Set the number of reducers.
     * @param numOfReducers
     *          The number of reducers.
     */
    public void setNumOfReducers(int numOfReducers) {
        // A later setProperties call overwrites this value for FEATURE_SELECTION and
        // DISTRIBUTION_CLUSTERING jobs; -1 hands the choice back to the director.
        this.numOfReducers = numOfReducers;
    }
    
    /**
     * Get the total blocks.
     * @return
     *      The integer of the total blocks.
     */
    public int getTotalBlocks() {
    	return this.totalBlocks; 
    }

    /**
     * Set the two step settings object.
     * @param settings
     *          The settings.
     */
    public void setSettings(TwoStepSettings settings) {
        this.settings = settings;
    }
}
