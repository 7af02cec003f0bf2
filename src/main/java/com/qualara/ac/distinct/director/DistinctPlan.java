/*
 * Lays out the distinct job as one map component and one reduce component, each handed the full
 * runtime parameters. It also tells the framework how to sort records between them and how many
 * reducers to ask for. Every answer comes from a DistinctData built once in the constructor:
 * group-by fields become the primary sort keys and sortBy fields the secondary ones.
 */
package com.qualara.ac.distinct.director;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.ac.distinct.mapper.DistinctMapComponentDescriptor;
import com.qualara.ac.distinct.reducer.DistinctReduceComponentDescriptor;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;

import java.util.Set;

public class DistinctPlan implements SortExecutionPlan, JobDimension {

    private DistinctData data = null;
    private DataModel mapperInputDm = null;

    /**
     * Constructor.
     * @param params Runtime parameters.
     * @param mapperInputDm Map/Reduce input data model.
     */
    public DistinctPlan(Parameters params, DataModel mapperInputDm) {
        this.mapperInputDm = mapperInputDm;
        // Built eagerly, so a group-by name missing from a non-null input data model raises
        // ComponentException here, before any stream is requested.
        data = new DistinctData(params, mapperInputDm);
    }

    /**
     * Specifies contents of Map stream.
     */
    public ExecutionStream getMapStream() {

        // A single component with id "0" whose output is connected to "application"; its component
        // and module ids come from the mapper descriptor rather than being repeated here.
        ExecutionStream stream = new ExecutionStream(
                new Components(
                        new StreamComponent() {{
                            this.id = "0";
                            ComponentDescriptor descriptor = new DistinctMapComponentDescriptor();
                            this.componentId = descriptor.getComponentId();
                            this.moduleId = descriptor.getModuleId();
                            this.parameters = data.params;
                        }}),
                        new DataConnections()
                            .connect("0", "application"),
                        null);
        return stream;
    }

    /**
     * Specifies contents of Reduce stream.
     */
    public ExecutionStream getReduceStream() {
        // Same shape as the map stream but with the reducer descriptor's ids, so both sides
        // receive identical parameters.
        ExecutionStream stream = new ExecutionStream(
                new Components(
                        new StreamComponent() {{
                            this.id = "0";
                            ComponentDescriptor descriptor = new DistinctReduceComponentDescriptor();
                            this.componentId = descriptor.getComponentId();
                            this.moduleId = descriptor.getModuleId();
                            this.parameters = data.params;
                        }}),
                        new DataConnections()
                                .connect("0", "application"),
                        null);

        return stream;
    }


    /**
     * Retrieve Sort fields
     * @return sortFields
     */
    @Override
    public Set<Tuple2<String, Direction>> getSortingFields()  {
        // Null when groupBy is absent, since DistinctData then builds no set; otherwise the keys
        // keep their declared order.
        return data.getSortFields();
    }

    /**
     * Retrieve secondary sort FIELDS
     * @return
     */
    @Override
    public Set<Tuple2<String, Direction>> getSecondarySortingFields() {

        // Null when sortBy is absent, for the same reason.
        return data.getSecondarySortFields();
    }

    /**
     * Request a number of mapper tasks to be allocated
     * @return null
     */
    @Override
    public Integer getNumMappersHint() {
        // Null leaves the mapper count unrequested.
        return null;
    }

      /**
     * Request a number of reducer tasks to be allocated
     * @return number of partitions
     */
    @Override
    public Integer getNumReducersHint() {
        // partitionsNumber narrowed from long to int, so a value of 4 requests four reducers; null
        // when the parameter is absent.
        return data.getPartitionsNo();
    }
}
