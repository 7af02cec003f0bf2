package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.association.dictionary.ItemSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class for representing result produced by single mapper
 * 
 * Specifies frequent item sets collected and total case/transaction
 * count for a dataset processed by the single mapper
 */
public class ARMapperResult implements ACSerializable {
	/**
	 * version for serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * {@inheritDoc}
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/**
     * The list of item sets collected by the mapper
     */
	private List<Tuple2<ItemSet, Integer>> setList = null;
	/**
     * Case/transaction count in dataset processed by the mapper
     */
	private int transCount = 0;
	/**
	 * Number of cases excluded due to weights in dataset processed by the mapper
	 */
	private int excludedW = 0;
	/**
	 * Number of cases excluded due to missing values in dataset processed by the mapper
	 */
	private int excludedUW = 0;
	/**
	 * Number of valid cases in dataset processed by the mapper
	 */
	private int validCases = 0;
	/**
	 * Constructor
	 */
	public ARMapperResult() {
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The write order here (four counts, the set count, then each set with its count) must
		// match readObject exactly, because the stream carries no field tags.
		dataOutput.writeInt(transCount);
		dataOutput.writeInt(excludedW);
		dataOutput.writeInt(excludedUW);
		dataOutput.writeInt(validCases);
		if (setList == null) {
			// A null list is written as zero entries. readObject then never assigns setList, so a
			// new reader object gets null, not an empty list.
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(setList.size());
			Iterator<Tuple2<ItemSet, Integer> > it = setList.iterator();
			while(it.hasNext()) {
				Tuple2<ItemSet, Integer> its = it.next();
				its.first.writeObject(dataOutput);
				// Each item set is followed right away by its count. readObject reads the pairs in
				// this same interleaved order.
				dataOutput.writeInt(its.second.intValue());
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#readObject(java.io.DataInput)
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		transCount = dataInput.readInt();
		excludedW = dataInput.readInt();
		excludedUW = dataInput.readInt();
		validCases = dataInput.readInt();
		int len = dataInput.readInt();
		// A length of zero or less reads no pairs and leaves setList as it was.
		if (len > 0) {
			setList = new ArrayList<Tuple2<ItemSet, Integer>>(len);
			for (int i=0; i<len; i++) {
				ItemSet set = new ItemSet();
				set.readObject(dataInput);
				Integer count = new Integer(dataInput.readInt());
				Tuple2<ItemSet, Integer> pair = new Tuple2<ItemSet, Integer>(set, count);
				setList.add(pair);
			}
		}
		return this;
	}
	/**
	 * @return the setList
	 */
	public List<Tuple2<ItemSet, Integer>> getSetList() {
		return setList;
	}
	/**
	 * @param setList the setList to set
	 */
	public void setSetList(List<Tuple2<ItemSet, Integer>> setList) {
		this.setList = setList;
	}
	/**
	 * @return the transCount
	 */
	public int getTransCount() {
		return transCount;
	}
	/**
	 * @param transCount the transCount to set
	 */
	public void setTransCount(int transCount) {
		this.transCount = transCount;
	}
	/**
	 * @return the excludedW
	 */
	public int getExcludedW() {
		return excludedW;
	}
	/**
	 * @param excludedW the excludedW to set
	 */
	public void setExcludedW(int excludedW) {
		this.excludedW = excludedW;
	}
	/**
	 * @return the excludedUW
	 */
	public int getExcludedUW() {
		return excludedUW;
	}
	/**
	 * @param excludedUW the excludedUW to set
	 */
	public void setExcludedUW(int excludedUW) {
		this.excludedUW = excludedUW;
	}
	/**
	 * @return the validCases
	 */
	public int getValidCases() {
		return validCases;
	}
	/**
	 * @param validCases the validCases to set
	 */
	public void setValidCases(int validCases) {
		this.validCases = validCases;
	}

}
