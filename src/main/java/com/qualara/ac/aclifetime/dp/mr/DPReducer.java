/*
 * Reads each mapper result as a DPSharedData, keeps the first one read and merges every later one
 * into it, then returns that single object under DPMapper.RESULT_KEY. initReducer reads nothing
 * from its inputs, so the merged state starts empty. mergeMapperResults has to run before
 * getReduceResults, or the result map comes back empty.
 */
package com.qualara.ac.aclifetime.dp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;
import java.util.TreeMap;

/**
 * Merges the data preparation results of the mappers into one, under "DP".
 */
public class DPReducer implements Reducer {

    /**
     * Holds the first result read, which later merges change in place. It stays null when no
     * mapper result arrives.
     */
    private DPSharedData merged = null;

    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
    }

    @Override
    public void mergeMapperResults(RecordIterator iterator) {
        // A null iterator is treated the same as one with no results.
        while (iterator != null && iterator.hasNext()) {
            DPSharedData result = ACSerializationUtils.readObject(DPSharedData.class, iterator.next());
            // A record that deserializes to null stops the reduce with an ACException instead of
            // being skipped.
            if (result == null) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
            if (merged == null) {
                merged = result;
            } else {
                merged.merge(result);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ACSerializable> getReduceResults() {
        // The map is empty when merged is still null, for example when no mapper produced a
        // result.
        Map<String, ACSerializable> results = new TreeMap<String, ACSerializable>();
        if (merged != null) {
            results.put(DPMapper.RESULT_KEY, merged);
        }
        return results;
    }
}
