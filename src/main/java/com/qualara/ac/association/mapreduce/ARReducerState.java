package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetDictionary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A class for representing reducer state initial for reduce phase of association algorithm 
 * 
 * Specifies dictionary accumulated on mapping phase, level (item set size) 
 * and pre-assigned item sets for antecedents and consequents
 */
public class ARReducerState implements ACSerializable {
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
	 * Dictionary accumulated on mapping phase of processing
	 */
	private SetDictionary dict = null;
	/**
     * Item set size (level) of frequent item sets registered so far
     */
	private int level = 0;
	/**
	 * Item set of pre-assigned codes to be used as superset for items used for antecedents in association rules
	 */
	private ItemSet antSuperset = null;
	/**
	 * Item set of pre-assigned codes to be used as superset for items used for consequent in association rules
	 */
	private ItemSet conSuperset = null;
	/**
	 * Var list that describes variables being processed by association algorithm
	 */
	private VarList varList = null;

	/**
	 * Constructor
	 */
	public ARReducerState() {
	}
	/**
	 * Get dictionary for the reducer state
	 * @return dictionary accumulated on mapping phase of processing  
	 */
	public SetDictionary getDictionary() {
		return dict;
	}
	/**
	 * Set dictionary for the reducer state 
	 * @param dictionary accumulated on mapping phase of processing 
	 */
	public void setDictionary(SetDictionary dictionary) {
		this.dict = dictionary;
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The layout is level, a dictionary flag, then (only if a dictionary is present) the
		// dictionary, the antecedent flag and set, and the consequent flag and set, and finally
		// the var list flag and var list.
		dataOutput.writeInt(level);
		if (dict == null) {
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(1);
			dict.writeObject(dataOutput);
			// The supersets are written only alongside a dictionary. Without a dictionary they are
			// not written, and the reader leaves them null.
			if (antSuperset == null) {
				dataOutput.writeInt(0);
			} else {
				dataOutput.writeInt(1);
				antSuperset.writeObject(dataOutput);
			}
			if (conSuperset == null) {
				dataOutput.writeInt(0);
			} else {
				dataOutput.writeInt(1);
				conSuperset.writeObject(dataOutput);
			}
		}	
		if (varList == null) {
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(1);
			varList.writeObject(dataOutput);
		}
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#readObject(java.io.DataInput)
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		level = dataInput.readInt();
		int len = dataInput.readInt();
		// Any positive flag counts as present here, while the var list flag below must equal
		// exactly 1. The writer emits only 0 or 1, so both checks agree with it.
		if (len > 0) {
			dict = new SetDictionary();
			dict.readObject(dataInput);
			len = dataInput.readInt();
			if (len > 0) {
				antSuperset = new ItemSet();
				antSuperset.readObject(dataInput);
			}
			len = dataInput.readInt();
			if (len > 0) {
				conSuperset = new ItemSet();
				conSuperset.readObject(dataInput);
			}
		}
		// The var list flag is read whether or not a dictionary was present, matching the writer,
		// which always emits it.
		int hasVarList = dataInput.readInt();
		if (hasVarList == 1) {
			varList = new VarList();
			varList.readObject(dataInput);
		}
		return this;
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
	/**
	 * @return the antSuperset
	 */
	public ItemSet getAntSuperset() {
		return antSuperset;
	}
	/**
	 * @param antSuperset the antSuperset to set
	 */
	public void setAntSuperset(ItemSet antSuperset) {
		this.antSuperset = antSuperset;
	}
	/**
	 * @return the conSuperset
	 */
	public ItemSet getConSuperset() {
		return conSuperset;
	}
	/**
	 * @param conSuperset the conSuperset to set
	 */
	public void setConSuperset(ItemSet conSuperset) {
		this.conSuperset = conSuperset;
	}
	/**
	 * Set variable list for this state object
	 * @param varList variable list object
	 */
	public void setVarList(VarList varList) {
		this.varList = varList;
		
	}
	/**
	 * Get variable list for this state object
	 * @return variable list object
	 */
	public VarList getVarList() {
		return varList;
	}	

}
