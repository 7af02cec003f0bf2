package com.qualara.ac.stp.mr.refitarmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acmath.ProvMeans;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.ppm.base.SequenceValues;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <code>RefitArModelReduceResult</code> updates its <code>ProvMeansState</code>
 * using transformed <code>Z</code> and gets the cross-product matrix.
 * Finally, returns the <code>ProvMeansState</code>.
 * 
 */
public class RefitArModelReduceResult extends
		StpReduceResult {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final Logger log = Logger
			.getLogger(RefitArModelReduceResult.class);
	/**
	 * Instance to store the cross-product matrix.
	 */
	private ProvMeansState reducerResult;

	/**
	 * Number of lags that the user specified.
	 */
	private int arLag;

	/**
	 * Instance to store <code>H<sup>-1</sup></code> elements.
	 */
	private RefitARModelRedShareData reducerData;

	/**
	 * Temporary array to store <code>Z</code> or <code>&eta;</code> at a time
	 * point.
	 */
	private double[] zOriginal;

	/**
	 * Temporary array to store transformed <code>Z</code> or
	 * <code>&epsilon;</code> at a time point.
	 */
	private double[] zTrans;

	/**
	 * Temporary object to store transformed <code>Z</code> or
	 * <code>&epsilon;</code> at several consequent time points.
	 */
	private SequenceValues<double[]> zLagTransform;

	/**
	 * Size of <code>Z</code> (denotes the <code>m</code>).
	 */
	private int gzCount;

	/**
	 * The last key used by the reducer.
	 */
	private long reducerKey;

	/**
	 * Number of <code>Z</code> elements collected so far.
	 */
	private int zNum;

	/**
	 * The <code>I</code> values of missing records in any locations at one time
	 * point.
	 */
	private DenseRectMatrix iMiss;

	/**
	 * The <code>L<sup>-1</sup>I</code> values of missing records in any
	 * locations at one time point.
	 */
	private DenseRectMatrix iMissTrans;

	/**
	 * Temporary array for the <code>Z</code>s of lags(having lag times of
	 * <code>Z</code>s already transformed), <code>Z</code>s of missing records,
	 * and <code>Y</code>( transformed) as input for <code>ProvMeans</code>.
	 * 
	 */
	private double[] zlagPredictorsAndTarget;

	/**
	 * Each row fed to ProvMeans has the layout [arLag lags | gzCount missing indicators | target].
	 * For example, arLag 2 and gzCount 3 give a length of 6: lags at 0-1, indicators at 2-4,
	 * target at 5.
	 */
	public void init(Parameters parameters, DataInput sharedData) {
		super.init(parameters, sharedData);

		ParamParser parser = ParamParser.getParser(parameters);
		arLag = parser.getInt("arLag");
		reducerData = STPUtils.readObject(
				RefitARModelRedShareData.class, sharedData);
		gzCount = reducerData.getRecordsQZ().calculateSize();
		zlagPredictorsAndTarget = new double[arLag + gzCount + 1];
		reducerResult = new ProvMeansState(new ProvMeans(
				zlagPredictorsAndTarget.length, false));
		// n, the row count of H inverse, is the number of points per time step. pointIndex indexes
		// zOriginal, so it must stay below n.
		int n = reducerData.getMatHsInv().getNRows();
		zOriginal = new double[n];
		zTrans = new double[n];
		iMiss = new DenseRectMatrix(n, gzCount);
		iMissTrans = new DenseRectMatrix(n, gzCount);
		zNum = 0;
		// The sentinel differs from any real key, so the first record always opens a new lag
		// sequence.
		reducerKey = Integer.MIN_VALUE;
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("init RefitArModelReduceResult");
		}
	}

	/**
	 * Gathers <code>Z</code> information from input data, calls
	 * <code>H<sup>-1</sup></code> to transform them, and updates
	 * <code>ProvMeansState</code>.
	 * 
	 */
	public void mergeResult(Record record) {
		MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2,
				1, record, null);
		// The records are expected sorted by key, then by time, then by point. Each record fills
		// one slot of zOriginal.
		long currentReducerKey = ((IntVal) multiRecord.getSortingFields().get(
				0)).getVal();
		RealVal zValue = multiRecord.getRealValueList().get(0);
		int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields()
				.get(0)).getVal();
		long pointIndex = ((IntVal) multiRecord.getSecondarySortingFields().get(
				1)).getVal();
		zOriginal[(int) pointIndex] = zValue.getVal();
		zNum++;

		// A new key opens a window of arLag + 1 time steps starting at this record's time. Its
		// value is stored and then goes through the full-step check like any other record.
		if (reducerKey != currentReducerKey) {
			reducerKey = currentReducerKey;
			zLagTransform = new SequenceValues<double[]>(arLag + 1, timeIndex);
		}
		if (zNum >= reducerData.getMatHsInv().getNRows()) {
			zNum = 0;
			reducerData.getMatHsInv().computeLV(zOriginal, zTrans);
			zLagTransform.increaseSequence(zTrans);

			// ProvMeans is only updated once the window holds enough steps to supply arLag lags
			// plus the target. Each point then contributes one row.
			if (zLagTransform.hasInitialValues()) {
				STPUtils.setIMissMatrix(reducerData.getRecordsQZ()
						.getLocationsByTime(timeIndex), iMiss);
				reducerData.getMatHsInv().computeLR(iMiss, iMissTrans);
				int n = reducerData.getMatHsInv().getNRows();

				for (int i = 0; i < n; i++) {
					constructZLagRecord(zLagTransform, iMissTrans.getRow(i), i);
					reducerResult.getProvMeans().update(zlagPredictorsAndTarget);
				}
			}
		}
	}

	/**
	 * Constructs the Z record which contains lag predictors and <code>Z</code>
	 * target.
	 * 
	 * @param zLagTransform
	 *            Transformed Z lags.
	 * @param miss
	 *            <code>L<sup>-1</sup>I</code>.
	 * @param locationIndex
	 *            Index of location.
	 */
	private void constructZLagRecord(
			SequenceValues<double[]> zLagTransform, double[] miss,
			int locationIndex) {

		// This is the index of the newest time step in the window.
		int iLagStart = zLagTransform.getLowerIndexOfSequences()
				+ zLagTransform.getSizeOfSequences() - 1;

		// The indicator row has gzCount entries. When Q is empty there is nothing to copy.
		if (miss.length > 0) {
			System.arraycopy(miss, 0, zlagPredictorsAndTarget, arLag,
					miss.length);
		}

		zlagPredictorsAndTarget[zlagPredictorsAndTarget.length - 1] = zLagTransform
				.getValue(iLagStart)[locationIndex];

		// The lags walk back from the newest step. For example, lower 5 and size 3 give a target
		// from step 7, lag 0 from step 6 and lag 1 from step 5.
		for (int i = 0; i < arLag; i++) {
			iLagStart--;
			zlagPredictorsAndTarget[i] = zLagTransform
					.getValue(iLagStart)[locationIndex];
		}
	}

	/**
	 * Gets <code>ProvMeansState</code>.
	 * 
	 * @return <code>ProvMeansState</code>.
	 */
	public ACSerializable getReduceResult() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("get RefitArModelReduceResult");
		}

		return reducerResult;
	}
}
