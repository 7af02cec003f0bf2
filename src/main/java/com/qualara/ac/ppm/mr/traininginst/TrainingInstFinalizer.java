/*
 * Folds the per-reducer results, each read from a record into a TrainingInstRedResult, into one
 * object: the first becomes the result and each later one is merged into it, so the result stays
 * null until a record arrives.
 */
package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Logger;

public class TrainingInstFinalizer extends PPMFinalizerResult {
	private static final Logger log = Logger
			.getLogger(TrainingInstFinalizer.class);
	private TrainingInstRedResult finalResult = null;

	@Override
	public void mergeResult(Record record) {
		TrainingInstRedResult current = ACSerializationUtils
				.readObject(TrainingInstRedResult.class, record);
		
		if (finalResult == null) {
			finalResult = current;
		} else {
			finalResult.merge(current);
		}
		
		if (finalResult != null){
		// The count is of merge calls, so it is one fewer than the records read.
		log.debug("Number of reducers merged in current reducer = " +finalResult.getNMerged());
		}
	}

	@Override
	public ACSerializable getFinalizerResult() {
		log.debug("get TrainingInstFinalizer");
		return finalResult;
	}
}
