package com.qualara.ac.ppm.mr.refitarmodel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is responsible for merging intermediate `ProvMeansState`
 * results from the reducer phase.
 *
 */
public class RefitArModelFinalizerResult extends
		PPMFinalizerResult {

	private static final Logger log = Logger
			.getLogger(RefitArModelFinalizerResult.class);

	private ProvMeansState finalizerResult;

	/**
	 * Merges finalizer result with the one coming from reducer.
	 */
	public void mergeResult(Record finalizerKey) {
		// Each reducer output arrives as one serialized ProvMeansState inside the record.
		ProvMeansState statePro = ACSerializationUtils
				.readObject(ProvMeansState.class, finalizerKey);

		// The first state is adopted as it is, and later states are merged into it. If no record
		// was merged, getFinalizerResult returns null.
		if (finalizerResult == null) {
			finalizerResult = statePro;
		} else {
			finalizerResult.merge(statePro);
		}
	}

	/**
	 * Gets finalizer result.
	 *
	 * @return finalizer result.
	 */
	public ACSerializable getFinalizerResult() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("get RefitArModelFinalizerResult");
		}

		return finalizerResult;
	}
}
