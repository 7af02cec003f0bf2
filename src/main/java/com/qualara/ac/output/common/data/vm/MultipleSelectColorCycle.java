/*
 * Builds, once per instance, a list of colors converted by VMColor.toColorArray from a fixed
 * palette of five hex strings, and returns either the whole list or a slice of it.
 */
package com.qualara.ac.output.common.data.vm;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectColorCycle implements ColorCycle{
	List<List<Integer>> colorCycle;
	
	public MultipleSelectColorCycle(){
		colorCycle = new ArrayList<List<Integer>>();
		for (String color : ColorCycle_Multiple_Map){
			List<Integer>temp = VMColor.toColorArray(color);
			colorCycle.add(temp);
		}
	}

	private final static String[] ColorCycle_Multiple_Map = new String[] { "#d6d596", "#d49176", "#ffe268",
		"#f3a147", "#ee97a0" };

	@Override
	public List<List<Integer>> getColorCycle() {
		return colorCycle;
	}

	@Override
	public List<List<Integer>> getColorCycle(int begin, int end) {
		// Out-of-range bounds return null; the slice is half-open, so (1, 3) returns entries 1 and
		// 2.
		if (begin<0||end>colorCycle.size())
			return null;
		ArrayList<List<Integer>> ret = new ArrayList<List<Integer>>();
		
		for (int i = begin; i < end; i++) {
			ret.add(colorCycle.get(i));
		}
		return ret;
	}

}
