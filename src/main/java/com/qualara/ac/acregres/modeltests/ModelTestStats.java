package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests of model effects, one entry per tested effect in the order tested: the test
 * statistics, the L matrix of the hypothesis and the model parameters (1-based) its rows stand
 * for.
 */
public class ModelTestStats implements ACSerializable {

	private List<TestStats> testStats = new ArrayList<TestStats>();
	private List<DenseRectMatrix> lMatrices = new ArrayList<DenseRectMatrix>();
	private List<List<Integer>> rowIndices = new ArrayList<List<Integer>>();

	/**
	 * Adds a test with a copy of its L matrix (the matrix passed in is reused by the callers).
	 */
	public void addTestStatsAndLMatrix(TestStats stats, DenseRectMatrix lMatrix) {
		testStats.add(stats);
		lMatrices.add(lMatrix == null ? null : new DenseRectMatrix(lMatrix));
	}

	public void addRowIndices(List<Integer> indices) {
		rowIndices.add(new ArrayList<Integer>(indices));
	}

	public int getNumberOfTests() {
		return testStats.size();
	}

	public TestStats getTestStats(int index) {
		return testStats.get(index);
	}

	public DenseRectMatrix getLMatrix(int index) {
		return lMatrices.get(index);
	}

	public List<Integer> getRowIndices(int index) {
		return rowIndices.get(index);
	}

	/**
	 * Appends the tests of another object, as when several mappers each tested some effects.
	 */
	public void merge(ModelTestStats other) {
		testStats.addAll(other.testStats);
		lMatrices.addAll(other.lMatrices);
		rowIndices.addAll(other.rowIndices);
	}

	public void writeObject(DataOutput output) throws IOException {
		output.writeInt(testStats.size());
		for (int i = 0; i < testStats.size(); i++) {
			testStats.get(i).writeObject(output);
			DenseRectMatrix l = lMatrices.get(i);
			output.writeBoolean(l != null);
			if (l != null) {
				l.writeObject(output);
			}
		}
		output.writeInt(rowIndices.size());
		for (List<Integer> rows : rowIndices) {
			output.writeInt(rows.size());
			for (Integer row : rows) {
				output.writeInt(row);
			}
		}
	}

	public Object readObject(DataInput input) throws IOException {
		testStats = new ArrayList<TestStats>();
		lMatrices = new ArrayList<DenseRectMatrix>();
		rowIndices = new ArrayList<List<Integer>>();
		int n = input.readInt();
		for (int i = 0; i < n; i++) {
			testStats.add((TestStats) new TestStats().readObject(input));
			DenseRectMatrix l = null;
			if (input.readBoolean()) {
				l = new DenseRectMatrix();
				l.readObject(input);
			}
			lMatrices.add(l);
		}
		int m = input.readInt();
		for (int i = 0; i < m; i++) {
			int size = input.readInt();
			List<Integer> rows = new ArrayList<Integer>(size);
			for (int j = 0; j < size; j++) {
				rows.add(input.readInt());
			}
			rowIndices.add(rows);
		}
		return this;
	}
}
