/*
 * Runs the map side of the aggregation. init stores the parameters, and setInputData then builds
 * the settings from them and from the input channel's model, so init must come first.
 * getRecordChannels exposes one output channel. Its iterator wraps the input iterator in an
 * AggregateMapRecordsIterator, and its model adds the __TYPE__ and __ORDER_STATISTICS_MINIMUM__
 * fields to the input fields. Each iterator handed out is recorded, so cancel reaches all of them;
 * release drops the records without cancelling.
 */
package com.qualara.ac.aggregate.mapper;

import com.qualara.ac.aggregate.common.settings.AggregateSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.control.Cancelable;

import java.util.ArrayList;
import java.util.List;

public class AggregateMapComponent implements AnalyticComponent, RecordProducer {

    private static final ComponentDescriptor DESCRIPTOR = new AggregateMapComponentDescriptor();

    private RecordChannel inputRecordChannel = null;
    private AggregateSettings settings = null;
    private Parameters parameters = null;

    /**
     * Grows by one entry per getRecordIterator call. It is a plain ArrayList with no
     * synchronization.
     */
    List<Cancelable> cancelables = new ArrayList<Cancelable>();

    @Override
    public void cancel() {
        for (Cancelable cancelable : cancelables) {
            cancelable.cancel();
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        return AFUtils.toTraversable(
                new RecordChannel[]{
                        new RecordChannel() {
                            @Override
                            public String getName() {
                                return "AMRecordChannel";
                            }

                            @Override
                            public RecordIterator getRecordIterator() {

                                // A new iterator is created on every call. It reads
                                // inputRecordChannel and settings, which are null until
                                // setInputData has found a channel.
                                AggregateMapRecordsIterator outIter =
                                        new AggregateMapRecordsIterator(inputRecordChannel.getRecordIterator(), inputRecordChannel.getDataModel(), settings);

                                cancelables.add(outIter);

                                return outIter;
                            }

                            @Override
                            public DataModel getDataModel() {
                                // This anonymous DataModel subclass starts from the input model
                                // and replaces its field list. It adds the discrete integer
                                // __TYPE__ field and the continuous real
                                // __ORDER_STATISTICS_MINIMUM__ field before the input fields,
                                // which are the fields the plan's secondary sort names.
                                return new DataModel(inputRecordChannel.getDataModel()) {
                                    {
                                        this.fields = new Fields() {
                                            {
                                                addField(new Field("__TYPE__", Measure.DISCRETE, Storage.INT, Role.INPUT));
                                                addField(new Field("__ORDER_STATISTICS_MINIMUM__", Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
                                                addField(inputRecordChannel.getDataModel().getFields());
                                            }
                                        };
                                    }
                                };
                            }
                        }
                }
        );
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Container inputs are ignored.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Only the first channel left after removing custom channels is used, and any further
        // channels are ignored. If none remain, inputRecordChannel and settings stay null.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            inputRecordChannel = it.next();
            settings = new AggregateSettings(parameters, inputRecordChannel.getDataModel());

        }
    }

    @Override
    public void release() {
        // Clearing drops the references only; iterators that are still running are not cancelled.
        cancelables.clear();
    }

}
