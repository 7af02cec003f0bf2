package com.qualara.ac.output.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Sort {

	private Sort() {
	}

	/**
	 * The indexes of values from the largest value to the smallest; equal values keep their order.
	 * For example [0.2, 0.5, 0.3] gives [1, 2, 0].
	 */
	public static List<Integer> getsortindex(final List<Double> values) {
		List<Integer> index = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++)
			index.add(i);
		index.sort(Comparator.comparing((Integer i) -> values.get(i)).reversed());
		return index;
	}

	/**
	 * values reordered by index: entry i of the result is values.get(index.get(i)).
	 */
	public static <T> List<T> sortByIndex(List<T> values, List<Integer> index) {
		List<T> sorted = new ArrayList<T>();
		for (Integer i : index)
			sorted.add(values.get(i));
		return sorted;
	}
}
