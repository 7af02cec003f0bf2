/*
 * Runs the map side for one task. initMapper creates the job's result through the factory,
 * initializes it with the shared data, then fixes the output key and the feature columns, so it
 * must run before the other methods. processRecords encodes records to those columns and streams
 * them into the result. getMapperResults packages the result under the key.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmapreduce.IteratorUpdatableResult;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedFeaturesRecordIterator;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.base.TwoStepUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepMapper implements Mapper {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	private static final Logger log = Logger.getLogger(TwoStepMapper.class);
	private VarList varList;
	private MapReduceJob mrJob;
	/**
	 * Stays empty until initMapper sets it.
	 */
	private String key = "";
	private IteratorUpdatableResult mapResult;
	private int[] featuresIndex;
	
	public TwoStepMapper(MapReduceJob mrJob) {
		this.mrJob = mrJob;
	}
	
	@Override
	public Map<String, ACSerializable> getMapperResults() {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("getMapperResults" + (log.isDebugEnabled() ? ": " + mapResult : ""));
		return ACMapReduceUtils.createResults(key, mapResult);
	}

	@Override
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		this.varList = varList;
		mapResult = new TwoStepMapReduceFactory().createMRResult(mrJob.toString());
		mapResult.init(parameters, varList, sharedData);
		// The key is taken after init because MapperResult.getKey reads the tree and parameters
		// that init sets; results without a key of their own use the task id.
		key = mapResult instanceof KeyProducer ? ((KeyProducer)mapResult).getKey() : TwoStepUtils.getTaskId(parameters);
		// Without a features producer, every input variable is used.
		featuresIndex = mapResult instanceof FeaturesProducer ? ((FeaturesProducer)mapResult).getFeaturesIndex() : ACUtils.toArray(varList.indexesOfInputs());
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("key: " + key);
	}
	
	@Override
	public void processRecords(RecordIterator recordIterator) {
		EncodedFeaturesRecordIterator encodedRecordIterator = new EncodedFeaturesRecordIterator(recordIterator, varList, featuresIndex);
		// The raw cast lets the encoded iterator pass as the Traversable the result expects;
		// MapperResult reads each element as a double array.
		mapResult.updateForIterator((Traversable) encodedRecordIterator);
	}
}
