package com.qualara.ac.outputcommon.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the tables and charts of a model's output document (SPV), given as JSON:
 * {"tables":{type:{..}},"charts":{name:{column:[values]}}}.
 */
public class SPVConverter {
    private final JSONObject document;

    public SPVConverter(JSONObject document) {
        this.document = document;
    }

    /**
     * The table of the type (an OXMLTableType name), or null.
     */
    public JSONObject getJsonTableData(String tableType) {
        Object tables = document.get("tables");
        return tables instanceof JSONObject ? (JSONObject) ((JSONObject) tables).get(tableType) : null;
    }

    /**
     * The columns of the named chart, each a list of values, or null.
     */
    public HashMap<String, ArrayList<Object>> getInteractiveChartData(String chartName) {
        Object charts = document.get("charts");
        if (!(charts instanceof JSONObject) || !(((JSONObject) charts).get(chartName) instanceof JSONObject))
            return null;
        JSONObject chart = (JSONObject) ((JSONObject) charts).get(chartName);
        HashMap<String, ArrayList<Object>> columns = new HashMap<String, ArrayList<Object>>();
        for (Object key : chart.keySet()) {
            ArrayList<Object> values = new ArrayList<Object>();
            if (chart.get(key) instanceof JSONArray)
                values.addAll((JSONArray) chart.get(key));
            columns.put(key.toString(), values);
        }
        return columns;
    }
}
