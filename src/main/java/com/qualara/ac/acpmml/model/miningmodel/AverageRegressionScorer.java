/*
 * Averages the numeric predictions of the base models and writes the mean to the output record
 * when prediction output is enabled. Each base output is read at the model's predicate index, null
 * values are skipped, and the mean is written at that same index.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

public class AverageRegressionScorer extends MultiModelScorer {

	/**
	 * Constructor for a scorer of the given mining model.
	 * 
	 * @param model
	 */
	public AverageRegressionScorer(MiningModel model) {
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {

		super.score(inputRecord, isEncoded);

		final OutputRecord record = getOutputRecord();
		final int predicateIndex = model.getPredicateIndex();

		double count = 0;
		double predicated = 0;
		double std = 0.0;
		double prob = 0.0;

		for (OutputRecord baseOutput : baseModelOutputs) {

			final DataVal dataVal = baseOutput.getField(predicateIndex);

			if (!dataVal.isNull()) {
				RealVal realVal = (RealVal) dataVal;
				predicated += realVal.getVal();
				// Only non-null predictions are counted, so values 2.0, null and 4.0 average to
				// 3.0. With no non-null value the division is 0/0 and yields NaN.
				count++;
			}

		}

		if (model.getSettings().isOutputPrediction()
				|| model.getSettings().isOutputAll()) {

			record.setField(predicateIndex, new RealVal(predicated / count));

		}

		return record;
	}

}
