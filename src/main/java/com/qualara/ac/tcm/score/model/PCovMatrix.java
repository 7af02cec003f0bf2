package com.qualara.ac.tcm.score.model;

import com.qualara.math.matrix.DenseSymMatrix;

import java.util.List;

/**
 * store model parameter covariance 
 * 
 *
 */
public class PCovMatrix {

	/**
	 * permission statemet
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * row and col acdataobjectname list 
	 */
	List<String> rowColNameList = null;
	
	/**
	 * covariance of predictors in the TCM model
	 */
	DenseSymMatrix covariance = null;
	
	/**
	 * constructor
	 */
	public PCovMatrix(List<String> rowColNameList, int rowNum) {		
		this.rowColNameList = rowColNameList;
		covariance = new DenseSymMatrix(rowNum);
	}
	
    /**
     * add values to one row in the symmetric covariance matrix
     * @param row
     * @param values
     */
	public void addOneRow(int row, double [] values) {
		 // The values run from the diagonal rightwards: values[i] goes to (row, row+i). For row 2
		 // with three values, cells (2,2), (2,3) and (2,4) are set.
		 for (int i = 0; i < values.length; i++) {
			 covariance.setElem(row, row+i, values[i]);
		 }
	}
	
	public DenseSymMatrix getCovMatrix() {
		return covariance;
	}
	
	public List<String> getFiledNameList() {
		return rowColNameList;
	}	
}
