/*
 * Carries the values every reducer needs in common: the alpha coefficients, the matHInv matrix, a
 * location count, the record indexes recordsQ, a time index span and the design matrix.
 * writeObject and readObject stream these fields as a pair. On the reading side an instance is
 * built with the no-argument constructor and filled by readObject before any getter is used.
 */
package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RefitRegressionModelRedShareData implements ACSerializable {
	private static final long serialVersionUID = -7925999115135746108L;

	public String copyright() {
		return "Copyright Example Analytics 2011";
	}

	private double[] alphaArray = null;
	private DenseSymMatrix matHInv = null;
	private RecordSTIndexes recordsQ;
	private int locationNum;// uniqLoc
	private Span timeIndexRange;
	private LiteDesignMatrix matDesign = null;

	/**
	 * Stores the given references directly with no copying, so later changes to the arrays or
	 * matrices passed in show through here.
	 */
	public RefitRegressionModelRedShareData(double[] alphaArr, DenseSymMatrix matHInv, int locationNum,
			RecordSTIndexes recordsQ, Span timeIndexRange, LiteDesignMatrix matDesign) {
		this.alphaArray = alphaArr;
		this.matHInv = matHInv;
		this.locationNum = locationNum;
		this.recordsQ = recordsQ;
		this.timeIndexRange = timeIndexRange;
		this.matDesign = matDesign;
	}

	/**
	 * Leaves every field unset; used by readers that fill the object through readObject.
	 */
	public RefitRegressionModelRedShareData() {

	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Field order is alpha array, matHInv, locationNum, timeIndexRange, recordsQ, matDesign,
		// and readObject reads in exactly this order, so the two methods must change together.
		// Every object field must be set, since each is written through a call on it.
		ACSerializationUtils.writeDoubleArray(alphaArray, dataOutput);

		matHInv.writeObject(dataOutput);
		dataOutput.writeInt(locationNum);
		timeIndexRange.writeObject(dataOutput);
		recordsQ.writeObject(dataOutput);
		matDesign.writeObject(dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Builds fresh component objects and fills them from the stream, replacing whatever was
		// held before, then returns this.
		alphaArray = ACSerializationUtils.readDoubleArray(dataInput);

		matHInv = new DenseSymMatrix();
		matHInv.readObject(dataInput);
		locationNum = dataInput.readInt();
		timeIndexRange = new Span();
		timeIndexRange.readObject(dataInput);
		recordsQ = new RecordSTIndexes();
		recordsQ.readObject(dataInput);
		matDesign = new LiteDesignMatrix();
		matDesign.readObject(dataInput);

		return this;
	}

	public double[] getAlphaArray() {
		return alphaArray;
	}

	public void setAlphaArray(double[] alphaArray) {
		this.alphaArray = alphaArray;
	}

	public DenseSymMatrix getMatHInv() {
		return matHInv;
	}

	public void setMatHInv(DenseSymMatrix matHInv) {
		this.matHInv = matHInv;
	}

	public RecordSTIndexes getRecordsQ() {
		return recordsQ;
	}

	public void setRecordsQ(RecordSTIndexes recordsQ) {
		this.recordsQ = recordsQ;
	}

	public int getLocationNum() {
		return locationNum;
	}

	public void setLocationNum(int locationNum) {
		this.locationNum = locationNum;
	}

	public Span getTimeIndexRange() {
		return timeIndexRange;
	}

	public void setTimeIndexRange(Span timeIndexRange) {
		this.timeIndexRange = timeIndexRange;
	}

	public LiteDesignMatrix getMatDesign() {
		return matDesign;
	}

}
