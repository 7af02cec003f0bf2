package com.qualara.ac.output.base.table;

import com.qualara.ac.output.common.LocalizationProcessorBase;

import java.util.ArrayList;
import java.util.List;

/*
 * Defining a set of rows, each with a set of possibly differently formatted cells.
 *  "cells":[<CellCategory>,<CellCategory>, ...]
 *    CellCategory::="[<DataCell>(,<DataCell>)*]"
 *    DataCell::=integer | double | number | string 
*/
public class CellsSection implements TableSectionBase{
	public enum Cells_Type {
		MULTIPLE_STRING, STRING_VALUE, INTEGER_VALUE, DOUBLE_VALUE
	}
	List<List<?>> cells = new ArrayList<List<?>>();
	List<Cells_Type> types = new ArrayList<Cells_Type>();
    public CellsSection(){
    }
    
    /**
     * Each list is stored at the same index as its type, so cells and types always have the same
     * length. Returns this so calls can be chained.
     */
    public CellsSection add(List<?> objectList, Cells_Type type) {
    	cells.add(objectList);
    	types.add(type);
    	return this;
    }
    @Override
    public void append(StringBuilder builder,
			LocalizationProcessorBase localizationProcessor) {
    	//Create the JSON for this section;
    	builder.append("[");
    	for (int i=0; i < cells.size(); i++) {
    		// MULTIPLE_STRING and STRING_VALUE values are wrapped in quotes. The number types are
    		// written with toString() as bare literals.
    		if (types.get(i).equals(Cells_Type.MULTIPLE_STRING) || types.get(i).equals(Cells_Type.STRING_VALUE)) {
    			for (Object object : cells.get(i)) {
    				builder.append("\"").append(object.toString()).append("\"");
    				builder.append(",");
    			}
    		} else {
    			for (Object object : cells.get(i)) {
    				builder.append(object.toString());
    				builder.append(",");
    			}   			
    		}
    	}
    	if (builder.charAt(builder.length() - 1) == ',') {
    		builder.setLength(builder.length() - 1);
    	}
    	builder.append("]");
	}
}
