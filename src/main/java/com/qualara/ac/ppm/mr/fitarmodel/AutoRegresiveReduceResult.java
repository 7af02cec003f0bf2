package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveRedShareData;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acmath.ProvMeans;
import com.qualara.ac.acstem.base.MinMaxValues;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.base.SequenceValues;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Reducer Result for STModeling Node FitAutoregressive Time Series model. Accumulates the ProvMeans of the lagged
 * residuals z and their min and max values.
 */
public class AutoRegresiveReduceResult extends PPMReduceResult {

	private final Logger log = Logger.getLogger(AutoRegresiveReduceResult.class);

	private AutoRegresiveRedShareData redShareData;

	private ProvMeansState reducerResult;

	// minMaxValue records the max and min values among z
	private MinMaxValues minMaxValue = null;

	// the AR number
	private int arLag;

	private SequenceValues<RealVal> zLagValues;

	private double[] zlagPredictorsAndTarget;

	// index of the point currently being processed
	private long pointIndexCur;

	@Override
	public void init(Parameters params, DataInput sharedData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("init AutoRegresiveReduceResult");
		}
		super.init(params, sharedData);
		ParamParser parser = ParamParser.getParser(params);
		redShareData = PPMUtils.readObject(AutoRegresiveRedShareData.class, sharedData);

		arLag = parser.getInt("arLag");
		// There is one column per lag plus the current z as the last column. For example, arLag =
		// 2 gives [z(t-1), z(t-2), z(t)].
		zlagPredictorsAndTarget = new double[arLag + 1];

		// initialize the current point index
		pointIndexCur = Integer.MIN_VALUE;
		reducerResult = new ProvMeansState(new ProvMeans(zlagPredictorsAndTarget.length, false));
	}

	@Override
	public void mergeResult(Record result) {
		// read the mapped record
		MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 1, 1, result, null);
		RealVal zValue = multiRecord.getRealValueList().get(0);
		// Null residuals are left out of min/max. If every z is null, minMaxValue stays null.
		if (!zValue.isNull()) {
			if (minMaxValue == null) {
				minMaxValue = new MinMaxValues(zValue.getVal());
			} else {
				minMaxValue.update(zValue.getVal());
			}
		}
		long pointIndex = ((IntVal) multiRecord.getSortingFields().get(0)).getVal();
		// The time is truncated to an int time index.
		int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields().get(0)).getVal();

		// Records arrive sorted by location and then time. A new location index starts a fresh
		// window of arLag + 1 values at this time index.
		if (pointIndexCur != pointIndex) {
			pointIndexCur = pointIndex;
			zLagValues = new SequenceValues<>(arLag + 1, timeIndex);
		}

		// Null residuals are pushed as well, so the time positions stay aligned.
		zLagValues.increaseSequence(zValue);
		if (zLagValues.hasInitialValues()) {
			// time index of the latest value in the sequence
			int iLagStart = zLagValues.getLowerIndexOfSequences() + zLagValues.getSizeOfSequences() - 1;
			if (redShareData.getRecordsQZ().indexOfRecords((int) pointIndex, iLagStart) == -1) {
				zlagPredictorsAndTarget[zlagPredictorsAndTarget.length - 1] = zLagValues.getValue(iLagStart).getVal();
				for (int zLag = 0; zLag < arLag; zLag++) {
					zlagPredictorsAndTarget[zLag] = zLagValues.getValue(--iLagStart).getVal();
				}

				reducerResult.getProvMeans().update(zlagPredictorsAndTarget);
			}
		}
	}

	/**
	 * get the data with ProvMeansState type
	 * 
	 * @return ProvMeansState holding the min and max values of z
	 */
	@Override
	public ACSerializable getReduceResult() {
		// Min/max is attached only here, once all records are merged.
		reducerResult.setMinMaxValue(minMaxValue);
		return reducerResult;
	}

	/**
	 * This does not resize zlagPredictorsAndTarget, which init sized from the arLag parameter.
	 */
	public void setL(int l) {
		this.arLag = l;
	}
}
