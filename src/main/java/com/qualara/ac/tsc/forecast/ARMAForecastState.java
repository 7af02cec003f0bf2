/*
 * Forecasts an ARIMA model with transfer-function predictors from a saved end-of-span state, and
 * writes point forecasts and prediction variances into the caller's series. Forecast first runs
 * each predictor's history and future values through its transfer function. It then hands the
 * summed outputs, the last target values and the subclass's noise history and innovations to
 * AMModel.ForecastFrom. From the forecasts it recovers the predicted noise and keeps it, with the
 * transfer outputs, for getPredNoise and getFutureTF. SetXHistory fills each predictor's history
 * before forecasting, and every field except those two results is serialized in a fixed order.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.ac.tsc.spec.TSModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of an ARIMA model after its span: the last transformed target values the
 * differencing needs, and per predictor its last values and transfer-function outputs. The
 * subclasses hold the noise state of their estimation method.
 */
public abstract class ARMAForecastState extends ForecastState {
	protected AMModelSpec modelSpec;
	protected double[] parmVector;
	protected double[] parmSEVector;
	protected double[] finalActualZ;
	protected double[] finalPredZ;
	/**
	 * Coefficients of the target's differencing polynomial, lag 0 first; the default {1.0} means
	 * no differencing, so Forecast takes no past target values.
	 */
	protected double[] targetDiffCoeffs = new double[] { 1.0 };
	/**
	 * The five lists below are indexed by predictor, in the order of the model spec's predictors,
	 * and SetXHistory grows them together.
	 */
	protected List<double[]> finalX = new ArrayList<double[]>();
	protected List<double[]> finalTFInput = new ArrayList<double[]>();
	protected List<double[]> omaValues = new ArrayList<double[]>();
	protected List<double[]> deltaValues = new ArrayList<double[]>();
	protected List<double[]> xDiffCoeffs = new ArrayList<double[]>();
	/**
	 * Set only by Forecast, so it is null before the first call, and it is not serialized.
	 */
	private TSDataSeries predNoise;
	private TSDataSeries futureTF;

	protected ARMAForecastState() {
	}

	protected ARMAForecastState(TSSpan stateSpan, AMModelSpec modelSpec, double[] parmVector, double[] parmSEVector,
			double[] finalActualZ, double[] finalPredZ) {
		super(stateSpan);
		this.modelSpec = modelSpec;
		this.parmVector = parmVector;
		this.parmSEVector = parmSEVector;
		// Null arrays become empty so that Forecast and serialization can take their lengths.
		this.finalActualZ = finalActualZ == null ? new double[0] : finalActualZ;
		this.finalPredZ = finalPredZ == null ? new double[0] : finalPredZ;
	}

	/**
	 * The last noise values (oldest first) the forecasts start from.
	 */
	protected abstract double[] lastNoise();

	/**
	 * The last innovations (oldest first).
	 */
	protected abstract double[] lastInnovations();

	/**
	 * Forecasts of the noise, or null to forecast from lastNoise and lastInnovations.
	 */
	protected double[] futureNoise(int horizon) {
		return null;
	}

	public void SetXHistory(int xIndex, double[] x, double[] tfInput, double[] oma, double[] delta,
			double[] diffCoeffs) {
		// Pads every list with empty histories and an identity difference up to xIndex, so
		// predictors can be set in any order.
		while (finalX.size() <= xIndex) {
			finalX.add(new double[0]);
			finalTFInput.add(new double[0]);
			omaValues.add(new double[0]);
			deltaValues.add(new double[0]);
			xDiffCoeffs.add(new double[] { 1.0 });
		}
		// The arrays are stored by reference, so later changes by the caller show up here.
		finalX.set(xIndex, x);
		finalTFInput.set(xIndex, tfInput);
		omaValues.set(xIndex, oma);
		deltaValues.set(xIndex, delta);
		xDiffCoeffs.set(xIndex, diffCoeffs);
	}

