/*
 * Builds the map-reduce execution plan for the field-filter job. The map and reduce streams each
 * hold one computation component, "ff_mapper" or "ff_reducer", with the parameters passed to the
 * constructor, and each is wired to the application. When shared data is given for a phase, it is
 * attached to that phase as a single record channel. The reducer hint is the count of possible
 * series cells, taken from the category counts of the input and target fields and divided by the
 * records-per-reducer setting. That hint is then capped by an optional capacity property, which
 * `setProperties` supplies beforehand.
 */
package com.qualara.ac.sdp.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FieldFilterMRPlan 
                    implements DataParallelPlan, JobAware, JobDimension
{
    private static final Logger log = Logger.getLogger(FieldFilterMRPlan.class);

    protected MutableParameters parameters;
    protected SDPSettings settings;
    protected DataSummarySettings dsSettings;
    protected VarList varList;
    protected ACSerializable mapSharedData;
    protected ACSerializable redSharedData;

    /**
     * This stays null until `setProperties` is called. `getNumReducersHint` reads it for the
     * reduce capacity.
     */
    protected Properties properties = null;
    
    public FieldFilterMRPlan(MutableParameters pars, SDPSettings settings, VarList varList,
                    ACSerializable mapSharedData, ACSerializable redSharedData) 
    {
        this.parameters = pars;
        this.settings = settings;
        this.varList = varList;
        this.mapSharedData = mapSharedData;
        this.redSharedData = redSharedData;
    }


    /**
     * Component id "0" is used both for the data connection and as the key of the shared-data
     * mapping, so those ids must stay equal.
     */
    @Override
    public ExecutionStream getMapStream() 
    {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        builder.setComponents(new Components(new StreamComponent[]{
                        // high level computation component
                        ComponentUtils.createStreamComponent("0",
                                        "ff_mapper", "sdp",
                                        parameters)
        }));

        // main component
        builder.setDataConnections(new DataConnections().connect("0", "application"));


        // With no map shared data, no application input is set and the stream has only the
        // component and its connection.
        if (mapSharedData != null)
        {
            // add shared data
            IdMapping<TraversableBuilder<RecordChannel>> sharedData =
                            new IdMapping<TraversableBuilder<RecordChannel>>().mapId(
                                            "0",
                                            // wrap it in a builder
                                            AFUtils.toTraversableBuilder(new RecordChannel[]{
                                                            // convert to a record channel
                                                            ComponentUtils.asRecordChannel("sharedDataChannel",
                                                                            mapSharedData)
                                            }));

            builder.setApplicationInputData(sharedData);
        }

        return builder.build();        
    }


    /**
     * This mirrors `getMapStream` but uses the "ff_reducer" component and the reduce-side shared
     * data.
     */
    @Override
    public ExecutionStream getReduceStream() 
    {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        builder.setComponents(new Components(new StreamComponent[]{
                        // high level computation component
                        ComponentUtils.createStreamComponent("0",
                                        "ff_reducer", "sdp",
                                        parameters)
        }));

        // main component
        builder.setDataConnections(new DataConnections().connect("0", "application"));

        if (redSharedData != null)
        {
            // add shared data
            IdMapping<TraversableBuilder<RecordChannel>> sharedData =
                            new IdMapping<TraversableBuilder<RecordChannel>>().mapId(
                                            "0",
                                            // wrap it in a builder
                                            AFUtils.toTraversableBuilder(new RecordChannel[]{
                                                            // convert to a record channel
                                                            ComponentUtils.asRecordChannel("sharedDataChannel",
                                                                            redSharedData)
                                            }));

            builder.setApplicationInputData(sharedData);
        }

        return builder.build();        
    }
    

    /**
     * Call this before `getNumReducersHint`, otherwise no capacity cap is applied.
     */
    @Override
    public void setProperties(Properties props)
    {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("Properties: " + props);

        this.properties = props;
    }

    /**
     * Returning null gives no hint, so the mapper count is left to the framework.
     */
    @Override
    public Integer getNumMappersHint() 
    {
        return null;
    }

    /**
     * Example: input fields with 3 and 1 categories and a target with 4 give a product of 3*4 =
     * 12, because the one-category field is skipped. With 5 records per reducer, 12/5 = 2 plus 1
     * for the remainder gives 3 reducers. A capacity of 2 then returns 2.
     */
    @Override
    public Integer getNumReducersHint() 
    {
        // number of possible series cells:  
        // product of # categories over input and target fields with more than one category
        long possibleSeriesCount = 1;
        
             
        
        
        for (Integer index : settings.getInputIndexList()) 
        {
            Variable var = varList.getVar(index);
            int numOfCats = var.getEncoder().getNumOfCategories();

            // Fields with zero or one category would not enlarge the product, so they are skipped.
            // This also keeps the divisor in `saturatedMultiply` above 1.
            if (numOfCats > 1)
                possibleSeriesCount = saturatedMultiply(possibleSeriesCount, numOfCats);
        }
        
        for (Integer index : settings.getTargetIndexList()) 
        {
            Variable var = varList.getVar(index);
            int numOfCats = var.getEncoder().getNumOfCategories();
            
            if (numOfCats > 1)
                possibleSeriesCount = saturatedMultiply(possibleSeriesCount, numOfCats);
        }
        
                
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("Number of possible series count: " + possibleSeriesCount);

        // This value is the divisor below, so it must be positive or the division throws
        // `ArithmeticException`.
        int numPerRed = settings.getNumOfRecordPerReducer();
        // Ceiling division of the series count by records per reducer, clamped to
        // `Integer.MAX_VALUE` before the cast so that a large long cannot wrap to a negative int.
        int reqNumReducer = (int) Math.min(Integer.MAX_VALUE, possibleSeriesCount / numPerRed 
           + (possibleSeriesCount % numPerRed == 0 ? 0 : 1));

        if (log.isEnabledFor(Level.DEBUG))
            log.debug("Required number of reducers: " + reqNumReducer);

        // adjust reducer according to the capacity
        Integer reduceCapacity = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);

        // A missing or unparseable property yields null, and then the uncapped count is returned.
        if (reduceCapacity != null)
        {
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("Reduce capacity:  " + reduceCapacity);

            return Math.min(reduceCapacity, reqNumReducer);
        }

        return reqNumReducer;
    }

    /**
     * Multiplies and caps the result at `Long.MAX_VALUE` instead of overflowing. It expects b > 0.
     * For example, a = `Long.MAX_VALUE`/2 with b = 3 exceeds `Long.MAX_VALUE`/3, so it returns
     * `Long.MAX_VALUE`. Once saturated, later factors keep it saturated.
     */
    private static long saturatedMultiply(long a, int b)
    {
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }
    
}
