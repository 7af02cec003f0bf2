/*
 * Loads the hierarchies of several dimensions from a JSON stream whose "Hierarchy" array holds one
 * object per dimension, restoring each through DimensionHierarchy.restore and offering lookup by
 * dimension name.
 */
package com.qualara.ac.htcm.hierarchy;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Hierarchy {

    public String copyright() { return"Copyright IBM Corp. 2011"; }

	List<DimensionHierarchy> dimHierarchyList = null;
	
	
	public boolean fromJSON(InputStream jsonIS) {
		boolean result = true;
		JSONObject obj;
		try {
			obj = JSONObject.parse(jsonIS);
			result = restore(obj);
		} catch (IOException e1) {
			// A read failure returns false and leaves any list from an earlier load in place.
			result = false;
		}
		
		return result;
	}

	public List<DimensionHierarchy> getHierarchy() {
		return this.dimHierarchyList;
	}	
	
	public DimensionHierarchy getDimensionHierarchy(String dimensionName) {
		DimensionHierarchy result = null;
		// The list is null until a restore has found the Hierarchy array, so this needs a prior
		// load; it returns the first name match or null.
		for (DimensionHierarchy dimHierarchy : this.dimHierarchyList ) {
			if ( dimHierarchy.getDimName().equals(dimensionName)) {
				result = dimHierarchy;
				break;
			}
		}
		return result;
	}
	

	private boolean restore(JSONObject obj) {
		boolean result = false;
		JSONArray arr = (JSONArray)obj.get("Hierarchy");
		// Without a Hierarchy array the result is false and the earlier list is kept.
		if ( arr != null) {
			this.dimHierarchyList = new ArrayList<DimensionHierarchy>();
			for (Object dimHierarchyobj : arr)
            {
				DimensionHierarchy dimHierararchy = new DimensionHierarchy();
                // Stops at the first dimension that fails; the new list keeps the dimensions
                // restored before it.
                if ( dimHierararchy.restore((JSONObject)dimHierarchyobj) == false ) return result;
                this.dimHierarchyList.add(dimHierararchy);
            }
			result = true;
		}
		return result;
	}

}
