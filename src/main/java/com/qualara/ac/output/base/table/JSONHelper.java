package com.qualara.ac.output.base.table;

import com.qualara.utilities.strings.StringUtils;

import java.util.ArrayList;

/**
 * JSONHelper contains a set of static helper functions that generate
 * JSON for textCell objects used to specify modelBlocks and modelGroups
 *
 */
public class JSONHelper {
	
    /**
     * Returns a STATISTIC.JSON to lay out a numeric statistic in a table
     * 
     * @param variable - the name of the variable
     * @param value - the value of the variable
     * @return JSON for a textCell numericDataText object
     */    
    static public String getNumericDataCellText(String variable, double value) {
        // Double.toString gives forms such as 3.0 or 1.0E-5, and both are JSON number syntax.
        String retval =  "{\"text\":{\"numericDataText\":{\"variable\":\"" + StringUtils.escapeChars(variable) + "\",\"value\":"; 
        retval = retval + Double.toString(value) +"}}}";
        return retval;        
    }
    
    /**
     * Same shape as the double overload, but the value has no decimal point, e.g. 3 rather than
     * 3.0.
     */
    static public String getNumericDataCellText(String variable, int value) {
        String retval =  "{\"text\":{\"numericDataText\":{\"variable\":\"" + StringUtils.escapeChars(variable) + "\",\"value\":";        
        retval = retval + Integer.toString(value) +"}}}";
        return retval;             
    }
    
    static public String getStringDataCellText(String variable, String value) {
        String retval = "{\"text\":{\"stringDataText\":{\"variable\":\"" + StringUtils.escapeChars(variable) + "\",\"value\":\"";
        retval = retval + StringUtils.escapeChars(value) +"\"}}}";
        return retval;     
    }
    
    static public String getVariableText(String variable) {
        String retval = "{\"text\":{\"variableText\":{\"variable\":\"" + StringUtils.escapeChars(variable)+"\"}}}";
        return retval;        
    }
    
    static public String getStringText(String text) {
        // text goes in as given, already JSON string content: NodeData passes the escape "\\n".
        String retval = "{\"text\":{\"stringText\":{\"value\":\"" + text + "\"}}}";
        return retval;                    
    }
    
    /**
     * Each child is inserted exactly as given and followed by a newline, so each must already be a
     * complete JSON value. Commas go only between children. An empty list gives an empty children
     * array.
     */
    static public String getCompositeText(ArrayList<String> children) {
        String retval = "{\"text\":{\"compositeText\":{\"children\":[\n";
        Boolean first = true;
        for (String kid : children) {
            if (!first) {
                retval = retval + ",";
            }
            first = false;
            retval = retval + kid + "\n";
        }
        retval=retval + "]}}}";
        return retval;
    }
  
}
