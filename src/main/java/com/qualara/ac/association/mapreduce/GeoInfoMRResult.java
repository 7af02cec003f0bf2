package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class for representing result produced by geospatial rule reducers
 * 
 * Specifies result collected by single reducer
 */

public class GeoInfoMRResult implements ACSerializable, Mergeable<GeoInfoMRResult> {
	/**
	 * Version ID for incompatible serialization formatting
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * {@inheritDoc}
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	/**
	 * Collection of geospatial rules collected by the reducer 
	 */
	private List<RuleGeoInfo> ruleInfo = null;
	/**
	 * These lists run in parallel with ruleInfo: the entries at the same index belong together,
	 * and all four lists share one length.
	 */
	private List<RuleGeoInfo> antInfo = null;
	private List<RuleGeoInfo> consInfo = null;
	private List<RuleGeoInfo> diffInfo = null;
	/**
	 * Case/transaction count in dataset processed by the reducer 
	 */
	private int transCount = 0;
	/**
	 * Number of cases excluded by the reducer 
	 */
	private int excluded = 0;
	/**
	 * Number of rule geo info objects merged into this results object
	 */
	private int nMerged = 0;
	/**
	 * Constructor
	 */
	public GeoInfoMRResult() {	
	}

	/**
	 * Get geospatial rules collected by the reducer 
	 * @return the list of RuleGeoInfo objects
	 */
	public List<RuleGeoInfo> getRuleInfo() {
		return ruleInfo;
	}

	/**
	 * Set geospatial rules collected by the reducer 
	 * @param ruleInfo the list of RuleGeoInfo objects
	 */
	public void setRuleInfo(List<RuleGeoInfo> ruleInfo) {
		this.ruleInfo = ruleInfo;
	}
	/**
	 * @return the antInfo
	 */
	public List<RuleGeoInfo> getAntInfo() {
		return antInfo;
	}

	/**
	 * @param antInfo the antInfo to set
	 */
	public void setAntInfo(List<RuleGeoInfo> antInfo) {
		this.antInfo = antInfo;
	}
	/**
	 * @return the consInfo
	 */
	public List<RuleGeoInfo> getConsInfo() {
		return consInfo;
	}

	/**
	 * @param consInfo the consInfo to set
	 */
	public void setConsInfo(List<RuleGeoInfo> consInfo) {
		this.consInfo = consInfo;
	}
	/**
	 * @return the diffInfo
	 */
	public List<RuleGeoInfo> getDiffInfo() {
		return diffInfo;
	}

	/**
	 * @param diffInfo the diffInfo to set
	 */
	public void setDiffInfo(List<RuleGeoInfo> diffInfo) {
		this.diffInfo = diffInfo;
	}
	/**
	 * Get case/transaction count in dataset processed by the reducer 
	 * @return the transCount
	 */
	public int getTransCount() {
		return transCount;
	}
	/**
	 * Set case/transaction count in dataset processed by the reducer 
	 * @param transCount the transCount to set
	 */
	public void setTransCount(int transCount) {
		this.transCount = transCount;
	}
	/**
	 * Get number of cases excluded by the reducer 
	 * @return the excluded
	 */
	public int getExcluded() {
		return excluded;
	}
	/**
	 * Set number of cases excluded by the reducer 
	 * @param excluded the excluded to set
	 */
	public void setExcluded(int excluded) {
		this.excluded = excluded;
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The layout is transCount, excluded, then a single length taken from ruleInfo. After that
		// come the entries of ruleInfo, antInfo, consInfo and diffInfo with no separate lengths.
		// nMerged is not written, so it is 0 after readObject.
		dataOutput.writeInt(transCount);
		dataOutput.writeInt(excluded);
		if (ruleInfo == null) {
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(ruleInfo.size());
			Iterator<RuleGeoInfo> it = ruleInfo.iterator();
			while(it.hasNext()) {
				RuleGeoInfo ruleInf = it.next();
				ruleInf.writeObject(dataOutput);
			}
			// When ruleInfo is non-null, the other three lists must be non-null and the same size
			// as ruleInfo. The reader reads exactly that many entries for each list.
			it = antInfo.iterator();
			while(it.hasNext()) {
				RuleGeoInfo ruleInf = it.next();
				ruleInf.writeObject(dataOutput);
			}
			it = consInfo.iterator();
			while(it.hasNext()) {
				RuleGeoInfo ruleInf = it.next();
				ruleInf.writeObject(dataOutput);
			}
			it = diffInfo.iterator();
			while(it.hasNext()) {
				RuleGeoInfo ruleInf = it.next();
				ruleInf.writeObject(dataOutput);
			}			
		}
	}
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.ACSerializable#readObject(java.io.DataInput)
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		transCount = dataInput.readInt();
		excluded = dataInput.readInt();
		// The one length read here applies to all four lists. With zero, all four stay unassigned.
		int len = dataInput.readInt();
		if (len > 0) {
			ruleInfo = new ArrayList<RuleGeoInfo>(len);
			for (int i=0; i<len; i++) {
				RuleGeoInfo set = new RuleGeoInfo();
				set.readObject(dataInput);
				ruleInfo.add(set);
			}
			antInfo = new ArrayList<RuleGeoInfo>(len);
			for (int i=0; i<len; i++) {
				RuleGeoInfo set = new RuleGeoInfo();
				set.readObject(dataInput);
				antInfo.add(set);
			}
			consInfo = new ArrayList<RuleGeoInfo>(len);
			for (int i=0; i<len; i++) {
				RuleGeoInfo set = new RuleGeoInfo();
				set.readObject(dataInput);
				consInfo.add(set);
			}
			diffInfo = new ArrayList<RuleGeoInfo>(len);
			for (int i=0; i<len; i++) {
				RuleGeoInfo set = new RuleGeoInfo();
				set.readObject(dataInput);
				diffInfo.add(set);
			}
		}
		return this;
	}
	/**
	 * Counts one more excluded case. merge adds these counts together across results.
	 */
	public void incrementExcluded() {
		excluded++;
		
	}

	/**
	 * Merging is positional: entry i is combined with the other result's entry i in each list.
	 * Both results must hold their rules in the same order, and the other's lists must be at least
	 * as long as these.
	 */
	public void merge(GeoInfoMRResult other) {
		excluded += other.excluded;
		transCount += other.transCount;
		// nMerged only adds up the other result's value. The code shown never increments it.
		nMerged += other.nMerged;
		int index = 0;
		for (RuleGeoInfo rgi : ruleInfo) {
			rgi.merge(other.ruleInfo.get(index++));
		}
		index = 0;
		for (RuleGeoInfo rgi : antInfo) {
			rgi.merge(other.antInfo.get(index++));
		}
		index = 0;
		for (RuleGeoInfo rgi : consInfo) {
			rgi.merge(other.consInfo.get(index++));
		}
		index = 0;
		for (RuleGeoInfo rgi : diffInfo) {
			rgi.merge(other.diffInfo.get(index++));
		}		
	
	}

	public int getNMerged() {
		return nMerged;
	}

	/**
	 * Each entry is sorted in place, so all four lists must be non-null here.
	 */
	public void sortData() {
		for (RuleGeoInfo rgi : ruleInfo) {
			rgi.sortData();
		}
		for (RuleGeoInfo rgi : antInfo) {
			rgi.sortData();
		}
		for (RuleGeoInfo rgi : consInfo) {
			rgi.sortData();
		}
		for (RuleGeoInfo rgi : diffInfo) {
			rgi.sortData();
		}		
	}

}
