/*
 * Collects VMText items in insertion order and renders their JSON strings joined by commas with no
 * surrounding brackets, so the result is a bare comma-separated sequence.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

import java.util.ArrayList;
import java.util.List;

public class VMTextList implements VMText {
	List<VMText> values;
	
	public VMTextList () {
		this.values = new ArrayList<VMText>();
	}
	
	public void add(VMText value) {
		this.values.add(value);
	}
	
	public String toString() {
		// An empty list renders as "", and two items a and b render as "a,b".
		if (this.values == null || this.values.size() <= 0)
			return "";
		String ret = "";
		ret = ret + this.values.get(0);  //first one, ensure to have one element
		for (int i = 1; i < this.values.size(); i++){
			ret = ret + ",";
			ret = ret + values.get(i).toString();
		}
		return ret;
	}
	
	/**
	 * Returns each item's string separately, in order; getValues returns the backing list itself.
	 */
	public List<String> getList() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < this.values.size(); i++) {
			result.add(values.get(i).toString());
		}
		return result;
	}

	public List<VMText> getValues() {
		return this.values;
	}
}
