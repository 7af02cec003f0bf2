package com.qualara.ac.output.common.data.vm;

import java.util.List;

/**
 * A cycle of colours, each an [r, g, b] list.
 */
public interface ColorCycle {
	List<List<Integer>> getColorCycle();

	List<List<Integer>> getColorCycle(int begin, int end);
}
