/*
 * Carries one mapper's unit of work: an optional target field plus a list of series fields that
 * grows through addSeries. It serializes the target first and then the series list, and readObject
 * reads them back in that same order, so the two methods must change together.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnalysisInstruction implements ACSerializable {
	public String copyright() { return "Copyright Example Corp. 2011"; }	
	
	// target
	private FieldID target;
	
	/**
	 * Starts empty and only grows; readObject swaps in a new list, so references taken earlier
	 * from getSeries no longer reflect the instance.
	 */
	private ArrayList<FieldID> series = new ArrayList<FieldID>();
	
	public AnalysisInstruction() {
		
	}

	public AnalysisInstruction(final FieldID target) {
		this.target = target;
	}	
	
	public FieldID getTarget() { return this.target; }
	public void setTarget(final FieldID target) { this.target = target; }
	
	public void addSeries(final FieldID s) {
		this.series.add(s);
	}
	public List<FieldID> getSeries() { return this.series; }
	
	/*
	 * Serialization 
	 */
	
	@Override
	public Object readObject(final DataInput d) throws IOException {
		// A null target is written through the same utility, so a target-less instruction
		// round-trips.
		this.target = ACSerializationUtils.readObject(FieldID.class, d);
		this.series = ACSerializationUtils.readObjectArrayList(FieldID.class, d);
		return this;
	}

	@Override
	public void writeObject(final DataOutput d) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, target, d);
		ACSerializationUtils.writeObjectList(FieldID.class, series, d);
	}	
	
	@Override
	public String toString() { 
		return "AnalysisInstruction [series=" + series + ", target=" + target + "]"; 
	}
}
