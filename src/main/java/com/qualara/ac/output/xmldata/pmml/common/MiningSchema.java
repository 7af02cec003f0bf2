/*
 * Holds a model's mining fields in two lists, those given directly and those nested in an
 * Extension, and answers queries over the direct list: lookup by name, the first target or
 * predicted field, and the active fields ranked by importance. Both setters append, so repeated
 * calls accumulate fields, and the getters hand back the live lists. The ranking builds a
 * name-to-importance map, orders its keys with a comparator that looks values up in that map, and
 * then maps each name back to its field.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * class MiningSchema <br/>
 * <p>
 * 
 * <p>
 * For some modelling algorithms it is important to be able to specify how input
 * fields are being used.
 * 
 */
@Copyright
public class MiningSchema {

	/**
	 * Sub-element MiningField
	 * 
	 */
	private List<MiningField> miningFieldList = new ArrayList<MiningField>();

	/**
	 * Handle non-schema element
	 */
	private List<MiningField> extensionMiningFieldList = new ArrayList<MiningField>();

	// getter & setter
	public void setMiningFieldList(List<MiningField> miningFieldList) {
		// Adds to the existing list rather than replacing it, so calling it twice keeps both sets
		// of fields, duplicates included.
		this.miningFieldList.addAll(miningFieldList);
	}

	public List<MiningField> getMiningFieldList() {
		return miningFieldList;
	}

	/**
	 * Fields nested under an Extension go to a separate list that getMiningField, getTargetField
	 * and the importance ranking never search.
	 */
	@Path(xpath = "Extension/MiningField")
	public void setDerivedMiningFieldList(List<MiningField> miningFieldList) {
		extensionMiningFieldList.addAll(miningFieldList);
	}

	public List<MiningField> getExtensionMinningField() {
		return extensionMiningFieldList;
	}

	/**
	 * Returns the first field with that name, or null; name must not be null because equals is
	 * called on it.
	 */
	public MiningField getMiningField(String name) {
		for (MiningField mf : miningFieldList) {
			if (name.equals(mf.getName())) {
				return mf;
			}
		}
		return null;
	}

	/**
	 * Returns whichever target or predicted field comes first in list order, or null if there is
	 * neither.
	 */
	public MiningField getTargetField() {
		if (miningFieldList != null && miningFieldList.size() > 0) {
			for (MiningField miningField : miningFieldList) {
				if (miningField.getUsageType() == MiningField.FieldUsageType.target || miningField.getUsageType() == MiningField.FieldUsageType.predicted ) {
					return miningField;
				}
			}
		}
		return null;
	}

	/**
	 * Only active fields take part. If any active field has NaN importance, or there are no active
	 * fields, the original list is returned. Otherwise the result holds only the active fields, by
	 * importance descending, and non-active fields are dropped: active a=0.2 and b=0.9 plus
	 * supplementary c give b, a.
	 */
	public List<MiningField> getSortedMiningFieldListPI() {
		if (miningFieldList != null) {
			HashMap<String, Double> map = new HashMap<String, Double>();

			for (MiningField mf : miningFieldList) {
				if (mf.getUsageType() == MiningField.FieldUsageType.active) {
					// only include fields of usageType=active
					double pi = mf.getImportance();
					if (Double.isNaN(pi)) {
						// if any of the importance is NaN, return original list
						return miningFieldList;
					}
					// Fields sharing a name collapse to one entry, and the later field's
					// importance wins.
					map.put(mf.getName(), pi);
				}
			}
			if (map.size() == 0)
				return miningFieldList;

			/*
			 * sort miningFieldList by field importance, descending
			 */
			DoubleValueComparator comparator = new DoubleValueComparator(map);
			// The comparator never returns 0, so keys with equal importance are both kept; for the
			// same reason, get on this map would not find keys, so it is only iterated.
			TreeMap<String, Double> sorted_map = new TreeMap<String, Double>(comparator);
			sorted_map.putAll(map);
			Set<String> sortedKeys = sorted_map.keySet();
			Iterator<String> iter = sortedKeys.iterator();

			List<MiningField> sortedList = new ArrayList<MiningField>();
			while (iter.hasNext()) {
				String name = iter.next();
				for (MiningField mf : miningFieldList) {
					// Each field scanned before the match must have a non-null name, or equals
					// throws NullPointerException.
					if (mf.getName().equals(name)) {
						sortedList.add(mf);
						break;
					}
				}
			}

			return sortedList;

		}
		return miningFieldList;
	}

	class DoubleValueComparator implements Comparator<String> {

		Map<String, Double> map;

		public DoubleValueComparator(Map<String, Double> other) {
			this.map = other;
		}

		@Override
		public int compare(String key1, String key2) {
			// Ties return -1, so equal importances never compare as equal; both keys must be in
			// the map, since unboxing a missing value throws NullPointerException.
			if (map.get(key1) >= map.get(key2))
				return -1;
			else
				return 1;
		}
	}
}
