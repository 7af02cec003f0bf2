/*
 * Keeps per-location statistics keyed by point index, along with the locations they belong to, and
 * serializes both as one unit. Entries arrive through addInfo or setLocationInfo. Before
 * getLocationInfo hands the map out, and right after readObject, optimizeMemory points each
 * neighbor entry at the zJ array of the location it names, so neighbors share arrays instead of
 * holding their own. The optimized flag records that this linking is done, and it stops addInfo
 * until setLocationInfo resets it.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acstem.base.STLocations;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EstimationSharedData implements ACSerializable{

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	private static final long serialVersionUID = -2798064269534073105L;
	private static Logger log = Logger.getLogger(EstimationSharedData.class);
	private STLocations locations;
	private Map<Integer, STCLocationStatistics> locationInfo = new HashMap<Integer, STCLocationStatistics>();
	private boolean optimized = false;

	public EstimationSharedData(){
		
	}
	
	public EstimationSharedData(STLocations loc){
		this.locations = loc;
	}

	/**
	 * record info about the location; ignored once the data has been optimized
	 * @param pointIndex the point's index in its own locations
	 * @param info
	 */
	public void addInfo(int pointIndex, STCLocationStatistics info){
		if(!optimized){
			locationInfo.put(pointIndex, info);
		}
	}

	
	@Override
	public void writeObject(DataOutput out) throws IOException {
		// -1 stands for a null map; the reader then leaves its own map as it is and skips
		// relinking.
		int count = -1;
		if (this.locations != null) {
			// Layout: flag, locations, entry count, then each key followed by its statistics, and
			// readObject reads in the same order. When locations is null only the false flag is
			// written, so the map is not written either.
			out.writeBoolean(true);
			this.locations.writeObject(out);
			if (this.locationInfo != null) {
				count = locationInfo.size();
			}
			out.writeInt(count);
			if (count >= 0) {
				for (Map.Entry<Integer, STCLocationStatistics> e : this.locationInfo.entrySet()) {
					Integer index = e.getKey();
					out.writeInt(index);
					e.getValue().writeObject(out);
				}
			}
		} else {
			out.writeBoolean(false);
		}
	}

	public Object readObject(DataInput in) throws IOException {
		// Cleared first so the map just read gets relinked even if this object was already
		// optimized.
		optimized = false;
		boolean exist = in.readBoolean();
		if (exist) {
			this.locations = new STLocations();
			this.locations.readObject(in);
			int count = in.readInt();
			if (count >= 0) {
				Integer index;
				if (this.locationInfo == null) {
					locationInfo = new HashMap<Integer, STCLocationStatistics>();
				}
				// Clearing stops entries from an earlier state from mixing with the ones being
				// read.
				locationInfo.clear();
				for (int ci = 0; ci < count; ++ci) {
					index = in.readInt();
                    STCLocationStatistics statistics = new STCLocationStatistics();
					statistics.readObject(in);
					locationInfo.put(index, statistics);
				}
				// Neighbor entries come back with null arrays, because only their indices are
				// written, so they are relinked here.
				optimizeMemory();
			}
		}
		return this;
	}
	
	// links each neighbor entry to the zJ array of the referenced location
	private void optimizeMemory(){
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("start optimizeMemory");
		}
        Tuple2<Integer, double[]> nbT;
		List<Tuple2<Integer, double[]>> nbI;
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("Point number:" + locationInfo.size());
		}
		for(Map.Entry<Integer, STCLocationStatistics> e : locationInfo.entrySet()){
			nbI = e.getValue().getNeighborsInfo();
			for(int i=0; i<nbI.size(); i++){
				nbT = nbI.get(i);
				// Each neighbor index must be a key of locationInfo. The tuple then shares that
				// location's zJ array, so changes to its contents show through the neighbor too.
				nbT.second = locationInfo.get(nbT.first).getzJ();
			}
		}
		optimized = true;
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("end optimizeMemory");
		}
	}

	/**
	 * Returns the live map, not a copy, and links neighbors first on the first call after a reset.
	 */
	public Map<Integer, STCLocationStatistics> getLocationInfo() {
		if(!optimized){
			optimizeMemory();
		}
		return locationInfo;
	}

	public void setLocationInfo(
			Map<Integer, STCLocationStatistics> locationInfo) {
		this.locationInfo = locationInfo;
		this.optimized = false;
	}

	public STLocations getLocations() {
		return locations;
	}

	public void setLocations(STLocations locations) {
		this.locations = locations;
	}
	
	
	
}