	/**
	 * Replaces the last values of a predictor (the inputs of its transfer function's lags) by
	 * those given, the last given last.
	 */
	public void SetFinalX(int xIndex, double[] values) {
		double[] history = finalX.get(xIndex);
		// Only the overlap is copied and the history keeps its length: a history of 3 with 5
		// values takes values[2..4], while a single value replaces only the last slot.
		int n = Math.min(history.length, values.length);
		System.arraycopy(values, values.length - n, history, history.length - n, n);
	}

	public void setTargetDiffCoeffs(double[] coeffs) {
		this.targetDiffCoeffs = coeffs;
	}

	public double[] GetFinalActualZ() {
		return finalActualZ;
	}

	public double[] GetFinalX(int xIndex) {
		return finalX.get(xIndex);
	}

	@Override
	public TSModelSpec GetModelSpec() {
		return modelSpec;
	}

	@Override
	public double[] GetParmVector() {
		return parmVector;
	}

	@Override
	public double[] GetParmSEVector() {
		return parmSEVector;
	}

	@Override
	public void Accept(ForecastStateVisitor visitor) {
		visitor.Visit(this);
	}

	/**
	 * The transfer function of each predictor at the future points: its history and future values
	 * transformed and differenced, through the numerator from lag delay on and the denominator from
	 * its last outputs.
	 */
	private double[] computeFutureTF(TSDataSeriesArray predictors, int horizon) {
		double[] result = new double[horizon];
		List<AMModelSpec.XSpec> xSpecs = modelSpec.GetXSpecs();
		AMModel model = new AMModel(modelSpec, parmVector);
		for (int i = 0; i < xSpecs.size(); i++) {
			AMModelSpec.XSpec xs = xSpecs.get(i);
			// SetXHistory must have been called for every predictor index, because finalX.get
			// throws for a missing one.
			double[] history = finalX.get(i);
			TSTransformSpec fn = new TSTransformSpec(xs.function, 0, 0, 0);
			// raw holds the transformed history followed by horizon future values; a missing
			// future series gives NaN values.
			double[] raw = new double[history.length + horizon];
			for (int t = 0; t < history.length; t++) {
				raw[t] = fn.Transform(history[t]);
			}
			TSDataSeries future = predictors != null && i < predictors.size() ? predictors.get(i) : null;
			for (int h = 0; h < horizon; h++) {
				raw[history.length + h] = fn.Transform(future == null ? Double.NaN : future.get(h));
			}
			double[] c = xDiffCoeffs.get(i);
			double[] tfHistory = finalTFInput.get(i);
			double[] tf = new double[tfHistory.length + horizon];
			System.arraycopy(tfHistory, 0, tf, 0, tfHistory.length);
			// Numerator coefficients sit at k..k+numerator and denominator coefficients right
			// after them, which is how the two loops below read them.
			int k = model.TFParmStart(i);
			for (int h = 0; h < horizon; h++) {
				int t = history.length + h;
				double value = 0.0;
				for (int j = 0; j <= xs.numerator; j++) {
					// With delay 0, numerator 1 and a history of 3, h = 0 reads raw[3] (the first
					// future value) and raw[2] (the last history value).
					int lag = t - xs.delay - j;
					double xd = 0.0;
					for (int m = 0; m < c.length; m++) {
						// Applies the differencing polynomial; a lag before the start of raw makes
						// the term NaN rather than zero.
						xd += c[m] * (lag - m >= 0 ? raw[lag - m] : Double.NaN);
					}
					value += parmVector[k + j] * xd;
				}
				int tt = tfHistory.length + h;
				for (int j = 1; j <= xs.denominator; j++) {
					// The denominator feeds back earlier outputs, including those just computed
					// for earlier horizons, and treats outputs before the stored history as zero.
					value += parmVector[k + xs.numerator + j] * (tt - j >= 0 ? tf[tt - j] : 0.0);
				}
				// Stored so that later horizons can use this output as a lagged term.
				tf[tt] = value;
				// The outputs of all predictors are summed into one value per horizon.
				result[h] += value;
			}
		}
		return result;
	}

