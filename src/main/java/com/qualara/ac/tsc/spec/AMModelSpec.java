/*
 * Describes the structure of an ARIMA model: its nonseasonal and seasonal orders, its constant,
 * its estimation method, its outliers and one XSpec transfer function per predictor. Callers use
 * it to size parameter vectors through ParmCount and to get polynomial degrees from GetARMADegrees
 * and GetXDegrees. The constructor turns a season length of 1 or less into 0 and sets the seasonal
 * orders to zero, so seasonal terms only appear with a real season. readObject must read exactly
 * the sequence writeObject writes, after the superclass's transform spec.
 */
package com.qualara.ac.tsc.spec;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.outlier.TSOutlierSpecList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ARIMA model: the orders (p, d, q)(P, D, Q) of a season length, whether it has a constant, how
 * it is estimated, its outliers and a transfer function per predictor. The parameters come in
 * this order: constant, AR, seasonal AR, MA, seasonal MA, then per predictor the numerator (lags 0
 * to its degree) and the denominator coefficients.
 */
public class AMModelSpec extends TSModelSpec {

	/**
	 * The transfer function of one predictor: numerator and denominator degrees, delay, the
	 * differencing and the function applied to the predictor.
	 */
	public static class XSpec implements ACSerializable {
		public String name = "";
		/**
		 * The numerator has this degree plus one coefficients (lags 0 to degree), and ParmCount
		 * counts it that way.
		 */
		public int numerator;
		public int denominator;
		public int delay;
		public int nonSeasonalDiff;
		/**
		 * Counted in seasons. GetXDegrees multiplies it by the model's season length.
		 */
		public int seasonalDiff;
		public BFSharedConst.TSFunctionType function = BFSharedConst.TSFunctionType.kNone;

		public XSpec() {
		}

		public XSpec(String name, int numerator, int denominator, int delay, int nonSeasonalDiff, int seasonalDiff,
				BFSharedConst.TSFunctionType function) {
			this.name = name;
			this.numerator = numerator;
			this.denominator = denominator;
			this.delay = delay;
			this.nonSeasonalDiff = nonSeasonalDiff;
			this.seasonalDiff = seasonalDiff;
			this.function = function;
		}

		@Override
		public Object readObject(DataInput dataInput) throws IOException {
			// Reads in the order writeObject writes: the name, five ints, then the function as a
			// string.
			name = ACSerializationUtils.readString(dataInput);
			numerator = dataInput.readInt();
			denominator = dataInput.readInt();
			delay = dataInput.readInt();
			nonSeasonalDiff = dataInput.readInt();
			seasonalDiff = dataInput.readInt();
			function = BFSharedConst.TSFunctionType.fromString(ACSerializationUtils.readString(dataInput));
			return this;
		}

		@Override
		public void writeObject(DataOutput dataOutput) throws IOException {
			ACSerializationUtils.writeString(name, dataOutput);
			dataOutput.writeInt(numerator);
			dataOutput.writeInt(denominator);
			dataOutput.writeInt(delay);
			dataOutput.writeInt(nonSeasonalDiff);
			dataOutput.writeInt(seasonalDiff);
			ACSerializationUtils.writeString(function.toString(), dataOutput);
		}
	}

	/**
	 * sp, sd and sq are zero unless seasonLength is above zero when built through the constructor.
	 * readObject takes them as stored.
	 */
	private int p, d, q, sp, sd, sq;
	private int seasonLength;
	private boolean constant = true;
	private BFSharedConst.AMEstimationMethod estimationMethod = BFSharedConst.AMEstimationMethod.kCLS;
	private TSOutlierSpecList outliers = new TSOutlierSpecList();
	private List<XSpec> xSpecs = new ArrayList<XSpec>();

	public AMModelSpec() {
	}

	public AMModelSpec(int p, int d, int q, int sp, int sd, int sq, int seasonLength, boolean constant) {
		this.p = p;
		this.d = d;
		this.q = q;
		// For example, orders (1,1,1)(1,1,1) with a season length of 1 become season length 0 and
		// seasonal orders (0,0,0).
		this.seasonLength = seasonLength > 1 ? seasonLength : 0;
		this.sp = this.seasonLength > 0 ? sp : 0;
		this.sd = this.seasonLength > 0 ? sd : 0;
		this.sq = this.seasonLength > 0 ? sq : 0;
		this.constant = constant;
	}

	public int[] GetOrders() {
		return new int[] { p, d, q, sp, sd, sq };
	}

	public boolean HasConstant() {
		return constant;
	}

	public int GetSeasonLength() {
		return seasonLength;
	}

	public int GetSecondSeasonLength() {
		return 0;
	}

