/*
 * Describes one parametric-regression map-reduce job to the framework. The map and reduce streams
 * each run one component ("prm_map" or "prm_reduce" in module "lta") on the plan's parameters. The
 * target-component methods name those same two components, and the shared-data methods serialize
 * mapData and reduceData onto named channels for them. The job type and the subject-field index
 * from the settings decide together whether the framework gets a one-reducer hint and an ascending
 * sort on the subject field. isOrigData chooses between the default input and iteration source 1.
 */
package com.qualara.ac.paramregresmodel.mr;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * DataParallelPlan
 * 
 */
public class PRMPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData,
        JobDimension, JobAware, IterationDataPointer, SortSpec {

    /**
     * Set only through setProperties and stays null until then.
     */
    Properties properties = null;
    
    /**
     * INIT parameters for cluster node
     */
    private Parameters parameters;
    
    /**
     * Map phase shared data
     */
    protected ACSerializable mapData = null;
    
    /**
     * Reduce phase shared data
     */
    protected ACSerializable reduceData = null;
    
    /**
     * Indicates the original data
     */
    private boolean isOrigData;
    
    /**
     * Its getSubjectFieldIndex() returns -1 when there is no subject field; that value turns off
     * both the reducer hint and the sorting below.
     */
    private PRMSettings settings;
    
    /**
     * Turns the subject-field index into the field name used as the sort key.
     */
    private VarList varList;
    
    /**
     * Job type. This is set to the plan so that job-based 
     * num-of-reducer-hint can be retrieved
     */
    private MapReduceJob jobType;
    
    /**
     * Constructor.
     * @param isOrigData
     * @param jobType
     * @param varList
     * @param settings
     * @param parameters
     * @param mapShareData
     * @param redShareData
     */
    public PRMPlan(boolean isOrigData, MapReduceJob jobType, VarList varList, PRMSettings settings,
            Parameters parameters,ACSerializable mapShareData,ACSerializable redShareData) {
        this.isOrigData = isOrigData;
        this.parameters = parameters;
        this.mapData = mapShareData;
        this.reduceData = redShareData;
        this.jobType = jobType;
        this.settings = settings;
        this.varList = varList;
    }
    
    /**
     * Creates map phase stream
     */
    @Override
    public ExecutionStream getMapStream() {   	
        // The instance initializer of the anonymous StreamComponent assigns that component's own
        // fields, so a bare "parameters" would name its field; PRMPlan.this.parameters reaches
        // this plan's field instead.
        return new ExecutionStream(
                new Components(
                        new StreamComponent(){{
                            id = "0";
                            componentId = "prm_map";
                            moduleId = "lta";
                            parameters = PRMPlan.this.parameters;                         
                        }}),
                        new DataConnections().connect("0","application"),
                        null);
    }
    
    /**
     * Creates reduce phase stream
     */
    @Override
    public ExecutionStream getReduceStream() {
        // The component ids here must match getReducerTargetComponent, or reducer shared data
        // would go to a component that is not running.
        return new ExecutionStream(
                new Components(
                        new StreamComponent(){{
                            id = "0";
                            componentId = "prm_reduce";
                            moduleId = "lta";
                            parameters = PRMPlan.this.parameters;                         
                        }}),
                        new DataConnections().connect("0","application"),
                        null);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperties(Properties props) {
        properties = props;
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Integer getNumMappersHint() {
        // Returning null gives no hint, so the framework picks the mapper count.
        return null;
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Integer getNumReducersHint() {
        /**
        * DATA_PREP and DATA_PREP_SUMMARY jobs require only one Reducer to perform
        * subject-field sorting (if a subject field exists)
        */
       if (jobType != null && 
               (jobType == MapReduceJob.DATA_PREP_SUMMARY || jobType == MapReduceJob.DATA_PREP) &&
               settings != null &&
               settings.getSubjectFieldIndex() != -1) {
           
           // A single reducer receives every record, so sorting by subject field gives one fully
           // ordered output.
           return 1;
       } else {
           // For example, a DATA_PREP job whose subject-field index is -1 lands here and leaves
           // the reducer count to the framework.
           return null;
       }
    }
    
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // The channel name pairs the serialized reduceData with what the reducer reads as its
        // shared data.
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", reduceData);
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ComponentId getReducerTargetComponent(){
        // Names the same module and component as the reduce stream, which ties the reducer shared
        // data to "prm_reduce".
        return new ComponentId() {
            
            @Override
            public String getModuleId() {
                return "lta";
            }
            
            @Override
            public String getComponentId() {
                return "prm_reduce";
            }
        };
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // The map-side counterpart, sent on "mapSharedDataChannel" to the "prm_map" component.
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ComponentId getMapperTargetComponent() {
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

    @Override
    public Source[] readDataFromInputs() {
    	 // non-original data is read from the iteration source 1
    	 if(!isOrigData){
    		 // There is exactly one input, and its number comes from the IterationSource's get().
    		 Source[] res=new Source[1];
    		 res[0]=	
                     new IterationSource() {
    			 		@Override
                         public int get() {			
    			 			return 1;
                         }
                     }; 
    		 return res;
    	 }
    	// Null for original data, so the plan names no input source and the job reads its default
    	// input.
    	return null;
    }

    @Override
    public Set<Tuple2<String, Direction>> getSortingFields() {
        /**
        * DATA_PREP and DATA_PREP_SUMMARY jobs require ONLY ONE Reducer node for
        * indexing field sorting
        */
       if (jobType != null &&
               (jobType == MapReduceJob.DATA_PREP_SUMMARY || jobType == MapReduceJob.DATA_PREP) &&
               varList != null &&
               settings != null &&
               settings.getSubjectFieldIndex() != -1) {
          
           
           // The initial capacity is 1 because the sort only ever uses one field, the subject
           // field.
           Set<Tuple2<String, Direction>> fieldSet = new HashSet<Tuple2<String, Direction>>(1);
           
           // For example, a subject-field index of 2 sorts ascending on the name of the third
           // variable in varList.
           fieldSet.add(new Tuple2<String, Direction>(varList.getVar(settings.getSubjectFieldIndex())
                   .getName(), Direction.ASC));
           return fieldSet;
       } else {
           return null;
       }

    }

    @Override
    public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
        // No secondary sort order is set, so the subject field is the only sort key.
        return null;
    }
    
}