	@Override
	public void Forecast(TSDataSeriesArray predictors, int horizon, TSDataSeries forecasts, TSDataSeries predVar) {
		double[] tf = computeFutureTF(predictors, horizon);
		double[] outZ = new double[horizon];
		double[] outVar = new double[horizon];
		int dd = targetDiffCoeffs.length - 1;
		// Passes only the last dd target values, the ones the differencing polynomial reaches back
		// to.
		double[] lastZ = AMModel.tail(finalActualZ, finalActualZ.length, Math.min(dd, finalActualZ.length));
		AMModel.ForecastFrom(modelSpec, parmVector, lastNoise(), lastInnovations(), futureNoise(horizon), lastZ, tf,
				horizon, outZ, outVar);
		// Both output series are resized to the horizon before they are filled.
		forecasts.SetLength(horizon);
		predVar.SetLength(horizon);
		for (int h = 0; h < horizon; h++) {
			forecasts.set(h, outZ[h]);
			predVar.set(h, outVar[h]);
		}
		futureTF = new TSDataSeries(tf);
		double constant = modelSpec.HasConstant() ? parmVector[0] : 0.0;
		double[] noise = new double[horizon];
		for (int h = 0; h < horizon; h++) {
			// Rebuilds the differenced forecast from the level forecasts; with coefficients {1,
			// -1}, h = 0 gives outZ[0] - lastZ[0] and h = 1 gives outZ[1] - outZ[0].
			double w = outZ[h];
			for (int i = 1; i < targetDiffCoeffs.length; i++) {
				int t = h - i;
				// Steps before the horizon come from lastZ, counted from its end, so finalActualZ
				// must hold at least dd values.
				w += targetDiffCoeffs[i] * (t >= 0 ? outZ[t] : lastZ[lastZ.length + t]);
			}
			// What remains after removing the constant and the transfer-function part is the noise
			// forecast.
			noise[h] = w - constant - tf[h];
		}
		predNoise = new TSDataSeries(noise);
	}

	@Override
	public TSDataSeries getPredNoise() {
		return predNoise;
	}

	@Override
	public TSDataSeries getFutureTF() {
		return futureTF;
	}

	private static void writeList(List<double[]> list, DataOutput dataOutput) throws IOException {
		// Writes the count first so that readList can size the list and read back exactly that
		// many arrays.
		dataOutput.writeInt(list.size());
		for (double[] one : list) {
			ACSerializationUtils.writeDoubleArray(one, dataOutput);
		}
	}

	private static List<double[]> readList(DataInput dataInput) throws IOException {
		int n = dataInput.readInt();
		List<double[]> list = new ArrayList<double[]>(n);
		for (int i = 0; i < n; i++) {
			list.add(ACSerializationUtils.readDoubleArray(dataInput));
		}
		return list;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// Fields are read in exactly the order writeObject writes them; predNoise and futureTF are
		// not part of the stream.
		modelSpec = ACSerializationUtils.readObject(AMModelSpec.class, dataInput);
		parmVector = ACSerializationUtils.readDoubleArray(dataInput);
		parmSEVector = ACSerializationUtils.readDoubleArray(dataInput);
		finalActualZ = ACSerializationUtils.readDoubleArray(dataInput);
		finalPredZ = ACSerializationUtils.readDoubleArray(dataInput);
		targetDiffCoeffs = ACSerializationUtils.readDoubleArray(dataInput);
		finalX = readList(dataInput);
		finalTFInput = readList(dataInput);
		omaValues = readList(dataInput);
		deltaValues = readList(dataInput);
		xDiffCoeffs = readList(dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeObject(AMModelSpec.class, modelSpec, dataOutput);
		ACSerializationUtils.writeDoubleArray(parmVector, dataOutput);
		ACSerializationUtils.writeDoubleArray(parmSEVector, dataOutput);
		ACSerializationUtils.writeDoubleArray(finalActualZ, dataOutput);
		ACSerializationUtils.writeDoubleArray(finalPredZ, dataOutput);
		ACSerializationUtils.writeDoubleArray(targetDiffCoeffs, dataOutput);
		writeList(finalX, dataOutput);
		writeList(finalTFInput, dataOutput);
		writeList(omaValues, dataOutput);
		writeList(deltaValues, dataOutput);
		writeList(xDiffCoeffs, dataOutput);
	}
}
