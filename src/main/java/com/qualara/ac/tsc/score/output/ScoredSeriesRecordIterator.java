/*
 * Turns maps from series key to values into records, lazily walking a sequence of such maps
 * (blocks) and the entries of each. hasNext advances past exhausted or null blocks until an entry
 * is available. next then builds one record from that entry: the key's codes go into the fields
 * listed by dimMetricFieldIndex, and the values become a list of reals. Fields that are not set
 * stay null.
 */
package com.qualara.ac.tsc.score.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The records of scored series: one per series of the results, with the series' field values (the
 * codes, or the values they stand for when the data is not encoded), the values field holding the
 * series' values, and the other fields empty.
 */
public class ScoredSeriesRecordIterator implements RecordIterator {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final boolean isDataEncoded;
	private final int[] dimMetricFieldIndex;
	private final int valuesFieldIndex;
	private final VarList outputVarList;
	private final Iterator<Map<FieldID, double[]>> blocks;
	/**
	 * Entries of the block being read; it starts empty so that the first hasNext pulls the first
	 * block.
	 */
	private Iterator<Map.Entry<FieldID, double[]>> current = Collections.<Map.Entry<FieldID, double[]>> emptyList()
			.iterator();

	public ScoredSeriesRecordIterator(boolean isDataEncoded, int[] dimMetricFieldIndex, int valuesFieldIndex,
			VarList outputVarList, Map<FieldID, double[]> scoredRes) {
		// Wraps a single map as a one-block sequence.
		this(isDataEncoded, dimMetricFieldIndex, valuesFieldIndex, outputVarList,
				Collections.singletonList(scoredRes).iterator());
	}

	/**
	 * Over the results of each block of series in turn.
	 */
	public ScoredSeriesRecordIterator(boolean isDataEncoded, int[] dimMetricFieldIndex, int valuesFieldIndex,
			VarList outputVarList, final Traversable<Map<FieldID, double[]>> scoredRes) {
		// Adapts the Traversable by forwarding hasNext and next, so blocks are pulled one at a
		// time as records are read.
		this(isDataEncoded, dimMetricFieldIndex, valuesFieldIndex, outputVarList, new Iterator<Map<FieldID, double[]>>() {
			public boolean hasNext() {
				return scoredRes.hasNext();
			}

			public Map<FieldID, double[]> next() {
				return scoredRes.next();
			}
		});
	}

	private ScoredSeriesRecordIterator(boolean isDataEncoded, int[] dimMetricFieldIndex, int valuesFieldIndex,
			VarList outputVarList, Iterator<Map<FieldID, double[]>> blocks) {
		this.isDataEncoded = isDataEncoded;
		this.dimMetricFieldIndex = dimMetricFieldIndex;
		this.valuesFieldIndex = valuesFieldIndex;
		this.outputVarList = outputVarList;
		this.blocks = blocks;
	}

	@Override
	public boolean hasNext() {
		// A loop rather than an if, so null and empty blocks are skipped until one has entries or
		// the blocks run out.
		while (!current.hasNext() && blocks.hasNext()) {
			Map<FieldID, double[]> block = blocks.next();
			if (block != null) {
				current = block.entrySet().iterator();
			}
		}
		return current.hasNext();
	}

	@Override
	public Record next() {
		if (!hasNext()) {
			// Past the end, next returns null rather than throwing.
			return null;
		}
		Map.Entry<FieldID, double[]> entry = current.next();
		final DataVal[] fields = new DataVal[outputVarList.size()];
		int[] codes = entry.getKey().getDimMetricValue();
		// The i-th code goes to the i-th field position, up to the shorter of the two arrays; any
		// extra codes or positions are ignored.
		for (int i = 0; i < dimMetricFieldIndex.length && i < codes.length; i++) {
			Encoder encoder = outputVarList.getVar(dimMetricFieldIndex[i]).getEncoder();
			// A negative code is written as the raw integer even when decoding, e.g. code -1 gives
			// IntVal(-1).
			fields[dimMetricFieldIndex[i]] = isDataEncoded || codes[i] < 0 ? new IntVal(codes[i]) : encoder.decode(codes[i]);
		}
		List<DataVal> values = new ArrayList<DataVal>();
		for (double v : entry.getValue()) {
			// e.g. values {1.5, missing} give a list holding RealVal 1.5 and a null real.
			values.add(MissingValue.isMissing(v) ? RealVal.makeNull() : new RealVal(v));
		}
		fields[valuesFieldIndex] = new ListVal(DataVal.DataType.REAL, values);
		return new Record() {
			public DataVal getField(int index) {
				return fields[index];
			}

			public int getNumFields() {
				return fields.length;
			}
		};
	}

	@Override
	public float getProgress() {
		// Progress is coarse: 0.5 while records remain and 1.0 once exhausted; calling it may pull
		// the next block.
		return hasNext() ? 0.5f : 1.0f;
	}
}
