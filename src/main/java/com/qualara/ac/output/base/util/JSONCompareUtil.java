/*
 * Compares two parsed JSON trees for deep equality. Objects must have identical key sets, and then
 * each value pair is checked. Arrays must match in size and in element order. All other values are
 * compared by their toString text, so a number 1 and a string "1" count as equal, while 1 and 1.0
 * do not.
 */
package com.qualara.ac.output.base.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONCompareUtil {
	
	public static Boolean equals(JSONObject obj1, JSONObject obj2) {
		if (!obj1.keySet().equals(obj2.keySet())) {
			return false;
		}
		for (Object key: obj1.keySet()) {
			Object v1 = obj1.get(key);
			Object v2 = obj2.get(key);			
			if (!equals(v1, v2)) {
				return false;
			}
		}
		return true;		
	}
	
	public static Boolean equals(JSONArray arr1, JSONArray arr2) {
		if (arr1.size() != arr2.size()) {
			return false;
		}
		for (int i=0; i<arr1.size(); i++) {
			Object v1 = arr1.get(i);
			Object v2 = arr2.get(i);
			if (!equals(v1, v2)) {
				return false;
			}			
		}
		return true;
	}
	
	public static Boolean equals(Object v1, Object v2) {	
		// Two nulls are equal, but a null and a non-null value are not.
		if (v1 == null && v2 == null) {
			return true;
		} else if (v1 == null || v2 == null) {
			return false;
		} else if (v1.getClass().equals(JSONObject.class)) {
			if (!v2.getClass().equals(JSONObject.class)) {
				return false;
			} else if (!equals((JSONObject)v1, (JSONObject)v2)){
				return false;
			}
		} else if (v1.getClass().equals(JSONArray.class)) {
			if (!v2.getClass().equals(JSONArray.class)) {
				return false;
			} else if (!equals((JSONArray)v1, (JSONArray)v2)){
				return false;
			}
		} else if (!v1.toString().equals(v2.toString())){
			return false;
		}
			
		return true;
	}
}
