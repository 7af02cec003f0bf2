/*
 * Carries one mapper's share of the work as three tree lists: the model trees handed to that
 * mapper, the trees already in the model, and the newly reached trees. writeObject and readObject
 * move all three lists through the stream in one fixed order, so the two methods must change
 * together. toString reports only the three list sizes.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.srf.tree.RFTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SmartTreeGrowInstruction implements ACSerializable {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final long serialVersionUID = -3751641290099021271L;
	
	/**
	 * Starts as an empty list so addModelTree works straight after construction, while
	 * inModelTrees and nReachedTrees stay null until a setter or readObject fills them.
	 */
	private List<RFTree> trees = new ArrayList<RFTree>();
	private List<RFTree> inModelTrees; // 1st x trees already inside model
	private List<RFTree> nReachedTrees; // y trees, some stopped/stop by x trees

	/**
	 * Appends to whichever list trees refers to at that moment, including a list passed in through
	 * setTrees.
	 */
	public void addModelTree(RFTree tree) {
		trees.add(tree);
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObjectList(RFTree.class, trees, dataOutput);
		ACSerializationUtils.writeObjectList(RFTree.class, inModelTrees, dataOutput);
		ACSerializationUtils.writeObjectList(RFTree.class, nReachedTrees, dataOutput);
	}

	@SuppressWarnings("unchecked")
	public Object readObject(DataInput dataInput) throws IOException {

		// Reads the lists in the same order writeObject writes them and replaces all three fields,
		// so any tree added to this instance before the call is no longer referenced.
		trees = (List<RFTree>) ACSerializationUtils.readObjectArrayList(RFTree.class, dataInput);
		inModelTrees = (List<RFTree>) ACSerializationUtils.readObjectArrayList(RFTree.class, dataInput);
		nReachedTrees = (List<RFTree>) ACSerializationUtils.readObjectArrayList(RFTree.class, dataInput);
		return this;
	}

	public List<RFTree> getTrees() {
		return trees;
	}
	
	public List<RFTree> getInModelTrees() {
		return inModelTrees;
	}
	
	public List<RFTree> getNReachedTrees() {
		return nReachedTrees;
	}
	
	/**
	 * Each setter stores the caller's list by reference, so later changes the caller makes to that
	 * list show up here.
	 */
	public void setTrees(List<RFTree> trees) {
		this.trees = trees;
	}
	
	public void setInModelTrees(List<RFTree> inModelTrees) {
		this.inModelTrees = inModelTrees;
	}
	
	public void setNReachedTrees(List<RFTree> nReachedTrees) {
		this.nReachedTrees = nReachedTrees;
	}

	/**
	 * A null list prints as 0, so an instruction that only carries inModelTrees and nReachedTrees
	 * can still be logged without a null check at the call site.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{ Model building trees size:");
		if(trees != null) {
			buf.append(trees.size());
		}else {
			buf.append(0);
		}
		buf.append(",In model trees size:");
		if(inModelTrees != null) {
			buf.append(inModelTrees.size());
		}else {
			buf.append(0);
		}
		buf.append(", new finished trees size:");
		if(nReachedTrees != null) {
			buf.append(nReachedTrees.size());
		}else {
			buf.append(0);
		}
		
		buf.append("}");
		return buf.toString();
	}
}
