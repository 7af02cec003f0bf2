/*
 * Static helpers that fold a source collection into a destination in place and return that
 * destination: lists by appending, maps by combining each key's two values through a ValueMerger.
 */
package com.qualara.ac.srf.score.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MergeableUtil {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	public static <T> List<T> Merge(List<T> dest, List<T> source) {
		if (null == dest) {
			return dest;
		}

		// A null source throws here; nothing is deduplicated, so items already in dest stay and
		// repeats are appended.
		int size = source.size();
		for (int i = 0; i < size; i++) {
			T item = source.get(i);
			dest.add(item);
		}
		return dest;
	}

	public static <T1, T2> Map<T1, T2> Merge(Map<T1, T2> dest,
			Map<T1, T2> source, ValueMerger<T2> valueMerger) {
		if (null == dest) {
			return dest;
		}

		Set<Entry<T1, T2>> set = source.entrySet();
		Iterator<Entry<T1, T2>> iter = set.iterator();
		while (iter.hasNext()) {
			Entry<T1, T2> entry = iter.next();
			T1 key = entry.getKey();
			T2 val = entry.getValue();
			// An absent key yields null, so the merger sees (null, incoming); with
			// CountValueMerger, dest {a=2} and source {a=3, b=1} become {a=5, b=1}.
			T2 originalVal = dest.get(key);

			T2 mergedValue = valueMerger.MergedValue(originalVal, val);
			dest.put(key, mergedValue);
		}

		return dest;
	}
}
