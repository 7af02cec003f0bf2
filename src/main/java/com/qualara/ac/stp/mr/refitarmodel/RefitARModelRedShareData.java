package com.qualara.ac.stp.mr.refitarmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class facilitates the <code>RefitArModelReducer</code> process.
 * Instances of this class represent the shared data that the 
 * <code>RefitArModelReducer</code> instances needed.
 * 
 */
public class RefitARModelRedShareData implements ACSerializable {

	/**
	 * Indicates serial version of the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instance to store <code>H<sup>-1</sup></code> matrix elements.
	 */
	private DenseSymMatrix matHsInv;
	
	/**
	 * Instance to store records information.
	 */
	private RecordSTIndexes recordsQZ;

	/**
	 * Gets the copyright information.
	 * @return the string of copyright information of this class.
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Constructor.
	 */
	public RefitARModelRedShareData() {
	}

	/**
	 * Constructor.
	 * 
	 * @param matHsInv <code>H<sup>-1</sup></code> matrix.
	 * @param recordsQZ records <code>Q</code> information
	 */
	public RefitARModelRedShareData(DenseSymMatrix matHsInv, RecordSTIndexes recordsQZ) {
		// Both fields must be set before writeObject; the no-argument constructor leaves them null
		// and is meant to be filled by readObject.
		this.matHsInv = matHsInv;
		this.recordsQZ = recordsQZ;
	}

	/**
	 * Gets <code>H<sup>-1</sup></code> matrix.
	 * 
	 * @return the matHsInv
	 */
	public DenseSymMatrix getMatHsInv() {
		return matHsInv;
	}

	/**
	 * Gets the records information.
	 * 
	 * @return the recordsQZ
	 */
	public RecordSTIndexes getRecordsQZ() {
		return recordsQZ;
	}
	
	/**
	 * Writes this object to output stream.
	 * 
	 * @param dataOutput output stream
	 * @throws IOException throws exception if error occurred.
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The write order, H inverse then the records, must match the read order in readObject.
		matHsInv.writeObject(dataOutput);
		recordsQZ.writeObject(dataOutput);
	}

	/**
	 * Reads data from a given input stream and sets to the object.
	 * 
	 * @param dataInput input stream
	 * @return this object with filled data
	 * @throws IOException throws exception if error occurred.
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		// Fresh instances are created so that reading never depends on what an earlier read left
		// behind.
		matHsInv = new DenseSymMatrix();
		matHsInv.readObject(dataInput);
		recordsQZ = new RecordSTIndexes();
		recordsQZ.readObject(dataInput);
		return this;
	}

}
