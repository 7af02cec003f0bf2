package com.qualara.ac.acregres.modeltests;

import com.qualara.math.matrix.DenseRectMatrix;

/**
 * Contrast matrices among the n categories of a factor: n-1 rows of n columns, each row a
 * contrast of the category means (the rows of every type sum to zero).
 */
public class Contrasts {

	private Contrasts() {
	}

	/**
	 * Each category except the reference against the reference. A reference outside 0..n-1 means
	 * the last category.
	 */
	public static void computeSimpleContrast(int n, int reference, DenseRectMatrix out) {
		int ref = (reference >= 0 && reference < n) ? reference : n - 1;
		init(n, out);
		int row = 0;
		for (int i = 0; i < n; i++) {
			if (i != ref) {
				out.setElem(row, i, 1.0);
				out.setElem(row, ref, -1.0);
				row++;
			}
		}
	}

	/** Each category except the last against the mean of all categories. */
	public static void computeDeviationContrast(int n, DenseRectMatrix out) {
		init(n, out);
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n; j++) {
				out.setElem(i, j, (i == j ? 1.0 : 0.0) - 1.0 / n);
			}
		}
	}

	/** Each category except the last against the mean of the categories after it. */
	public static void computeHelmertContrast(int n, DenseRectMatrix out) {
		init(n, out);
		for (int i = 0; i < n - 1; i++) {
			out.setElem(i, i, 1.0);
			for (int j = i + 1; j < n; j++) {
				out.setElem(i, j, -1.0 / (n - i - 1));
			}
		}
	}

	/** Each category except the first against the mean of the categories before it. */
	public static void computeDifferenceContrast(int n, DenseRectMatrix out) {
		init(n, out);
		for (int i = 1; i < n; i++) {
			out.setElem(i - 1, i, 1.0);
			for (int j = 0; j < i; j++) {
				out.setElem(i - 1, j, -1.0 / i);
			}
		}
	}

	/** Each category except the last against the next one. */
	public static void computeRepeatedContrast(int n, DenseRectMatrix out) {
		init(n, out);
		for (int i = 0; i < n - 1; i++) {
			out.setElem(i, i, 1.0);
			out.setElem(i, i + 1, -1.0);
		}
	}

	/**
	 * Orthonormal polynomial contrasts of degree 1 to n-1 over the metric of the categories (1..n
	 * when no metric is given).
	 */
	public static void computePolynomialContrast(int n, double[] metric, DenseRectMatrix out) {
		init(n, out);
		double[] x = new double[n];
		for (int j = 0; j < n; j++) {
			x[j] = (metric != null && metric.length >= n) ? metric[j] : j + 1;
		}
		double[][] basis = new double[n][n];
		for (int j = 0; j < n; j++) {
			basis[0][j] = 1.0 / Math.sqrt(n);
		}
		for (int d = 1; d < n; d++) {
			double[] v = new double[n];
			for (int j = 0; j < n; j++) {
				v[j] = Math.pow(x[j], d);
			}
			for (int b = 0; b < d; b++) {
				double dot = 0.0;
				for (int j = 0; j < n; j++) {
					dot += v[j] * basis[b][j];
				}
				for (int j = 0; j < n; j++) {
					v[j] -= dot * basis[b][j];
				}
			}
			double norm = 0.0;
			for (int j = 0; j < n; j++) {
				norm += v[j] * v[j];
			}
			norm = Math.sqrt(norm);
			for (int j = 0; j < n; j++) {
				basis[d][j] = norm > 0.0 ? v[j] / norm : 0.0;
				out.setElem(d - 1, j, basis[d][j]);
			}
		}
	}

	private static void init(int n, DenseRectMatrix out) {
		out.resize(Math.max(n - 1, 0), n);
		out.clear();
	}
}
