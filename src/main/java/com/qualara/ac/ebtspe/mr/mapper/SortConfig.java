package com.qualara.ac.ebtspe.mr.mapper;

/**
 * How the mapper lays out its output for one job: whether a constant key comes first (all
 * records in one group), the output positions (0 entity, 1 time, 2 event type, 3 event value)
 * the records are grouped on and then ordered by within a group, the input fields written out
 * (by their index in the VarList) and the input fields a record must have valid values in.
 */
public class SortConfig {
	private final boolean key1Const;
	private final int[] sortKey1;
	private final int[] sortKey2;
	private final int[] outVarIndex;
	private final int[] checkVarIndex;

	public SortConfig(boolean key1Const, int[] sortKey1, int[] sortKey2, int[] outVarIndex, int[] checkVarIndex) {
		this.key1Const = key1Const;
		this.sortKey1 = sortKey1;
		this.sortKey2 = sortKey2;
		this.outVarIndex = outVarIndex;
		this.checkVarIndex = checkVarIndex;
	}

	public boolean isKey1Const() {
		return key1Const;
	}

	public int[] getSortKey1() {
		return sortKey1;
	}

	public int[] getSortKey2() {
		return sortKey2;
	}

	public int[] getOutVarIndex() {
		return outVarIndex;
	}

	public int[] getCheckVarIndex() {
		return checkVarIndex;
	}
}
