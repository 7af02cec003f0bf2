package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A binary split of a node: the predictor, the categories (or bins) that go left and those that
 * go right, and the weight of the cases on each side. A value in neither list goes right.
 */
public class SplitRule implements ACSerializable {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/**
	 * The categories of one side of the split.
	 */
	public static class Side {
		private List<Integer> categoricals;

		Side(List<Integer> categoricals) {
			this.categoricals = categoricals;
		}

		public List<Integer> getCategoricals() {
			return categoricals;
		}
	}

	private int variableIndex = -1;
	private Side left = new Side(new ArrayList<Integer>());
	private Side right = new Side(new ArrayList<Integer>());
	private long leftCaseCount;
	private long rightCaseCount;
	/** impurity decrease of the split */
	private double improvement;

	public SplitRule() {
	}

	public SplitRule(int variableIndex, List<Integer> left, List<Integer> right,
			long leftCaseCount, long rightCaseCount, double improvement) {
		this.improvement = improvement;
		this.variableIndex = variableIndex;
		this.left = new Side(new ArrayList<Integer>(left));
		this.right = new Side(new ArrayList<Integer>(right));
		this.leftCaseCount = leftCaseCount;
		this.rightCaseCount = rightCaseCount;
	}

	public int getVariableIndex() {
		return variableIndex;
	}

	public void setVariableIndex(int variableIndex) {
		this.variableIndex = variableIndex;
	}

	public Side getLeft() {
		return left;
	}

	public Side getRight() {
		return right;
	}

	public boolean isLeft(int category) {
		return left.categoricals.contains(category);
	}

	public long getLeftCaseCount() {
		return leftCaseCount;
	}

	public long getRightCaseCount() {
		return rightCaseCount;
	}

	/**
	 * @return the decrease of impurity (Gini or squared error, case weighted) the split gives
	 */
	public double getImprovement() {
		return improvement;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(variableIndex);
		out.writeDouble(improvement);
		ACSerializationUtils.writeIntList(left.categoricals, out);
		ACSerializationUtils.writeIntList(right.categoricals, out);
		out.writeLong(leftCaseCount);
		out.writeLong(rightCaseCount);
	}

	public Object readObject(DataInput in) throws IOException {
		variableIndex = in.readInt();
		improvement = in.readDouble();
		left = new Side(ACSerializationUtils.readIntArrayList(in));
		right = new Side(ACSerializationUtils.readIntArrayList(in));
		leftCaseCount = in.readLong();
		rightCaseCount = in.readLong();
		return this;
	}

	@Override
	public String toString() {
		return "SplitRule [var=" + variableIndex + ", left=" + left.categoricals + ", right="
				+ right.categoricals + "]";
	}
}
