package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * One location of the init compute job. On the map side it gathers the (time, target) cases of
 * the location; the reducer then fits the target on the time basis (Legendre polynomials of
 * degree 0 to numBasisPolynomials on the time scaled to [-1, 1] over the data's time range) by
 * ordinary least squares: Bj is the coefficient vector and FCMj the covariance of the
 * coefficients, s^2 (X'X)^-1 with s^2 the residual variance. With adjustScale the clustering
 * leaves the level (Bj[0]) out, so FCMj covers the other coefficients only.
 */
public class LocationStats implements ACSerializable {

	private int nCases = 0;
	private double[] times = new double[8];
	private double[] targets = new double[8];
	private double[] bj = null;
	private DenseSymMatrix fcmj = null;
	private int nRepeated = 0;
	private int nConflict = 0;

	/**
	 * Add one case of this location.
	 */
	public void addCase(double time, double target) {
		if (nCases == times.length) {
			times = Arrays.copyOf(times, nCases * 2);
			targets = Arrays.copyOf(targets, nCases * 2);
		}
		times[nCases] = time;
		targets[nCases] = target;
		nCases++;
	}

	/**
	 * Takes the cases of the same location gathered elsewhere.
	 */
	public void merge(LocationStats other) {
		for (int i = 0; i < other.nCases; i++) {
			addCase(other.times[i], other.targets[i]);
		}
		nRepeated += other.nRepeated;
		nConflict += other.nConflict;
	}

	/**
	 * Sorts the cases by time and keeps one case per time. A case repeating an earlier one
	 * exactly counts as repeated; one with another target at the same time counts as a conflict,
	 * and the time keeps the mean of its targets.
	 * 
	 * @return the number of distinct times
	 */
	public int collapseTimes() {
		Integer[] order = new Integer[nCases];
		for (int i = 0; i < nCases; i++) {
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Double.compare(times[a], times[b]));
		double[] t = new double[nCases];
		double[] y = new double[nCases];
		int n = 0;
		int count = 0;
		for (int k = 0; k < nCases; k++) {
			int i = order[k];
			if (n > 0 && times[i] == t[n - 1]) {
				if (targets[i] == targets[order[k - 1]]) {
					nRepeated++;
				} else {
					nConflict++;
				}
				count++;
				y[n - 1] += (targets[i] - y[n - 1]) / count;
			} else {
				t[n] = times[i];
				y[n] = targets[i];
				n++;
				count = 1;
			}
		}
		times = t;
		targets = y;
		nCases = n;
		return n;
	}

	/**
	 * Value of the Legendre polynomials of degree 0 to degree at u.
	 */
	static double[] basis(double u, int degree) {
		double[] p = new double[degree + 1];
		p[0] = 1;
		if (degree > 0) {
			p[1] = u;
		}
		for (int k = 2; k <= degree; k++) {
			p[k] = ((2 * k - 1) * u * p[k - 1] - (k - 1) * p[k - 2]) / k;
		}
		return p;
	}

	/**
	 * Fits the target on the time basis; call after collapseTimes, with more distinct times than
	 * numBasisPolynomials + 1.
	 */
	public void fit(double minTime, double maxTime, int numBasisPolynomials, boolean adjustScale) {
		int p = numBasisPolynomials + 1;
		double half = (maxTime - minTime) / 2;
		double[][] xx = new double[p][p];
		double[] xy = new double[p];
		double[][] rows = new double[nCases][];
		for (int i = 0; i < nCases; i++) {
			double u = half > 0 ? (times[i] - minTime) / half - 1 : 0;
			rows[i] = basis(u, numBasisPolynomials);
			for (int a = 0; a < p; a++) {
				xy[a] += rows[i][a] * targets[i];
				for (int b = 0; b < p; b++) {
					xx[a][b] += rows[i][a] * rows[i][b];
				}
			}
		}
		double[][] inv = invert(xx);
		bj = new double[p];
		for (int a = 0; a < p; a++) {
			for (int b = 0; b < p; b++) {
				bj[a] += inv[a][b] * xy[b];
			}
		}
		double rss = 0;
		for (int i = 0; i < nCases; i++) {
			double fitted = 0;
			for (int a = 0; a < p; a++) {
				fitted += rows[i][a] * bj[a];
			}
			rss += (targets[i] - fitted) * (targets[i] - fitted);
		}
		double s2 = nCases > p ? rss / (nCases - p) : 0;
		int first = adjustScale ? 1 : 0;
		fcmj = new DenseSymMatrix(p - first);
		for (int a = first; a < p; a++) {
			for (int b = first; b <= a; b++) {
				fcmj.setElem(a - first, b - first, s2 * inv[a][b]);
			}
		}
		// the cases are not needed once fitted
		nCases = 0;
		times = new double[0];
		targets = new double[0];
	}

	/**
	 * Gauss-Jordan inverse with partial pivoting; a pivot of zero leaves that row and column 0.
	 */
	static double[][] invert(double[][] m) {
		int n = m.length;
		double[][] a = new double[n][2 * n];
		for (int i = 0; i < n; i++) {
			System.arraycopy(m[i], 0, a[i], 0, n);
			a[i][n + i] = 1;
		}
		for (int c = 0; c < n; c++) {
			int piv = c;
			for (int r = c + 1; r < n; r++) {
				if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
					piv = r;
				}
			}
			double[] tmp = a[c];
			a[c] = a[piv];
			a[piv] = tmp;
			double d = a[c][c];
			if (Math.abs(d) < 1e-12) {
				Arrays.fill(a[c], 0);
				continue;
			}
			for (int j = 0; j < 2 * n; j++) {
				a[c][j] /= d;
			}
			for (int r = 0; r < n; r++) {
				if (r != c && a[r][c] != 0) {
					double f = a[r][c];
					for (int j = 0; j < 2 * n; j++) {
						a[r][j] -= f * a[c][j];
					}
				}
			}
		}
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++) {
			System.arraycopy(a[i], n, inv[i], 0, n);
		}
		return inv;
	}

	public double[] getBj() {
		return bj;
	}

	public DenseSymMatrix getFCMj() {
		return fcmj;
	}

	public int getNRepeated() {
		return nRepeated;
	}

	public int getNConflict() {
		return nConflict;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(nCases);
		for (int i = 0; i < nCases; i++) {
			dataOutput.writeDouble(times[i]);
			dataOutput.writeDouble(targets[i]);
		}
		dataOutput.writeInt(nRepeated);
		dataOutput.writeInt(nConflict);
		dataOutput.writeBoolean(bj != null);
		if (bj != null) {
			dataOutput.writeInt(bj.length);
			for (double b : bj) {
				dataOutput.writeDouble(b);
			}
			fcmj.writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		nCases = dataInput.readInt();
		times = new double[Math.max(nCases, 8)];
		targets = new double[Math.max(nCases, 8)];
		for (int i = 0; i < nCases; i++) {
			times[i] = dataInput.readDouble();
			targets[i] = dataInput.readDouble();
		}
		nRepeated = dataInput.readInt();
		nConflict = dataInput.readInt();
		if (dataInput.readBoolean()) {
			bj = new double[dataInput.readInt()];
			for (int i = 0; i < bj.length; i++) {
				bj[i] = dataInput.readDouble();
			}
			fcmj = new DenseSymMatrix();
			fcmj.readObject(dataInput);
		}
		return this;
	}
}
