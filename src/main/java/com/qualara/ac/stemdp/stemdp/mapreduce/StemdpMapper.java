/*
 * Folds the records of one map task into a single job result. initMapper creates the job's result
 * through the factory and initializes it with the parameters, variables and shared data.
 * processRecords then passes it each record in order, and getMapperResults returns it under key
 * "0". initMapper must run first, since result is null until then.
 */
package com.qualara.ac.stemdp.stemdp.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.RawRecordUpdatableResult;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapper of the range jobs: updates the job's result with every input record.
 */
public class StemdpMapper implements Mapper {

	private final DataModel dataModel;
	private final MapReduceJob job;
	private RawRecordUpdatableResult result;

	public StemdpMapper(DataModel dataModel, MapReduceJob job) {
		this.dataModel = dataModel;
		this.job = job;
	}

	@Override
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		StemdpMapReduceFactory factory = new StemdpMapReduceFactory();
		factory.setDataModel(dataModel);
		result = factory.createMRResult(job.name());
		result.init(parameters, varList, sharedData);
	}

	@Override
	public void processRecords(RecordIterator recordIterator) {
		while (recordIterator.hasNext()) {
			result.updateForRecord(recordIterator.next());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ACSerializable> getMapperResults() {
		Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
		// One entry per mapper; the reducer reads each incoming record back as one such result and
		// merges them.
		results.put("0", result);
		return results;
	}
}
