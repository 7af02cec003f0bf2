package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Key made of a node id and a predictor index.
 */
public class Key implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = -623102428195348410L;

	/** parent node id */
	private int nodeID = -1;

	/** available predictor index used in the {@link #nodeID} node. */
	private int predictorIndex = -1;

	/**
	 * The no-argument form is for deserialization; both fields stay -1 until readObject fills
	 * them.
	 */
	public Key() {

	}

	/**
	 * Constructor
	 * @param nodeID parent node id, can be root or non-terminal leaves.
	 * @param predictorIndex available predictor index used in the {@link #nodeID} node.
	 */
	public Key(final int nodeID, final int predictorIndex) {
		super();
		this.nodeID = nodeID;
		this.predictorIndex = predictorIndex;
	}

	/**
	 * @return the nodeID
	 */
	public int getNodeID() {
		return this.nodeID;
	}

	/**
	 * @return the predictorIndex
	 */
	public int getPredictorIndex() {
		return this.predictorIndex;
	}

	/**
	 * To short string
	 * @return
	 */
	public String toShortString() {
		// The format is nodeID_predictorIndex, for example "3_7".
		return Integer.toString(this.nodeID) + "_" + Integer.toString(this.predictorIndex);
	}

	@Override
	public String toString() {
		return "Key [nodeID=" + this.nodeID + ", predictorIndex=" + this.predictorIndex + "]";
	}

	public void writeObject(final DataOutput dataOutput) throws IOException {
		// The field order here must match readObject.
		dataOutput.writeInt(this.nodeID);
		dataOutput.writeInt(this.predictorIndex);
	}

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		this.nodeID = dataInput.readInt();
		this.predictorIndex = dataInput.readInt();

		return this;
	}

	@Override
	public int hashCode() {
		// Hashing and equality use exactly the same two fields, so equal keys hash alike in maps.
		// For example, Key(1,2) hashes to 31*32+2 = 994.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.nodeID;
		result = prime * result + this.predictorIndex;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Classes are compared exactly, so an instance of a subclass never equals a plain Key.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final Key other = (Key) obj;
		if (this.nodeID != other.nodeID) {
			return false;
		}
		if (this.predictorIndex != other.predictorIndex) {
			return false;
		}
		return true;
	}
}
