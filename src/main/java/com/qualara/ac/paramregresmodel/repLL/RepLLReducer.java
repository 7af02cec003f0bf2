/*
 * Collects the distribution and value pairs from every mapper record into one list and returns it
 * under key "0". Pairs are appended in record order and then list order, with no deduplication. A
 * distribution therefore appears once for each record that contains it.
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

public class RepLLReducer implements Reducer {
	private RepLLResultList repLLResultList = null;

	/**
	 * Needs no parameters or shared data, so initialisation does nothing.
	 */
	@Override
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		while (iterator.hasNext()) {
			Record record = iterator.next();
			RepLLResultList mapResult = ACSerializationUtils.readObject(
					RepLLResultList.class, record);
			// The list is created on the first record, so with no records it stays null.
			if (repLLResultList == null) {
				repLLResultList = new RepLLResultList();
			}
			for (Tuple2<DistributionType, Double> e : mapResult
					.getRepLLResultList()) {
				repLLResultList.getRepLLResultList().add(e);
			}
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		// If no records were merged, this maps key "0" to null.
		result.put("0", repLLResultList);
		return result;
	}
}
