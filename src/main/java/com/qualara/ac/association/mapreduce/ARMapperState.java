package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.association.dictionary.ItemSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A class for the state of mapper processing of dataset
 * 
 * The state of mapper consists of item set currently being processed,
 * frequent item sets already identified, level (item set size)
 */
public class ARMapperState implements ACSerializable {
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
	 * Item set currently being processed
	 */
    private List<Integer> items = new ArrayList<Integer>();
	/**
     * The hash set of frequent item sets identified so far
     */
	private HashSet<ItemSet> setList = null;
	/**
     * Item set size (level) of frequent item sets identified so far
     */
	private int level = 0;
	/**
	 * Constructor
	 */
	public ARMapperState() {
	}
	/**
	 * Get item set currently being processed
	 * @return list of items (codes) in the processed item set 
	 */
	public List<Integer> getItems() {
		return items;
	}
	/**
	 * Set item set currently being processed 
	 * @param items list of items (codes) in the processed item set
	 */
	public void setItems(List<Integer> items) {
		this.items = items;
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The layout is the items list, then the set count, the sets, and finally level.
		// readObject must consume them in this order.
		ACSerializationUtils.writeIntList(items, dataOutput);
		if (setList == null) {
			dataOutput.writeInt(0);
		} else {
			// HashSet iteration order is unspecified, so the sets may be written in any order. The
			// reader puts them back into a HashSet, so the order carries no meaning.
			dataOutput.writeInt(setList.size());
			Iterator<ItemSet> it = setList.iterator();
			while(it.hasNext()) {
				ItemSet its = it.next();
				its.writeObject(dataOutput);
			}
		}
		// Level comes after the sets, so a reader must consume every set before it can read level.
		dataOutput.writeInt(level);
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#readObject(java.io.DataInput)
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		items = ACSerializationUtils.readIntArrayList(dataInput);
		int len = dataInput.readInt();
		// Zero sets leaves setList unassigned, which is null on a freshly built object.
		if (len > 0) {
			setList = new HashSet<ItemSet>(len);
			for (int i=0; i<len; i++) {
				ItemSet set = new ItemSet();
				set.readObject(dataInput);
				setList.add(set);
			}
		}
		level = dataInput.readInt();
		return this;
	}


	/**
	 * @return the setList
	 */
	public HashSet<ItemSet> getSetList() {
		return setList;
	}
	/**
	 * @param setList the setList to set
	 */
	public void setSetList(HashSet<ItemSet> setList) {
		this.setList = setList;
	}
	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}
	/**
	 * @param level the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}


}
