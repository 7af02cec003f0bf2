package com.qualara.ac.generalizedlinear.base;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RealVal;

import java.util.List;

/**
 * Iterates over records held in memory as encoded rows (one double per variable, as
 * {@link GLEFilterRecordIterator} gives them). Each record's fields are the row's values;
 * {@link GLEEncodedRecordIterator} takes them as they are instead of encoding them again.
 */
public class GLECachedRecordIterator implements RecordIterator {

	private final List<double[]> rows;
	private int index = 0;

	public GLECachedRecordIterator(List<double[]> rows) {
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return index < rows.size();
	}

	@Override
	public Record next() {
		final double[] row = rows.get(index++);
		return new Record() {
			@Override
			public DataVal getField(int pos) {
				return new RealVal(row[pos]);
			}

			@Override
			public int getNumFields() {
				return row.length;
			}
		};
	}

	@Override
	public float getProgress() {
		return rows.isEmpty() ? 1f : index / (float) rows.size();
	}
}