	/**
	 * The degrees of the AR and MA polynomials with the seasonal factors multiplied in.
	 */
	public void GetARMADegrees(int[] np, int[] nq) {
		// The arrays are one-element output parameters. With p = 1, sp = 1 and season length 12,
		// np is 13. With q = 1 and sq = 0, nq is 1.
		np[0] = p + sp * seasonLength;
		nq[0] = q + sq * seasonLength;
	}

	public void GetYDiff(int[] nonSeasonal, int[] seasonal, int[] secondSeasonal) {
		nonSeasonal[0] = d;
		seasonal[0] = sd;
		secondSeasonal[0] = 0;
	}

	/**
	 * The numerator and denominator degrees of a predictor, and its delay plus the points its
	 * differencing takes.
	 */
	public void GetXDegrees(int xIndex, int[] numeratorDegree, int[] denominatorDegree, int[] diffNDelayDegree) {
		// An index outside xSpecs throws IndexOutOfBoundsException.
		XSpec x = xSpecs.get(xIndex);
		numeratorDegree[0] = x.numerator;
		denominatorDegree[0] = x.denominator;
		// Delay 2, one nonseasonal and one seasonal difference with season length 12 give 15. With
		// season length 0, seasonal differencing adds nothing.
		diffNDelayDegree[0] = x.delay + x.nonSeasonalDiff + x.seasonalDiff * seasonLength;
	}

	public List<XSpec> GetXSpecs() {
		return xSpecs;
	}

	public void AddXSpec(XSpec x) {
		xSpecs.add(x);
	}

	public BFSharedConst.AMEstimationMethod GetEstimationMethod() {
		return estimationMethod;
	}

	public void SetEstimationMethod(BFSharedConst.AMEstimationMethod estimationMethod) {
		this.estimationMethod = estimationMethod;
	}

	public TSOutlierSpecList GetOutliers() {
		return outliers;
	}

	@Override
	public int ParmCount(boolean incVariance) {
		// For example, a constant with p = 1, sp = 1, q = 1 and sq = 0 counts 4. A predictor with
		// numerator 2 and denominator 1 adds 4, for 8, and the variance makes it 9.
		int count = (constant ? 1 : 0) + p + sp + q + sq;
		for (XSpec x : xSpecs) {
			count += x.numerator + 1 + x.denominator;
		}
		return count + (incVariance ? 1 : 0);
	}

	@Override
	public AMModelSpec clone() {
		// The stored orders are already normalised, so passing them through the constructor again
		// leaves them unchanged.
		AMModelSpec spec = new AMModelSpec(p, d, q, sp, sd, sq, seasonLength, constant);
		spec.estimationMethod = estimationMethod;
		// Outliers are rebuilt entry by entry so the clone can change its list on its own.
		spec.outliers = copyOutliers(outliers);
		// A new list, but it holds the same XSpec objects as the original.
		spec.xSpecs = new ArrayList<XSpec>(xSpecs);
		// The transform spec object is shared with the original, not copied.
		spec.SetYTransformSpec(GetYTransformSpec());
		return spec;
	}

	private static TSOutlierSpecList copyOutliers(TSOutlierSpecList source) {
		TSOutlierSpecList copy = new TSOutlierSpecList();
		for (int i = 0; i < source.Count(); i++) {
			copy.Add(source.GetType(i), source.GetTimePoint(i));
		}
		return copy;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// The array holds the orders in GetOrders order: p, d, q, sp, sd, sq.
		int[] orders = ACSerializationUtils.readIntArray(dataInput);
		p = orders[0];
		d = orders[1];
		q = orders[2];
		sp = orders[3];
		sd = orders[4];
		sq = orders[5];
		seasonLength = dataInput.readInt();
		constant = dataInput.readBoolean();
		// Maps the written string back with valueOf, which throws IllegalArgumentException for a
		// name it does not know.
		estimationMethod = BFSharedConst.AMEstimationMethod.valueOf(ACSerializationUtils.readString(dataInput));
		outliers = ACSerializationUtils.readObject(TSOutlierSpecList.class, dataInput);
		xSpecs = ACSerializationUtils.readObjectArrayList(XSpec.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeIntArray(GetOrders(), dataOutput);
		dataOutput.writeInt(seasonLength);
		dataOutput.writeBoolean(constant);
		ACSerializationUtils.writeString(estimationMethod.toString(), dataOutput);
		ACSerializationUtils.writeObject(TSOutlierSpecList.class, outliers, dataOutput);
		ACSerializationUtils.writeObjectList(XSpec.class, xSpecs, dataOutput);
	}

	@Override
	public String toString() {
		// For example, ARIMA(0,1,1)(0,1,1)12. A non-seasonal model ends in 0.
		return "ARIMA(" + p + "," + d + "," + q + ")(" + sp + "," + sd + "," + sq + ")" + seasonLength;
	}
}
