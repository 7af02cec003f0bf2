/*
 * Holds a fixed cycle of five colors, each converted once in the constructor from a hex string
 * into an integer list by VMColor.toColorArray, and returns the whole cycle or a slice of it.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

import java.util.ArrayList;
import java.util.List;

/****************************************************************
 * this class is used to create colers for multiple
 */
public class MultipleSelectColorCycle implements ColorCycle {
	
	List<List<Integer>> colorCycle = new ArrayList<List<Integer>>();
	
	public MultipleSelectColorCycle() {
		// The static array is set up when the class is initialized, so it is already filled here
		// even though it is declared below.
		for(String color : ColorCycle_Multiple_Map) {
			List<Integer> temp = VMColor.toColorArray(color);
			this.colorCycle.add(temp);
		}
	}
	
	private final static String[] ColorCycle_Multiple_Map = {
		"#d6d596",
		"#d49176",
		"#ffe268",
		"#f3a147",
		"#ee97a0"
	};
		
	@Override
	public List<List<Integer>> getColorCycle() {
		return this.colorCycle;
	}
	
	public List<List<Integer>> getColorCycle(int begin, int end) {
		// The range is half-open, so (1, 3) returns entries 1 and 2. A negative begin or an end
		// past the size yields null, and begin >= end yields an empty list.
		if (begin >= 0 && end <= this.colorCycle.size()) {
			ArrayList<List<Integer>> ret = new ArrayList<List<Integer>>();
			for (int i = begin; i< end; i++) {
				ret.add(this.colorCycle.get(i));
			}
			return ret;
		} else
			return null;
	}
		
}
