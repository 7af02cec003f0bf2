package com.qualara.ac.tsc.model.arima;

/**
 * A polynomial in the lag operator B: coefficients of B^0, B^1, ... B^n.
 */
public class AMPolyLag {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final double[] coeffs;

	public AMPolyLag(double[] coeffs) {
		this.coeffs = coeffs;
	}

	/**
	 * 1 - c1 B^lag - c2 B^(2 lag) - ...: the form of an AR or MA factor with coefficients c.
	 */
	public static AMPolyLag Factor(double[] c, int lag) {
		double[] result = new double[c.length * lag + 1];
		result[0] = 1.0;
		for (int i = 0; i < c.length; i++) {
			result[(i + 1) * lag] = -c[i];
		}
		return new AMPolyLag(result);
	}

	/**
	 * (1 - B^lag)^times.
	 */
	public static AMPolyLag Difference(int lag, int times) {
		AMPolyLag result = new AMPolyLag(new double[] { 1.0 });
		for (int i = 0; i < times; i++) {
			result = result.Multiply(Factor(new double[] { 1.0 }, lag));
		}
		return result;
	}

	public AMPolyLag Multiply(AMPolyLag other) {
		double[] result = new double[coeffs.length + other.coeffs.length - 1];
		for (int i = 0; i < coeffs.length; i++) {
			for (int j = 0; j < other.coeffs.length; j++) {
				result[i + j] += coeffs[i] * other.coeffs[j];
			}
		}
		return new AMPolyLag(result);
	}

	public int Degree() {
		return coeffs.length - 1;
	}

	public double[] GetCoeffs() {
		return coeffs;
	}

	/**
	 * The first n coefficients of this polynomial divided by the other one (whose constant is 1).
	 */
	public double[] Divide(AMPolyLag denominator, int n) {
		double[] psi = new double[n];
		double[] den = denominator.coeffs;
		for (int j = 0; j < n; j++) {
			double value = j < coeffs.length ? coeffs[j] : 0.0;
			for (int i = 1; i <= j && i < den.length; i++) {
				value -= den[i] * psi[j - i];
			}
			psi[j] = value;
		}
		return psi;
	}
}
