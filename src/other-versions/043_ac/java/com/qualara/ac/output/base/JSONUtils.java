package com.qualara.ac.output.base;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.tree.LeafJson;

public class JSONUtils {
	/**
	 * @param selfName
	 *            The name of the chart widget; this is not the same as the
	 *            outline title shown on the left of some views
	 * @param type
	 *            The chart type; used as the "type" value and as the key of
	 *            the chart data
	 * @param description
	 * @param chartData
	 * @return A JSONObject in the form of {"ch_1": {"ch_1":
	 *         {"type":"kmeansEvaluationOPF","outlineTitle":"ch_1",
	 *         "description":"","kmeansEvaluationOPF": {...}}}}
	 */
	public static JSONObject getFullChartJSONObject(String selfName,
			LeafJson.JSON_TYPE type, String description, JSONObject chartData) {
		JSONObject json = new JSONObject();
		json.put("type", type.toString());
		json.put("outlineTitle", selfName);
		json.put("description", description);
		json.put(type.toString(), chartData);
		JSONObject chartObj = new JSONObject();
		chartObj.put(selfName, json);
		JSONObject rootObj = new JSONObject();
		rootObj.put(selfName, chartObj);
		return rootObj;
	}

	/**
	 * Generate json for sorting datatables: e.g. "ordering":true,"order":[[3,
	 * "asc"], [0,"desc"]
	 * 
	 * @param sortColIndecies
	 * @param directions
	 *            valid values are "asc" and "desc"
	 * @return
	 */
	public static String buildDataTablesSortTableJson(int[] sortColIndecies,
			String[] directions) {
		return buildDataTablesSortTableJson(sortColIndecies, directions, null);
	}

	/**
	 * Generate json for sorting datatables: e.g. "ordering":true,"order":[[3,
	 * "asc"], [0,"desc"]
	 * 
	 * @param sortColIndecies
	 * @param directions
	 *            valid values are "asc" and "desc"
	 * @param nonSortableColIndecies
	 *            indicates which columns can't be sorted.
	 * @return
	 */
	public static String buildDataTablesSortTableJson(int[] sortColIndecies,
			String[] directions, int[] nonSortableColIndecies) {
		// The result uses single-quoted strings and has no enclosing braces, so it is a JavaScript
		// object-literal fragment, not strict JSON.
		String sortTableJson = "";
		// Empty or mismatched arrays turn ordering off and also drop the non-sortable column list.
		// A null array throws NullPointerException.
		if (sortColIndecies.length <= 0 || directions.length <= 0 ||
				sortColIndecies.length != directions.length) {
			sortTableJson += "'ordering':false";
		} else {
			sortTableJson += "'ordering':true,'order':[";
			for (int i = 0; i < sortColIndecies.length; i++) {
				sortTableJson += (i > 0 ? "," : "") + "[" + sortColIndecies[i] + ",'"
						+ directions[i] + "']";
			}
			sortTableJson += "]";
			// Added only when ordering is on. For example, {4,5,6} appends
			// ,'columnDefs':[{'targets':[4,5,6],'orderable': false}], and an empty array gives
			// 'targets':[].
			if (nonSortableColIndecies != null) {
				// Example: ,"columnDefs":[{"targets":[4,5,6],"orderable": false}]
				sortTableJson += ",'columnDefs':[{'targets':[";
				StringBuilder bld = new StringBuilder();
				for (int i = 0; i < nonSortableColIndecies.length; i++) {
					bld.append(Integer.toString(nonSortableColIndecies[i]));
					if (i < nonSortableColIndecies.length - 1) {
						bld.append(",");
					}
				}
				sortTableJson += bld.toString() + "],'orderable': false}]";
			}
		}
		return sortTableJson;
	}

	/***
	 * @return -1 if base is newer, 1 if com version if newer, 0 if versions are
	 *         same
	 * @param baseVersionStr
	 *            version in the form major.minor.micro
	 * @param compVersionStr
	 *            version in the form major.minor.micro
	 */
	public static int compareVersions(String baseVersionStr,
			String compVersionStr) {
		// -1 is also returned for null input or for a version without exactly three dot-separated
		// parts, so it cannot tell "base newer" from invalid input.
		int result = -1;
		if (baseVersionStr != null && compVersionStr != null) {
			String[] baseVersion = baseVersionStr.split("\\.");
			String[] compVersion = compVersionStr.split("\\.");
			if (baseVersion.length != 3 || compVersion.length != 3) {
				return result;
			}
			// Parts are compared as integers, major first, so base 1.10.0 against comp 1.9.5 gives
			// -1. A non-numeric part throws NumberFormatException out of this method.
			if (Integer.parseInt(compVersion[0]) > Integer
					.parseInt(baseVersion[0])) {
				result = 1;
			} else if (Integer.parseInt(compVersion[0]) < Integer
					.parseInt(baseVersion[0])) {
				result = -1;
			} else {
				// major versions are the same
				if (Integer.parseInt(compVersion[1]) > Integer
						.parseInt(baseVersion[1])) {
					result = 1;
				} else if (Integer.parseInt(compVersion[1]) < Integer
						.parseInt(baseVersion[1])) {
					result = -1;
				} else {
					// minor versions are the same
					if (Integer.parseInt(compVersion[2]) > Integer
							.parseInt(baseVersion[2])) {
						result = 1;
					} else if (Integer.parseInt(compVersion[2]) < Integer
							.parseInt(baseVersion[2])) {
						result = -1;
					} else {
						// versions are exactly the same
						result = 0;
					}
				}
			}
		}
		return result;

	}

	/**
	 * Gets the value of an object in a JSON tree located by path. e.g.:
	 * <br> Object result = JSONUtils.get(webapp.json, new String[]{"driverGroups",
	 *  "/Generic", "regimeGroups[1]","battleWagons", "bismark"});
	 * @param root
	 * @param path
	 * @return
	 */
	public static Object get(JSONObject root, String[] path) {
		try {
			Object value = root;
			// An empty path returns root itself.
			for (String p : path) {
				if (p.endsWith("]")) {
					// array element
					String arraykey = p.substring(0, p.lastIndexOf("["));
					Integer arrayIndex = Integer.parseInt(p.substring(p
							.lastIndexOf("[") + 1, p.length() - 1));
					Object array = ((JSONObject) value).get(arraykey);
					value = ((JSONArray) array).get(arrayIndex);
				} else {
					// object property
					value = ((JSONObject) value).get(p);
				}
			}
			return value;
		} catch (Exception e) {
			return null;
		}
	}

}
