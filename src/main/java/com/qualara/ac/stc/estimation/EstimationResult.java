/*
 * Collects EstimationResultRecords, serialized as a count followed by each record. merge appends
 * the other result's records and counts how many merges have happened.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EstimationResult implements ACSerializable, Mergeable<EstimationResult> {
	private static final long serialVersionUID = -7217390234724521212L;

	private List<EstimationResultRecord> results;
	
	/**
	 * Counts merge calls, not records. It is not serialized, so a deserialized result starts at 0.
	 */
	private int mergedCount = 0;

	public EstimationResult() {
		results = new ArrayList<EstimationResultRecord>();
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.results.size());
		
		for (int i = 0; i < this.results.size(); i++) {
			ACSerializationUtils.writeObject(EstimationResultRecord.class, this.results.get(i), dataOutput);
		}
	}

	public Object readObject(DataInput dataInput) throws IOException {
		int size = dataInput.readInt();
		// Clears the list first, so reading replaces the content rather than appending to it.
		this.results.clear();
		
		for (int i = 0; i < size; i++) {
			EstimationResultRecord record = ACSerializationUtils.readObject(EstimationResultRecord.class, dataInput);
			this.results.add(record);
		}
		
		return this;
	}

	@Override
	public void merge(EstimationResult result) {
		EstimationResult other = result;
		for (int i = 0; i < other.results.size(); i++) {
			this.results.add(other.results.get(i));
		}
		this.mergedCount++;
	}

	public int getNMerged() {
		return this.mergedCount;		
	}

	public void AddRecord(EstimationResultRecord record) {
		this.results.add(record);
	}
	
	public List<EstimationResultRecord> getResults() {
		return this.results;
	}
}
