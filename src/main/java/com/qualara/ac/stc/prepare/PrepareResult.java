/*
 * Holds one piece of prepare-phase output, or the merge of many: time and target stats, a sorted
 * location lookup, neighbor info, location labels, label conflicts, and a count of merged results.
 * Every part is optional and may be null, and a producer fills only what it has. writeObject and
 * readObject use one fixed field order, with a flag or count before each part, and a null part is
 * written as 0. merge folds another result into this one and mutates this object, adopting the
 * other's objects by reference wherever this side has none.
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.utils.LocationsUtils;
import com.qualara.ac.stc.utils.XYComparator;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PrepareResult implements ACSerializable, Mergeable<PrepareResult> {
	public String copyright() {
	  return "Copyright Example Corp. 2011";
	}

	private static final Logger log = Logger.getLogger(PrepareResult.class);

	private static final long serialVersionUID = -8728844729811903144L;
	
	/**
	 * Locations with labels
	 */
	private Map<STPoint, DataVal> 	locLabels 	= null;
	/**
	 * Each entry is a pair of two different labels seen for the same point.
	 */
	private Set<Tuple2<DataVal, DataVal> > conflicts = null;
   
   /**
    * Time, Target ranges
    */
	private TimeTargetStats	ttInfo = null;
   /**
    * Locations Lookup
    */
	STLocations			locationsLU = null;
	/**
	 * Holds the neighbor index arrays that the reducer computes for locationsLU.
	 */
	NeighborsInfo		neighbors = null;
   /**
    * Number of merged results
    */
	private int 			nMerged = 0;

	public
	Map<STPoint, DataVal> 	getLocationLabels()
	{ return locLabels;	}

	public
	void	addLocLabel(STPoint point, DataVal label)
	{
		// Null labels and null points are ignored, so a missing label never enters the map and
		// never counts as a conflict.
		if ((label == null) || (point == null))
			return;
		
		if (locLabels == null)
			locLabels = new HashMap<STPoint, DataVal>();
		
		DataVal oldLabel = locLabels.get(point);
		// The first label for a point is kept. A different later label is only recorded as a (new,
		// old) pair: labels A then B for one point keep A and add (B, A).
		if (oldLabel == null)
			locLabels.put(point, label);
		else if (!oldLabel.equals(label))
		{
			if (conflicts == null)
				conflicts = new HashSet<Tuple2<DataVal, DataVal> >();
			// label conflict
			conflicts.add(new Tuple2<DataVal, DataVal>(label, oldLabel));
		}
	}
	
	public TimeTargetStats getInfo() {
		return ttInfo;
	}
	
	public void setInfo(TimeTargetStats info) {
		this.ttInfo = info;
		// Setting stats marks this result as one merged part. A null argument leaves nMerged
		// unchanged.
		if (info != null)
			nMerged = 1;
	}

	public STLocations getLocationsLU() {
		return locationsLU;
	}

	public void setLocationsLU(STLocations locationsLU) {
		this.locationsLU = locationsLU;
	}

	public NeighborsInfo getNeighbors() {
		return neighbors;
	}

	public void setNeighbors(NeighborsInfo neighbors) {
		this.neighbors = neighbors;
	}

	public Map<STPoint, DataVal> getLocLabels() {
		return locLabels;
	}

	public void setLocLabels(Map<STPoint, DataVal> locLabels) {
		this.locLabels = locLabels;
	}

	public Set<Tuple2<DataVal, DataVal>> getConflicts() {
		return conflicts;
	}

	public void setConflicts(Set<Tuple2<DataVal, DataVal>> conflicts) {
		this.conflicts = conflicts;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		// Stats, locations and neighbors are each written as an int flag, 1 followed by the object
		// or 0 alone. Then come the label count with point and label pairs, the conflict count
		// with label pairs, and finally nMerged. readObject reads them back in exactly this order.
		if (ttInfo == null)
		{
			dataOutput.writeInt(0);
		}
		else
		{
			dataOutput.writeInt(1);
			ttInfo.writeObject(dataOutput);
		}
		
		if (locationsLU == null)
		{
			dataOutput.writeInt(0);
		}
		else
		{
			dataOutput.writeInt(1);
			locationsLU.writeObject(dataOutput);
		}
		
		if (neighbors == null)
		{
			dataOutput.writeInt(0);
		}
		else
		{
			dataOutput.writeInt(1);
			neighbors.writeObject(dataOutput);
		}
		
		if (locLabels == null)
		{	// write as 0
			dataOutput.writeInt(0);
		}
		else
		{
			// A null map and an empty map are both written as count 0, so both read back as no
			// labels.
			dataOutput.writeInt(locLabels.size());
			// now dump all labels
			for (Map.Entry<STPoint, DataVal> pair : locLabels.entrySet()) {
				pair.getKey().writeObject(dataOutput);
				ACSerializationUtils.writeDataVal(pair.getValue(), dataOutput);
		    } // end for through labels
		} // end if label
		
		if (conflicts == null)
		{	// write as 0
			dataOutput.writeInt(0);
		}
		else
		{
			dataOutput.writeInt(conflicts.size());
			// now dump all conflicts
			for (Tuple2<DataVal, DataVal> pair : conflicts) {
				ACSerializationUtils.writeDataVal(pair.first, dataOutput);
				ACSerializationUtils.writeDataVal(pair.second, dataOutput);
		    } // end for through conflicts
		} // end if conflicts
		
		dataOutput.writeInt(nMerged);
	} // end writeObject

	public Object readObject(DataInput dataInput) throws IOException {
		int tmp = dataInput.readInt();
		// Only a flag of 1 builds an object. Any other value leaves the field as it was before the
		// call.
		if (tmp == 1)
		{
			ttInfo = new TimeTargetStats();
			ttInfo.readObject(dataInput);
		}
		
		tmp = dataInput.readInt();
		if (tmp == 1)
		{
			// The container is built with 2 dimensions before its contents are read, to hold x and
			// y points.
			locationsLU = new STLocations(2);
			locationsLU.readObject(dataInput);
		}
		
		tmp = dataInput.readInt();
		if (tmp == 1)
		{
			neighbors = new NeighborsInfo();
			neighbors.readObject(dataInput);
		}
		
		tmp = dataInput.readInt();
		// A count of 0 leaves locLabels untouched, which is null on a fresh object.
		if (tmp > 0)
		{
			locLabels  = new HashMap<STPoint, DataVal>();
			for(int i = 0; i < tmp; i++)
			{	// and the labels
				STPoint point = new STPoint();
				point.readObject(dataInput);

				DataVal label = ACSerializationUtils.readDataVal(dataInput);
				locLabels.put(point, label);
			}
		}
		
		tmp = dataInput.readInt();
		if (tmp > 0)
		{
			conflicts  = new HashSet<Tuple2<DataVal, DataVal> >();
			for(int i = 0; i < tmp; i++)
			{	// and the conflicting labels
				DataVal one = ACSerializationUtils.readDataVal(dataInput);
				DataVal two = ACSerializationUtils.readDataVal(dataInput);
				conflicts.add(new Tuple2<DataVal, DataVal>(one, two));
			}
		}

		nMerged = dataInput.readInt();
		return this;
	} // end readObject

	@Override
	public void merge(PrepareResult other) 
	{
		if (other == null)
			return;
		if (null != other.ttInfo)
		{
			if (null == ttInfo)
				ttInfo = other.ttInfo;
			else
				ttInfo.merge(other.ttInfo);
		}
		
		if (null != other.locationsLU)
		{
			// When both sides have locations, LocationsUtils.merge combines them using
			// XYComparator order. Otherwise the other side's object is adopted as is.
			if (null != locationsLU)
				locationsLU = LocationsUtils.merge(locationsLU, other.locationsLU,
						new XYComparator());
			else
				locationsLU = other.locationsLU;
		}
		
		if (null != other.neighbors)
		{
			if (null == neighbors)
				neighbors = other.neighbors;
			else
				neighbors.merge(other.neighbors);
		}
		
		if (null != other.conflicts)
		{
			if (null == conflicts)
				conflicts = other.conflicts;
			else
				conflicts.addAll(other.conflicts);
		}
		
		if (null != other.locLabels)
		{
			// now add the conflicts
			if (conflicts == null)
				conflicts = new HashSet<Tuple2<DataVal, DataVal> >();
			if (null == locLabels)
			{	// Set the labels to the other labels
				// The other result's map is adopted by reference, so later merges add to that same
				// map.
				locLabels = other.locLabels; 
			}
			else
			{	// merge labels
				for (Map.Entry<STPoint, DataVal> pair : other.locLabels.entrySet()) {
					DataVal oldLabel = locLabels.get(pair.getKey());
					DataVal label = pair.getValue();
					// The existing label is kept and the pair is recorded as (old, new). With P→A
					// here and P→B in the other result, A stays and (A, B) is added; with P→A in
					// both, nothing changes.
					if ( (oldLabel != null) && !oldLabel.equals(label))
					{	// label conflict
						conflicts.add(new Tuple2<DataVal, DataVal>(oldLabel, label));
						// skip it
						continue;
					}
					// Only points without a current label, either absent or mapped to null, take
					// the other side's value. A non-null label is never replaced by null.
					if (oldLabel == null)
						// Not replacing non-null old label with null label
						locLabels.put(pair.getKey(), pair.getValue());
				} // end conflicts check
			} // end if null
		} // it
		
		// Counts add up. For example, three mapper results that each called setInfo give 3.
		nMerged += other.nMerged;
	} // end merge

	public int getNMerged() {
		return nMerged;
	}

	@Override
	public String toString() {
		String result = "PrepareResult [";
		if (ttInfo != null)
			result += "info=" + ttInfo;
		if (locationsLU != null)
			result += " locationsLU=" + locationsLU;
		if (neighbors != null)
			result += " neighbors=" + neighbors;
		if (locLabels != null)
			result += " Location labels for " + locLabels.size() + " locations.";
		if ((conflicts != null) && !conflicts.isEmpty())
			result += " Location labels conflicts: " + conflicts.size();
		result += "]";
		return result;
	}
}
