package com.qualara.ac.output.base;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.tree.LeafJson;

public class JSONUtils {
	
	/**
	 * The result nests chartObj twice under selfName, as {selfName: {selfName: {...}}}, and
	 * chartData sits under the key equal to type.toString().
	 */
	public static JSONObject getFullChartJSONObject(String selfName, LeafJson.JSON_TYPE type, String description, JSONObject chartData) {
		@SuppressWarnings("unchecked")
		JSONObject chartObj = new JSONObject();
		chartObj.put("type", type.toString());
		chartObj.put("outlineTitle", selfName);
		chartObj.put("description", description);
		chartObj.put(type.toString(), chartData);
		
		@SuppressWarnings("unchecked")
		JSONObject chartIDObj = new JSONObject();
		chartIDObj.put(selfName, chartObj);
		
		//wrap the charts object once more under the chart name
		@SuppressWarnings("unchecked")
		JSONObject result = new JSONObject();
		result.put(selfName, chartIDObj);
		return result;
	}
	
	/**
	 * Builds the ordering settings needed by datatable for a Column Sort call
	 * 
	 * @param sortColIndecies the indices of the columns to sort by
	 * @param directions the sort direction for each sorted column
	 * @return the ordering settings as a string, or 'ordering':false if the input is empty or mismatched
	 */
	public static String buildDataTablesSortTableJson(int[] sortColIndecies, String[] directions) {
		return buildDataTablesSortTableJson(sortColIndecies, directions, null);
	}
	
	/**
	 * Builds the ordering settings needed by datatable for a Column Sort call
	 * 
	 * @param sortColIndecies the indices of the columns to sort by
	 * @param directions the sort direction for each sorted column
	 * @param nonSortableColIndecies column indices to ignore for sorting
	 * @return the ordering settings as a string, or 'ordering':false if the input is empty or mismatched
	 */	
	public static String buildDataTablesSortTableJson(int[] sortColIndecies, String[] directions, int[] nonSortableColIndecies) {
		
		//IN: sortColIndecies {0,1}, directions {"asc","asc"}
		//OUT: "'ordering':true,'order':[[0,'asc'],[1,'asc']]"
		
		String sortTableJson = "";
		// Null arrays throw here. An empty array or a length mismatch yields only
		// 'ordering':false, and nonSortableColIndecies is then ignored.
		if(sortColIndecies.length > 0 && directions.length > 0 && sortColIndecies.length == directions.length){
			sortTableJson += "'ordering':true,'order':[";			
			for(int i=0; i < sortColIndecies.length;i++){
				if(i > 0) {
					sortTableJson += ",";
				}
				sortTableJson += "["+sortColIndecies[i]+",'"+directions[i]+"']";				
			}
			sortTableJson += "]";
			if(nonSortableColIndecies != null) {
				// A null nonSortableColIndecies skips columnDefs entirely, but an empty array
				// still emits 'targets':[].
				sortTableJson += ",'columnDefs':[{'targets':[";
				StringBuilder bld = new StringBuilder();
				for(int i=0;i<nonSortableColIndecies.length;i++) {
					bld.append(Integer.toString(nonSortableColIndecies[i]));
					if(i < nonSortableColIndecies.length - 1) {
						bld.append(",");
					}
				}
				sortTableJson += bld.toString() + "],'orderable': false}]";	
			}
		} else { 
			sortTableJson += "'ordering':false";
		}
		return sortTableJson;
	}

	
	/**
	 * Compares version strings in format major.minor.fix
	 * <br>return -1 if baseVersionStr is greater than compVersionStr
	 * <br>return 0 if baseVersionStr is equal to compVersionStr
	 * <br>return 1 if baseVersionStr is less than compVersionStr
	 * <br>return -1 if either version is null or not made of three parts
	 * 
	 * @param baseVersionStr the version to compare against
	 * @param compVersionStr the version being compared
	 * @return -1, 0 or 1 as described above
	 */
	public static int compareVersions (String baseVersionStr, String compVersionStr) {
		// -1 is also returned for null or non-three-part input, so it cannot tell malformed input
		// from an older compVersionStr.
		int result = -1;
		
		if(baseVersionStr != null && compVersionStr != null) {
			String[] baseVersion = baseVersionStr.split("\\.");
			String[] compVersion = compVersionStr.split("\\.");
			
			if(baseVersion.length == 3 && compVersion.length == 3) {
				// Parts compare as numbers, so base "1.2.3" against "1.10.0" gives 1. A
				// non-numeric part throws NumberFormatException instead of returning -1.
				if (Integer.parseInt(compVersion[0]) > Integer.parseInt(baseVersion[0])) {
					result = 1;
				} else if (Integer.parseInt(compVersion[0]) < Integer.parseInt(baseVersion[0])) {
					result = -1;
				} else if (Integer.parseInt(compVersion[1]) > Integer.parseInt(baseVersion[1])) {
					result = 1;
				} else if (Integer.parseInt(compVersion[1]) < Integer.parseInt(baseVersion[1])) {
					result = -1;
				} else if (Integer.parseInt(compVersion[2]) > Integer.parseInt(baseVersion[2])) {
					result = 1;
				} else if (Integer.parseInt(compVersion[2]) < Integer.parseInt(baseVersion[2])) {
					result = -1;
				} else {
					result = 0;
				}
			}	
		}
		return result;
	}
	/**
	 * Will extract an internal value from a JSON object.
	 *
	 * @param root
	 *            the root JSONObject
	 * @param path
	 *            the path to the return value divided into elements.
	 *            Each key should not contain any period characters.
	 * 
	 * @return an internal value, or null if the path cannot be followed.
	 */
	public static Object get(JSONObject root, String[] path) {
		// Missing keys, wrong types and bad or out-of-range indices all throw and are caught
		// below, so the method returns null. A stored null looks the same as a missing key, and an
		// empty path returns root.
		try {
			Object value = root;
			for (String key : path) {
				// A key like "items[2]" reads element 2 of the array under "items". Only the last
				// bracket is parsed, so "a[1][2]" looks up key "a[1]", then index 2.
				if (key.endsWith("]")) {
					String arrayKey = key.substring(0, key.lastIndexOf("["));
					Integer arrayIndex = Integer.parseInt(key.substring(key.lastIndexOf("[")+1, key.length()-1));
					Object array = ((JSONObject) value).get(arrayKey);
					value = ((JSONArray) array).get(arrayIndex);
				} else {
					value = ((JSONObject) value).get(key);
				}
			}
			return value;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Will extract an internal value from a JSON object.
	 *
	 * @param root
	 *            the root JSONObject
	 * @param path
	 *            the period separated path to the return value.
	 * 
	 * @return an internal value, or null if the path cannot be followed.
	 */
	public static Object get(JSONObject root, String path) {
		// Because the path is split on periods, keys that contain a period cannot be reached
		// through this overload.
		return get(root, path.split("\\."));
	}
}
