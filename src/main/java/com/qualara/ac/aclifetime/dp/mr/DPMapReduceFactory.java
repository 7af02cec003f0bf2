package com.qualara.ac.aclifetime.dp.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.mr.recurrent.DPRecurrentSumReducer;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

import java.io.DataInput;
import java.util.Map;
import java.util.TreeMap;

/**
 * The map and reduce outputs of the lifetime data preparation, for the map and reduce components
 * of the lifetime components. Without a subject field the mappers summarize their records
 * (DPMapper) and the reducers merge the summaries (DPReducer). With one (recurrent events) the
 * mappers pass the records on, the plan sorts them by subject, and one reducer checks and
 * summarizes each subject's records (DPRecurrentSumReducer).
 */
public class DPMapReduceFactory {

    /**
     * The map output over the records of dataIter.
     */
    public static Traversable<RecordChannel> createMapOutput(Parameters parameters, DPSettings settings,
            VarList varList, DataInput sharedData, DPSharedData dpSharedData, final RecordIterator dataIter,
            TimePointsCollector collector) {
        if (settings.getSubjectFieldIndex() != -1) {
            final DataModel dataModel = VarListHelper.createDataModel(varList);
            return single(new RecordChannel() {
                @Override
                public DataModel getDataModel() {
                    return dataModel;
                }

                @Override
                public String getName() {
                    return "DPRecords";
                }

                @Override
                public RecordIterator getRecordIterator() {
                    return dataIter;
                }
            });
        }
        DPMapper mapper = new DPMapper(settings, collector);
        mapper.initMapper(parameters, varList, sharedData);
        mapper.processRecords(dataIter);
        Map<String, ACSerializable> results = mapper.getMapperResults();
        return single(RecordChannelHelper.generateCustomRecordChannelMultiChunks("DPMapResults", results));
    }

    /**
     * The reduce output over the map output mapOutput.
     */
    public static Traversable<RecordChannel> createReduceOutput(Parameters parameters, DPSettings settings,
            VarList varList, DataInput sharedData, RecordChannel mapOutput, TimePointsCollector collector) {
        Map<String, ACSerializable> results = new TreeMap<String, ACSerializable>();
        if (settings.getSubjectFieldIndex() != -1) {
            DPRecurrentSumReducer reducer = new DPRecurrentSumReducer(collector);
            reducer.initReducer(parameters, varList, sharedData, mapOutput);
            while (reducer.hasNext()) {
                Tuple2<String, ACSerializable> result = reducer.next();
                results.put(result.first, result.second);
            }
        } else {
            DPReducer reducer = new DPReducer();
            reducer.initReducer(parameters, varList, sharedData);
            reducer.mergeMapperResults(mapOutput == null ? null
                    : RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(mapOutput.getRecordIterator()));
            results = reducer.getReduceResults();
        }
        return single(RecordChannelHelper.generateCustomRecordChannelMultiChunks("DPReduceResults", results));
    }

    /**
     * A traversable of the one channel.
     */
    public static Traversable<RecordChannel> single(final RecordChannel channel) {
        return new Traversable<RecordChannel>() {
            private boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return channel;
            }
        };
    }
}
