package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Result of one test of a predictor against the target: the statistic (chi-square or F), its
 * degrees of freedom, the p-value and the effect size.
 */
public class PValue implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = -2853096532871069112L;

	/** p-value, 1 when no test was possible */
	private double pValue = 1.0;

	/** effect size: Cramer's V for chi-square, eta squared for F */
	private double effectSize = 0.0;

	/** chi-square or F statistic */
	private double statistic = 0.0;

	/** degrees of freedom (numerator for F) */
	private int df1 = 0;

	/** denominator degrees of freedom of F, 0 for chi-square */
	private int df2 = 0;

	public PValue() {
	}

	public PValue(final double pValue, final double effectSize, final double statistic,
					final int df1, final int df2) {
		this.pValue = pValue;
		this.effectSize = effectSize;
		this.statistic = statistic;
		this.df1 = df1;
		this.df2 = df2;
	}

	/**
	 * @return a value below every real result under {@link #compare}
	 */
	public static PValue makeMinPValue() {
		return new PValue(-1.0, Double.MAX_VALUE, 0.0, 0, 0);
	}

	/**
	 * @return a value above every real result under {@link #compare}
	 */
	public static PValue makeMaxPValue() {
		return new PValue(2.0, -1.0, 0.0, 0, 0);
	}

	/**
	 * Orders two results from the most to the least significant: by p-value when growing by
	 * p-values (equal p-values, e.g. both underflowing to 0, are ordered by effect size), else by
	 * effect size, larger first.
	 * @return negative when a is more significant than b, 0 when equal, positive otherwise
	 */
	public static int compare(final PValue a, final PValue b, final boolean isPValue) {
		if (isPValue) {
			final int c = Double.compare(a.pValue, b.pValue);
			if (c != 0) {
				return c;
			}
		}
		return Double.compare(b.effectSize, a.effectSize);
	}

	public double getPValue() {
		return this.pValue;
	}

	public void setPValue(final double pValue) {
		this.pValue = pValue;
	}

	public double getEffectSize() {
		return this.effectSize;
	}

	public void setEffectSize(final double effectSize) {
		this.effectSize = effectSize;
	}

	public double getStatistic() {
		return this.statistic;
	}

	public int getDf1() {
		return this.df1;
	}

	public int getDf2() {
		return this.df2;
	}

	public void writeObject(final DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(this.pValue);
		dataOutput.writeDouble(this.effectSize);
		dataOutput.writeDouble(this.statistic);
		dataOutput.writeInt(this.df1);
		dataOutput.writeInt(this.df2);
	}

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		this.pValue = dataInput.readDouble();
		this.effectSize = dataInput.readDouble();
		this.statistic = dataInput.readDouble();
		this.df1 = dataInput.readInt();
		this.df2 = dataInput.readInt();
		return this;
	}

	@Override
	public String toString() {
		return "PValue [pValue=" + this.pValue + ", effectSize=" + this.effectSize + ", statistic="
						+ this.statistic + ", df1=" + this.df1 + ", df2=" + this.df2 + "]";
	}
}
