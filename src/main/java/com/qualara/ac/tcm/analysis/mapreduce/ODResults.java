/*
 * Gathers ODResult entries keyed by field, on top of the status and arguments inherited from
 * AnalysisResult. Merging copies another instance's entries into this map. Serialization writes
 * the parent fields first, then an existence flag, then a count and key/value pairs. readObject
 * undoes this in the same order.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ODResults extends AnalysisResult implements Mergeable<ODResults>, ACSerializable {
	private Map<FieldID, ODResult> results = new HashMap<FieldID, ODResult>();
	
	public ODResults() {
		
	}
	
	public void add(final FieldID fid, final ODResult r) {
		this.results.put(fid, r);
	}	
	public ODResult get(final FieldID fid) {
		return this.results.get(fid);
	}
	
	/*
	 * From interface Mergeable
	 * 
	 * @see com.qualara.ac.acmapreduce.Mergeable#getNMerged()
	 */
	@Override
	public int getNMerged() {
		// Always reports 0 regardless of how many merges took place.
		return 0;
	}

	@Override
	public void merge(final ODResults result) {
		// On a duplicate FieldID, the entry from the incoming result replaces this one's. Only the
		// map is merged; the status code and arguments stay as they are.
		this.results.putAll(result.results);
	}

	@Override
	public Object readObject(final DataInput d) throws IOException {
		super.readObject(d);
		// Cleared first so that a false existence flag leaves results null rather than keeping old
		// entries.
		this.results = null;
		// The flag label must equal the one passed in writeObject.
		if (ACSerializationUtils.readObjectExistFlag("HashMapFieldID2ODResult", d)) {
			int len = d.readInt();
			this.results = new HashMap<FieldID, ODResult>(len);
			for(int i = 0; i < len; i++) {
				this.results.put(ACSerializationUtils.readObject(FieldID.class, d), 
						ACSerializationUtils.readObject(ODResult.class, d));
			}
		}
		
		return this;
	}

	@Override
	public void writeObject(final DataOutput d) throws IOException {
		// Parent fields go first, matching super.readObject at the start of readObject.
		super.writeObject(d);
		ACSerializationUtils.writeObjectExistFlag("HashMapFieldID2ODResult", (this.results != null), d);
		
		if (this.results != null) {
			d.writeInt(this.results.size());
			for(Map.Entry<FieldID, ODResult> entry: this.results.entrySet()) {
				ACSerializationUtils.writeObject(FieldID.class, entry.getKey(), d);
				ACSerializationUtils.writeObject(ODResult.class, entry.getValue(), d);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("ODResults [");
		builder.append("results=").append(this.results)
			   .append("]");
		return builder.toString();
	}
}
