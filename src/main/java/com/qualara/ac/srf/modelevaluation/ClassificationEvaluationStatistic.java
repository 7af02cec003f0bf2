package com.qualara.ac.srf.modelevaluation;

import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/*
 * This class is used by SRF for classification.
 * It stores the classification table and provides accuracy, true positive rate and G-mean measures.
 */
public class ClassificationEvaluationStatistic extends EvaluationStatistic  {
	private static final long serialVersionUID = 1L;

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private DenseRectMatrix classificationTable = null;
	private int nMerged = 0;
	private int nCategory = 0;

	public ClassificationEvaluationStatistic() {
		super(null, null);
		nMerged = 0;
		classificationTable = null;
	}

	/**
	 * Builds a square table with one row and one column per target category.
	 */
	public ClassificationEvaluationStatistic(int nCategory) {
		super(null, null);
		this.nCategory = nCategory;
		classificationTable = new DenseRectMatrix(nCategory, nCategory);

		nMerged = 0;
	}

	public ClassificationEvaluationStatistic(int nCategory, 
		boolean isClassificationTalbe) {
		super(null, null);
		this.nCategory = nCategory;
		if (isClassificationTalbe)
			classificationTable = new DenseRectMatrix(nCategory, nCategory);
		else
			classificationTable = null;

		nMerged = 0;
	}
	
	/**
	 * the overall predictive accuracy is the % of cases correctly classified
	 * by the model
	 * 
	 * @return double accuracy, missing value if bad
	 */
	@Override
	public double getAccuracy() {
		return meanVariance.getMean();		
	}

	/**
	 * this function returns a classification table with the dimensions of
	 * target's domain by target's domain where downward diagonal elements are
	 * true (observed) class frequencies and off-diagnal elements are
	 * false-classification frequencies
	 * 
	 * used for classification
	 * @return DenseRectMatrix class table
	 */
	@Override
	public DenseRectMatrix getClassificationTable() {
		return classificationTable;
	}

	/**
	 * writing out contents
	 * 
	 * @param out DataOutput
	 * @throws IOException
	 */
	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Layout after the superclass data is nCategory, a table flag, then rows, cols and the
		// cells row by row. readObject must read them in the same order.
		super.writeObject(out);
		out.writeInt(nCategory);
		if (null == classificationTable)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			int rowN = classificationTable.getNRows();
			int colN = classificationTable.getNCols();
			out.writeInt(rowN);
			out.writeInt(colN);
			for (int row = 0; row < rowN; row++) {
				for (int col = 0; col < colN; col++) {
					out.writeDouble(classificationTable.getElem(row, col));
				}
			}
		}
		
	}
	
	/**
	 * reading contents written by writeObject
	 * 
	 * @param input DataInput
	 * @return Object this ClassificationEvaluationStatistic
	 * @throws IOException
	 */
	@Override
	public Object readObject(DataInput input) throws IOException {
		super.readObject(input);
		nCategory = input.readInt();
		boolean isClassificationTable = input.readBoolean();
		// When the flag is false, the current table is kept as it is rather than cleared.
		if (isClassificationTable) {
			int rowN = input.readInt();
			int colN = input.readInt();
			classificationTable = new DenseRectMatrix(rowN, colN);
			for (int row = 0; row < rowN; row++) {
				for (int col = 0; col < colN; col++) {
					classificationTable.setElem(row, col, input.readDouble());
				}		
			}
		}
		return this;
	}
	
	/**
	 * used in CV, to find how many trees are merged so far
	 * 
	 * @return nMerged the number of times this object is merged
	 */
	public int getNMerged() {
		return nMerged;
	}
	
	/**
	 * merging statistics from another evaluation object
	 * @param other the EvaluationStatistic need to merge. Note the other object
	 * should be a ClassificationEvaluationStatistic
	 */
	@Override
	public void merge(EvaluationStatistic other) {
		// Other types are ignored entirely, so neither the superclass state nor nMerged changes.
		if (!(other instanceof ClassificationEvaluationStatistic))
			return;

		super.merge(other);
		ClassificationEvaluationStatistic theOther = (ClassificationEvaluationStatistic)other;
		
		if (null == classificationTable) {
			// This takes the other object's table itself, not a copy, so later merges into this
			// one also change it in the other.
			classificationTable = theOther.classificationTable;
			nCategory = theOther.nCategory;
		}
		else if (null != theOther.classificationTable){
			int nCol = classificationTable.getNCols();
			int nRow = classificationTable.getNRows();
			// Tables of a different shape are not added, but the superclass merge and nMerged
			// still count the call.
			if (nCol == theOther.classificationTable.getNCols() && 
				nRow == theOther.classificationTable.getNRows()) {
				double temp = 0;
				for (int i = 0; i < nRow; i++) {
					for (int j = 0; j < nCol; j++) {
						temp = classificationTable.getElem(i, j);
						classificationTable.setElem(i, j, temp+theOther.classificationTable.getElem(i, j));
					}
				}
			}
		}

		nMerged++;
	}

	@Override
	public void update(double yObserved, double yPredicted, double fw, boolean isModeling) {
		// Categories are compared after truncation to int. A hit adds 1 and a miss adds 0 to the
		// weighted mean, so the mean is the weighted accuracy.
		double x = (int)yObserved==(int)yPredicted?1:0;

		meanVariance.update(x, fw);
		
		// While modeling, only the accuracy is kept; the table is filled only in final evaluation.
		if (isModeling || null == classificationTable)
			return;

		// Rows are predicted categories and columns are observed ones.
		int row = (int)yPredicted;
		int col = (int)yObserved;
		double val = classificationTable.getElem(row, col) + fw;
		classificationTable.setElem(row, col, val);
	}

	@Override
	public double[] getTruePositiveRate() {
		if (null == classificationTable)
			return null;

		double[] TPR = new double[nCategory];
		double sum = 0.0;
		// TPR[j] is the diagonal cell over the column sum for observed class j. For example, 7
		// hits among 10 weighted cases gives 0.7.
		for (int j = 0; j < nCategory; j++) {
			sum = 0.0;
			for (int i = 0; i < nCategory; i++) {
				sum += classificationTable.getElem(i, j);
			}
			TPR[j] = classificationTable.getElem(j, j)/sum;
		}
		return TPR;
	}

	@Override
	public double getGmean() {
		double[] TPR = getTruePositiveRate();
		if (null == TPR)
			return MissingValue.getMissing();
		double product = 1.0;
		int n = TPR.length;
		for (int i = 0; i < TPR.length; i++) {
			// Missing and zero rates are left out of both the product and the count. Rates 0.8, 0
			// and 0.5 give (0.8*0.5)^(1/2), about 0.632.
			if (!MissingValue.isMissing(TPR[i]) && 0 != Double.compare(TPR[i], 0.0))
				product *= TPR[i];
			else
				n--;
		}
		
		double gMean = MissingValue.getMissing();
		// If every rate was dropped, the result stays missing.
		if (0 < n)
			gMean = Math.pow(product, 1.0/n);
		return gMean;
	}
	
	/**
	 * return the overall accuracy
	 */
	@Override
	public double getAcc() {
		return getAccuracy();
	}
}
