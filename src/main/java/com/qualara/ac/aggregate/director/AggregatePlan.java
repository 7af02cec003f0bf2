/*
 * Describes the aggregate job as a two-stage execution plan. The map stream holds one mapper
 * component connected to the "application" input, and the reduce stream holds one reducer
 * component. Both receive the same parameters from the shared settings. The sort specification
 * orders mapper output by the key fields. When percentiles are requested, it adds a secondary
 * order on the __TYPE__ and __ORDER_STATISTICS_MINIMUM__ fields that the mapper adds to its output
 * model.
 */
package com.qualara.ac.aggregate.director;

import com.qualara.ac.aggregate.common.settings.AggregateSettings;
import com.qualara.ac.aggregate.mapper.AggregateMapComponentDescriptor;
import com.qualara.ac.aggregate.reducer.AggregateReduceComponentDescriptor;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.directorapi.plans.AggregateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.LinkedHashSet;
import java.util.Set;

public class AggregatePlan implements AggregateExecutionPlan, SortSpec {

    /**
     * Built by the director from its parameters and data model. Every stream and sort list is
     * derived from it on each call.
     */
    private AggregateSettings settings;

    public AggregatePlan(AggregateSettings settings) {
        this.settings = settings;
    }

    @Override
    public ExecutionStream getMapStream() {

        // The component id "0" is the name the data connection links to "application". The third
        // stream argument is null.
        return new ExecutionStream(

                new Components(new StreamComponent[]{
                        new StreamComponent() {
                            {
                                // This instance initializer sets fields inherited from
                                // StreamComponent. The component and module ids are copied from
                                // the mapper descriptor so they match what that descriptor
                                // reports.
                                id = "0";
                                ComponentDescriptor descriptor = new AggregateMapComponentDescriptor();
                                this.componentId = descriptor.getComponentId();
                                this.moduleId = descriptor.getModuleId();
                                this.parameters = AggregatePlan.this.settings.getParameters();
                            }
                        }
                }),

                new DataConnections().connect("0", "application"),

                null

        );
    }

    @Override
    public ExecutionStream getReduceStream() {

        // Unlike the map stream, the reduce stream is given no data connections; both trailing
        // arguments are null.
        return new ExecutionStream(

                new Components(
                        new StreamComponent[]{
                                new StreamComponent() {
                                    {
                                        id = "0";
                                        ComponentDescriptor descriptor = new AggregateReduceComponentDescriptor();
                                        this.componentId = descriptor.getComponentId();
                                        this.moduleId = descriptor.getModuleId();
                                        this.parameters = AggregatePlan.this.settings.getParameters();
                                    }
                                }
                        }
                ),

                null,

                null
        );
    }

    @Override
    public Set<Tuple2<String, Direction>> getSortingFields() {
        // A LinkedHashSet keeps insertion order, so sort priority follows the order of the key
        // list. For example, keys [region, year] sort by region, then year, both ascending.
        LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
        for (String keyFieldName : settings.getKeyList()) {
            sortFields.add(new Tuple2<String, Direction>(keyFieldName, Direction.ASC));
        }

        // With no key fields but at least one percentile, the name of input field 0 becomes the
        // only primary sort field. With no keys and no percentiles, the primary set stays empty.
        if (settings.getKeyList().isEmpty() && !settings.getPercentileByFieldIndex().keySet().isEmpty()) {
            sortFields.add(new Tuple2<String, Direction>(settings.getInputDataModel().getFields().getField(0).getName(), Direction.ASC));
        }
        return sortFields;
    }
    @Override
    public Set<Tuple2<String, Direction>> getSecondarySortingFields() {

        LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
        // The secondary sort applies only when percentiles exist. It orders by __TYPE__ and then
        // by __ORDER_STATISTICS_MINIMUM__, both ascending.
        if (!settings.getPercentileByFieldIndex().keySet().isEmpty()) {

            // take the __TYPE__ and __ORDER_STATISTICS_MINIMUM__ fields
            sortFields.add(new Tuple2<String, Direction>("__TYPE__", Direction.ASC));
            sortFields.add(new Tuple2<String, Direction>("__ORDER_STATISTICS_MINIMUM__", Direction.ASC));
        }
        return sortFields;
    }
}
