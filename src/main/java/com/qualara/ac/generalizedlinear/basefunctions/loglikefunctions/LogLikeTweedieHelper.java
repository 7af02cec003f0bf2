package com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;

import org.apache.commons.math3.special.Gamma;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The series of the Tweedie density (1 &lt; p &lt; 2, a compound Poisson-gamma distribution): for
 * y &gt; 0 the density is exp((y theta - kappa) / phi) / y times W(y, phi, p), with W the sum over
 * j &gt;= 1 of W_j = z^j / (Gamma(1 + j) Gamma(-j alpha)), alpha = (2 - p) / (1 - p) and log z =
 * -alpha log y + alpha log(p - 1) - (1 - alpha) log phi - log(2 - p) (Dunn and Smyth). The terms
 * peak near j = y^(2 - p) / (phi (2 - p)).
 * <p>
 * Over the data, the helper keeps the extremes of log z and of that peak for phi = 1; from them
 * {@link #findLU} gives the range of j the sums need for a given phi.
 */
public class LogLikeTweedieHelper implements ACSerializable {

	/** terms below the largest by more than this (in logs) are left out */
	private static final double LOG_TOL = 37.0;

	private double power = 1.5;
	private double maxLogz = Double.NEGATIVE_INFINITY;
	private double minLogz = Double.POSITIVE_INFINITY;
	private double maxj = Double.NEGATIVE_INFINITY;
	private double minj = Double.POSITIVE_INFINITY;

	public LogLikeTweedieHelper() {
	}

	/**
	 * @param power the Tweedie power p
	 */
	public LogLikeTweedieHelper(double power) {
		this.power = power;
	}

	/**
	 * Takes a response value into the extremes (zero and missing values add nothing).
	 */
	public void update(double y) {
		if (y > 0) {
			double logz = logz(y, 1.0, power);
			double j = Math.pow(y, 2.0 - power) / (2.0 - power);
			maxLogz = Math.max(maxLogz, logz);
			minLogz = Math.min(minLogz, logz);
			maxj = Math.max(maxj, j);
			minj = Math.min(minj, j);
		}
	}

	/**
	 * Takes the extremes of another helper.
	 */
	public void merge(LogLikeTweedieHelper other) {
		maxLogz = Math.max(maxLogz, other.maxLogz);
		minLogz = Math.min(minLogz, other.minLogz);
		maxj = Math.max(maxj, other.maxj);
		minj = Math.min(minj, other.minj);
	}

	public double getMaxLogz() {
		return maxLogz;
	}

	public double getMinLogz() {
		return minLogz;
	}

	public double getMaxj() {
		return maxj;
	}

	public double getMinj() {
		return minj;
	}

	/**
	 * The range of j over which the series of every response is summed for the scale phi: from
	 * well below the smallest peak to well above the largest (the peaks for phi = 1 divided by
	 * phi). Without positive responses the range is 1 to 1.
	 *
	 * @return jLower and jUpper
	 */
	public static Tuple2<Integer, Integer> findLU(double maxLogz, double minLogz, double maxJ, double minJ, double phi,
			double power) {
		if (Double.isInfinite(maxJ) || Double.isNaN(maxJ) || !(phi > 0)) {
			return new Tuple2<Integer, Integer>(1, 1);
		}
		double lo = minJ / phi;
		double hi = maxJ / phi;
		int jLower = (int) Math.max(1.0, Math.floor(lo - 10.0 * Math.sqrt(lo) - 10.0));
		int jUpper = (int) Math.min(Integer.MAX_VALUE / 2, Math.ceil(hi + 10.0 * Math.sqrt(hi) + 10.0));
		return new Tuple2<Integer, Integer>(jLower, Math.max(jLower, jUpper));
	}

	/**
	 * log z of the series at y and phi.
	 */
	public static double logz(double y, double phi, double power) {
		double alpha = (2.0 - power) / (1.0 - power);
		return -alpha * Math.log(y) + alpha * Math.log(power - 1.0) - (1.0 - alpha) * Math.log(phi)
				- Math.log(2.0 - power);
	}

	/**
	 * Sums the series at y &gt; 0 and phi, from the peak outwards within [jLower, jUpper] until the
	 * terms become negligible.
	 *
	 * @return log W, and the mean and the variance of j under the weights W_j / W
	 */
	public static double[] logW(double y, double phi, double power, int jLower, int jUpper) {
		double alpha = (2.0 - power) / (1.0 - power);
		double logz = logz(y, phi, power);
		double peak = Math.pow(y, 2.0 - power) / (phi * (2.0 - power));
		int j0 = (int) Math.max(jLower, Math.min(jUpper, Math.max(1.0, Math.round(peak))));
		double logMax = logTerm(j0, logz, alpha);
		double sum = 0.0, sumJ = 0.0, sumJJ = 0.0;
		for (int j = j0; j <= jUpper; j++) {
			double t = logTerm(j, logz, alpha) - logMax;
			if (t < -LOG_TOL && j > j0) {
				break;
			}
			double w = Math.exp(t);
			sum += w;
			sumJ += w * j;
			sumJJ += w * (double) j * j;
		}
		for (int j = j0 - 1; j >= Math.max(1, jLower); j--) {
			double t = logTerm(j, logz, alpha) - logMax;
			if (t < -LOG_TOL) {
				break;
			}
			double w = Math.exp(t);
			sum += w;
			sumJ += w * j;
			sumJJ += w * (double) j * j;
		}
		double mean = sumJ / sum;
		return new double[] { logMax + Math.log(sum), mean, sumJJ / sum - mean * mean };
	}

	private static double logTerm(int j, double logz, double alpha) {
		return j * logz - Gamma.logGamma(1.0 + j) - Gamma.logGamma(-j * alpha);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(power);
		dataOutput.writeDouble(maxLogz);
		dataOutput.writeDouble(minLogz);
		dataOutput.writeDouble(maxj);
		dataOutput.writeDouble(minj);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		power = dataInput.readDouble();
		maxLogz = dataInput.readDouble();
		minLogz = dataInput.readDouble();
		maxj = dataInput.readDouble();
		minj = dataInput.readDouble();
		return this;
	}
}
